/*
 * Builds the JVerification one-tap login page configuration entirely through reflection, so the
 * code compiles without the SDK on the classpath. apply creates the UI builder and feeds each
 * setter through call, which matches a public method by name, arity and argument types via fits
 * and logs a skip when none matches. It then builds the config and passes it to the static
 * setCustomUIWithConfig. Any exception from class lookup, construction or build ends apply with a
 * log line, and no custom config is set.
 */
package cn.zaltezo.nativeauth

import android.graphics.Color
import android.util.Log

/**
 * 统一设置极光一键登录页的外观。全程反射调用 setter：当前 SDK 里有这个方法就生效，
 * 没有就记日志跳过，编译期不依赖具体的 SDK 版本。
 */
object AuthPageStyle {
    private const val TAG = "ZaltezoAuthStyle"
    private const val INK = "#16182B"
    private const val VIOLET = "#5A4FE4"

    // 按名字、参数个数和参数类型找到第一个匹配的方法反射调用；找不到就跳过。
    private fun call(target: Any, name: String, vararg args: Any?) {
        // Exceptions from invoke, such as a wrapped error thrown by the setter itself, are logged
        // and swallowed, so one failing setter does not stop the remaining ones.
        try {
            val m =
                target.javaClass.methods.firstOrNull { md ->
                    md.name == name &&
                        md.parameterTypes.size == args.size &&
                        fits(md.parameterTypes, args)
                }
            if (m == null) {
                // 当前接入的极光 SDK 里没有这个方法：跳过，并显式日志方便排查
                Log.i(TAG, "skip $name (not in this SDK)")
                return
            }
            m.invoke(target, *args)
        } catch (e: Exception) {
            Log.i(TAG, "skip $name: ${e.message}")
        }
    }

    private fun fits(types: Array<Class<*>>, args: Array<out Any?>): Boolean =
        types.indices.all { i ->
            val t = types[i]
            val v = args[i]
            // Primitive parameter types are matched explicitly because Class.isInstance is always
            // false for primitive classes, so the else branch alone would reject every int or
            // boolean setter; the boxed Int and Boolean arguments fit both forms.
            when (t) {
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> v is Int
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> v is Boolean
                String::class.java -> v is String
                Number::class.java -> v is Number
                else -> t.isInstance(v)
            }
        }

    /**
     * Matches by name only and ignores parameters, so any overload with this name counts as
     * present.
     */
    private fun has(target: Any, name: String): Boolean =
        target.javaClass.methods.any { it.name == name }

    // heightDp：登录页的高度（dp），用于老 SDK 下推算协议栏位置。
    fun apply(heightDp: Int) {
        try {
            val builderClass: Class<*> = Class.forName("cn.jiguang.verifysdk.api.JVerifyUIConfig\$Builder")
            val b = builderClass.getDeclaredConstructor().newInstance()

            // --- setter 全部走 call() 反射：方法没有时只是跳过 ---
            // 状态栏 / 导航区：纯白，深色图标
            call(b, "setNavColor", Color.WHITE)
            call(b, "setNavText", "登录 Zaltezo")
            call(b, "setNavTextColor", Color.parseColor(INK))
            call(b, "setNavTextBold", true)
            call(b, "setStatusBarColorWithNav", true)
            call(b, "setStatusBarDarkMode", true)

            // logo
            call(b, "setLogoImgPath", "zaltezo_auth_logo")
            call(b, "setLogoWidth", 76)
            call(b, "setLogoHeight", 76)
            call(b, "setLogoOffsetY", 56)

            // 中央加粗手机号。
            call(b, "setNumberColor", Color.parseColor(INK))
            call(b, "setNumberSize", 26)
            call(b, "setNumberTextBold", true)
            call(b, "setNumFieldOffsetY", 160)

            call(b, "setSloganOffsetY", 204)
            call(b, "setSloganTextColor", Color.parseColor("#6B6F88"))

            // 一键登录按钮：本地 drawable 做背景，白字加粗。
            call(b, "setLogBtnText", "本机号码一键登录")
            call(b, "setLogBtnTextColor", Color.WHITE)
            call(b, "setLogBtnTextBold", true)
            call(b, "setLogBtnImgPath", "zaltezo_auth_btn")
            call(b, "setLogBtnOffsetY", 244)
            call(b, "setLogBtnHeight", 50)
            call(b, "setLogBtnWidth", 300)

            // 协议链接。
            call(b, "setAppPrivacyOne", "《用户协议》", "https://app.example/legal/terms")
            call(b, "setAppPrivacyTwo", "《隐私政策》", "https://app.example/legal/privacy")
            call(b, "setAppPrivacyColor", Color.parseColor("#6B6F88"), Color.parseColor(VIOLET))
            // 默认不勾选协议，用户必须主动勾选才能一键登录。
            call(b, "setPrivacyState", false)

            // --- 协议栏位置：有 setPrivacyTopOffsetY 就用它，否则按页面高度推算 ---
            if (has(b, "setPrivacyTopOffsetY")) {
                call(b, "setPrivacyTopOffsetY", 310)
            } else {
                // 老 SDK 没有 TopOffsetY：用 OffsetY（距底向上）做近似兜底。
                call(b, "setPrivacyOffsetY", (heightDp - 410).coerceAtLeast(24))
            }
            call(b, "setPrivacyOffsetX", 28)
            call(b, "setPrivacyTextSize", 12)
            call(b, "setPrivacyCheckboxSize", 16)
            // 协议文字不居中。
            call(b, "setPrivacyTextCenterGravity", false)
            // 协议前后缀文案。
            call(b, "setPrivacyText", "登录即同意", "并使用本机号码登录")

            // A null result from build stops apply without a log line; setCustomUIWithConfig is
            // picked as the one-parameter method that accepts the built object and is invoked with
            // a null receiver, as a static method.
            val config = b.javaClass.getMethod("build").invoke(b) ?: return
            val api = Class.forName("cn.jiguang.verifysdk.api.JVerificationInterface")
            api.methods
                .firstOrNull {
                    it.name == "setCustomUIWithConfig" &&
                        it.parameterTypes.size == 1 &&
                        it.parameterTypes[0].isInstance(config)
                }
                ?.invoke(null, config)
        } catch (e: Exception) {
            Log.i(TAG, "default login page: ${e.message}")
        }
    }
}
