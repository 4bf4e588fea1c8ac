/*
 * Checks for the Alipay app by package lookup and runs authorization on a new thread, resolving
 * the promise with the auth_code parsed from the SDK result or rejecting it with a code.
 */
package cn.zaltezo.nativeauth

import android.app.Activity
import com.alipay.sdk.app.AuthTask
import expo.modules.kotlin.Promise

// 支付宝一键授权：用 authInfo 调支付宝 SDK，回调里取 auth_code 交给调用方。

object AlipayBridge {
  private const val PKG = "com.eg.android.AlipayGphone"

  fun installed(activity: Activity): Boolean =
    try {
      activity.packageManager.getPackageInfo(PKG, 0)
      true
    } catch (e: Exception) {
      false
    }

  // authV2 会阻塞，放子线程。
  fun start(activity: Activity, info: String, promise: Promise) {
    Thread {
      try {
        val map = AuthTask(activity).authV2(info, true)
        val status = map["resultStatus"].orEmpty()
        val result = map["result"].orEmpty()
        // Takes the first auth_code value from the result text, e.g. "auth_code=ab_1&x=y" gives
        // "ab_1"; no match leaves code null, so even status 9000 is rejected.
        val code = Regex("auth_code=([A-Za-z0-9_-]+)").find(result)?.groupValues?.get(1)
        when {
          // 9000：授权成功，带回 auth_code。
          status == "9000" && !code.isNullOrBlank() -> promise.resolve(code)
          // 6001：用户主动取消。
          status == "6001" -> promise.reject("ALI_CANCEL", "已取消支付宝授权", null)
          else -> promise.reject("ALI_AUTH", "支付宝授权没有完成（$status）", null)
        }
      } catch (t: Throwable) {
        promise.reject("ALI_AUTH", t.message ?: "支付宝授权失败", t)
      }
    }.start()
  }
}
