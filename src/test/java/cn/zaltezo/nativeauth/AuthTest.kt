package cn.zaltezo.nativeauth

import android.content.pm.PackageInfo
import cn.zaltezo.Host
import com.alipay.sdk.app.AuthTask
import com.tencent.mm.opensdk.openapi.WXAPIFactory as WX
import cn.jiguang.verifysdk.api.JVerificationInterface as JV
import kotlin.reflect.KMutableProperty0
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthTest {
  private val host = Host()

  // The stand-ins' answers are static: each test's changes are put back afterwards.
  @Suppress("UNCHECKED_CAST")
  private val answers = listOf(
    JV::initCode, JV::verifyEnable, JV::preLoginCode, JV::preLoginContent, JV::operator, JV::loginCode,
    JV::loginContent, JV::uiConfig, WX::answerErrCode, WX::answerCode, AuthTask.Companion::resultStatus,
    AuthTask.Companion::result,
  ).map { (it as KMutableProperty0<Any?>).let { p -> p to p.get() } }

  @After
  fun reset() {
    answers.forEach { (p, v) -> p.set(v) }
    // WeChatBridge keeps its API (made on this test's application) and waiting login for the process.
    for (f in listOf("api", "pending")) WeChatBridge::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
  }

  private fun call(f: String, vararg args: Any?) = host.call("ZaltezoAuth.$f", *args)

  /**
   * Registers the package with the shadow package manager, which the installed checks and
   * wechatLogin go by.
   */
  private fun install(pkg: String) = shadowOf(host.app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

  @Test
  fun initAuthResolvesOn8000AndRejectsOtherCodes() {
    assertEquals(true, call("initAuth").value)
    JV.initCode = 8004
    assertEquals("JV_INIT", call("initAuth").code)
  }

  @Test
  fun preLoginSplitsAvailableWifiAndUnsupported() {
    fun pre() = call("preLogin").value as Map<*, *>
    // With the stub's defaults checkVerifyEnable is false, and the module answers wifi with an
    // empty operator.
    assertEquals(mapOf("status" to "wifi", "operator" to ""), pre())
    JV.verifyEnable = true
    JV.preLoginCode = 7000
    JV.operator = "CM"
    assertEquals(mapOf("status" to "available", "operator" to "CM"), pre())
    // Codes other than 7000 are expected to give wifi when the code is 2005 or the content
    // mentions WiFi, and unsupported with the content as operator otherwise.
    JV.preLoginCode = 2005
    assertEquals("wifi", pre()["status"])
    JV.preLoginCode = 7001
    JV.preLoginContent = "on WiFi"
    assertEquals("wifi", pre()["status"])
    JV.preLoginContent = "no sim"
    assertEquals(mapOf("status" to "unsupported", "operator" to "no sim"), pre())
  }

  @Test
  fun loginAuthStylesThePageAndResolvesTheTokenOn6000() {
    // The stub's default login code 6002 rejects; 6000 resolves with the content as the token.
    assertEquals("JV_AUTH", call("loginAuth").code)
    JV.loginCode = 6000
    JV.loginContent = "token-1"
    assertEquals("token-1", call("loginAuth").value)
    val ui = JV.uiConfig!!.values
    assertEquals(listOf(310), ui["privacyTopOffsetY"])
    assertEquals(listOf(false), ui["privacyState"])
    for (key in listOf("logBtnImgPath", "logoImgPath")) {
      val name = ui.getValue(key).single() as String
      // Both image names must be drawables that exist in the app, since getIdentifier gives 0 for
      // a missing one.
      assertNotEquals(key, 0, host.app.resources.getIdentifier(name, "drawable", host.app.packageName))
    }
    assertEquals(listOf("zaltezo_auth_btn"), ui["logBtnImgPath"])
  }

  @Test
  fun installedChecksFollowThePackageManager() {
    for ((f, pkg) in listOf("wechatInstalled" to "com.tencent.mm", "alipayInstalled" to "com.eg.android.AlipayGphone")) {
      assertEquals(false, call(f).value)
      install(pkg)
      assertEquals(f, true, call(f).value)
    }
  }

  @Test
  fun wechatLoginGetsItsAnswerThroughWXEntryActivity() {
    // Before install the call rejects as missing; after it, with the stub's starting answer, as
    // denied.
    assertEquals("WECHAT_MISSING", call("wechatLogin").code)
    install("com.tencent.mm")
    assertEquals("WECHAT_DENIED", call("wechatLogin").code)
    WX.answerErrCode = 0
    WX.answerCode = "wx-code"
    assertEquals("wx-code", call("wechatLogin").value)
  }

  @Test
  fun aSecondWechatLoginRejectsTheWaitingOneAsBusy() {
    install("com.tencent.mm")
    WX.answerErrCode = 0
    WX.answerCode = "wx-code"
    // Both calls go in before the looper runs, so the second arrives while the first still waits,
    // and the first is the one rejected.
    val (first, second) = List(2) { Host.Settled().also { host.modules["ZaltezoAuth"]!!.call("wechatLogin", emptyList(), it) } }
    host.run { first.done && second.done }
    assertEquals("WECHAT_BUSY", first.code)
    assertEquals("wx-code", second.value)
  }

  @Test
  fun alipayLoginResolvesAuthCodeOn9000AndRejectsOtherwise() {
    // Default status 6001 rejects as a cancel; 9000 with no auth_code in the result rejects as
    // ALI_AUTH; only then is the code taken from the result string.
    assertEquals("ALI_CANCEL", call("alipayLogin", "app_id=1").code)
    AuthTask.resultStatus = "9000"
    assertEquals("ALI_AUTH", call("alipayLogin", "app_id=1").code)
    AuthTask.result = "success=true&auth_code=A1_b-2&result_code=200"
    assertEquals("A1_b-2", call("alipayLogin", "app_id=1").value)
  }

  @Test
  fun everyCallNeedingAnActivityRejectsWithoutOne() {
    // Host(null) gives the AppContext no activity; wechatInstalled answers false instead of
    // rejecting.
    val none = Host(null)
    for (f in listOf("initAuth", "preLogin", "loginAuth", "wechatLogin")) assertEquals(f, "NO_ACTIVITY", none.call("ZaltezoAuth.$f").code)
    assertEquals("NO_ACTIVITY", none.call("ZaltezoAuth.alipayLogin", "app_id=1").code)
    assertEquals(false, none.call("ZaltezoAuth.wechatInstalled").value)
  }
}
