// Stand-in for JVerification's login page config: its Builder has the setters AuthPageStyle calls
// and keeps each value set, so the page style that was applied can be read back.
package cn.jiguang.verifysdk.api

class JVerifyUIConfig private constructor(val values: Map<String, List<Any?>>) {
  class Builder {
    private val values = LinkedHashMap<String, List<Any?>>()

    private fun set(name: String, vararg v: Any?) = apply { values[name] = v.toList() }

    fun setNavColor(color: Int) = set("navColor", color)
    fun setNavText(text: String) = set("navText", text)
    fun setNavTextColor(color: Int) = set("navTextColor", color)
    fun setNavTextBold(bold: Boolean) = set("navTextBold", bold)
    fun setStatusBarColorWithNav(with: Boolean) = set("statusBarColorWithNav", with)
    fun setStatusBarDarkMode(dark: Boolean) = set("statusBarDarkMode", dark)
    fun setLogoImgPath(drawable: String) = set("logoImgPath", drawable)
    fun setLogoWidth(dp: Int) = set("logoWidth", dp)
    fun setLogoHeight(dp: Int) = set("logoHeight", dp)
    fun setLogoOffsetY(dp: Int) = set("logoOffsetY", dp)
    fun setNumberColor(color: Int) = set("numberColor", color)
    fun setNumberSize(sp: Int) = set("numberSize", sp)
    fun setNumberTextBold(bold: Boolean) = set("numberTextBold", bold)
    fun setNumFieldOffsetY(dp: Int) = set("numFieldOffsetY", dp)
    fun setSloganOffsetY(dp: Int) = set("sloganOffsetY", dp)
    fun setSloganTextColor(color: Int) = set("sloganTextColor", color)
    fun setLogBtnText(text: String) = set("logBtnText", text)
    fun setLogBtnTextColor(color: Int) = set("logBtnTextColor", color)
    fun setLogBtnTextBold(bold: Boolean) = set("logBtnTextBold", bold)
    fun setLogBtnImgPath(drawable: String) = set("logBtnImgPath", drawable)
    fun setLogBtnOffsetY(dp: Int) = set("logBtnOffsetY", dp)
    fun setLogBtnHeight(dp: Int) = set("logBtnHeight", dp)
    fun setLogBtnWidth(dp: Int) = set("logBtnWidth", dp)
    fun setAppPrivacyOne(name: String, url: String) = set("appPrivacyOne", name, url)
    fun setAppPrivacyTwo(name: String, url: String) = set("appPrivacyTwo", name, url)
    fun setAppPrivacyColor(base: Int, link: Int) = set("appPrivacyColor", base, link)
    fun setPrivacyState(checked: Boolean) = set("privacyState", checked)
    fun setPrivacyTopOffsetY(dp: Int) = set("privacyTopOffsetY", dp)
    fun setPrivacyOffsetX(dp: Int) = set("privacyOffsetX", dp)
    fun setPrivacyTextSize(sp: Int) = set("privacyTextSize", sp)
    fun setPrivacyCheckboxSize(dp: Int) = set("privacyCheckboxSize", dp)
    fun setPrivacyTextCenterGravity(center: Boolean) = set("privacyTextCenterGravity", center)
    fun setPrivacyText(before: String, after: String) = set("privacyText", before, after)

    fun build() = JVerifyUIConfig(LinkedHashMap(values))
  }
}
