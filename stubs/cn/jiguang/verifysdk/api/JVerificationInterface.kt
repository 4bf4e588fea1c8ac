// Stand-in for the JVerification carrier one-click login SDK. It reaches no carrier: each answer the
// SDK or the user would give is a public settable value. By default the SDK starts (8000), but
// the device has no usable carrier network and the user cancels the login page; it never makes
// up a token.
package cn.jiguang.verifysdk.api

import android.content.Context

object JVerificationInterface {
  @JvmStatic var initCode = 8000
  @JvmStatic var initMessage: String? = "init success"
  @JvmStatic var verifyEnable = false
  @JvmStatic var preLoginCode = 7001
  @JvmStatic var preLoginContent: String? = "no carrier network"
  @JvmStatic var operator = ""
  @JvmStatic var loginCode = 6002
  @JvmStatic var loginContent: String? = "login page cancelled"

  /** The config the last setCustomUIWithConfig applied; the login page is drawn with it. */
  @JvmStatic var uiConfig: JVerifyUIConfig? = null

  @JvmStatic fun setDebugMode(enable: Boolean) {}

  @JvmStatic fun init(context: Context, callback: RequestCallback<String?>) = callback.onResult(initCode, initMessage)

  @JvmStatic fun checkVerifyEnable(context: Context): Boolean = verifyEnable

  @JvmStatic fun preLogin(context: Context, timeout: Int, listener: PreLoginListener) =
    listener.onResult(preLoginCode, preLoginContent, if (preLoginCode == 7000) org.json.JSONObject().put("operator", operator) else null)

  @JvmStatic fun loginAuth(context: Context, autoFinish: Boolean, listener: VerifyListener) =
    listener.onResult(loginCode, loginContent, operator, null)

  @JvmStatic fun setCustomUIWithConfig(config: JVerifyUIConfig) {
    uiConfig = config
  }
}
