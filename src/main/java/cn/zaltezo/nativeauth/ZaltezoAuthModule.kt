/*
 * Exposes one-tap phone-number login through the JVerification SDK to JavaScript as an Expo module
 * named ZaltezoAuth, along with WeChat and Alipay login and install checks. Each async entry point
 * first reads the current Activity and rejects with NO_ACTIVITY when there is none. Most of them
 * then post their SDK work to the main looper. The promise is settled later from the SDK callback,
 * or rejected at once if the posted block throws. The two install checks are synchronous and
 * return false when there is no Activity.
 */
package cn.zaltezo.nativeauth

import android.os.Handler
import android.os.Looper
import cn.jiguang.api.utils.JCollectionAuth
import cn.jiguang.verifysdk.api.JVerificationInterface
import cn.jiguang.verifysdk.api.PreLoginListener
import cn.jiguang.verifysdk.api.RequestCallback
import cn.jiguang.verifysdk.api.VerifyListener
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject

class ZaltezoAuthModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("ZaltezoAuth")

        AsyncFunction("initAuth") { promise: Promise ->
            val activity = appContext.currentActivity
            // The check runs on the calling thread before anything is posted, so a missing
            // Activity rejects immediately.
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "no activity", null)
                return@AsyncFunction
            }
            // The Handler posts to the main looper, so the caller returns at once and the promise
            // waits for the SDK callback.
            Handler(Looper.getMainLooper()).post {
                try {
                    // runCatching discards any failure from setAuth, so init still runs if that
                    // call throws.
                    runCatching { JCollectionAuth.setAuth(activity.applicationContext, true) }
                    JVerificationInterface.setDebugMode(false)
                    JVerificationInterface.init(
                        activity.applicationContext,
                        object : RequestCallback<String?> {
                            override fun onResult(code: Int, msg: String?) {
                                // Only result code 8000 resolves, and it resolves with true. Any
                                // other code rejects with the SDK message, or with "jverification
                                // init <code>" when the message is null.
                                if (code == 8000) promise.resolve(true)
                                else promise.reject("JV_INIT", msg ?: "jverification init $code", null)
                            }
                        },
                    )
                } catch (e: Exception) {
                    promise.reject("JV_INIT", e.message, e)
                }
            }
        }

        // 返回 { status, operator }：
        //   status = "available"   —— 预取号成功（7000）
        //   status = "wifi"        —— 认证环境不可用，或返回码 2005 / 信息里带 "wifi"
        //   status = "unsupported" —— 其它失败情况
        AsyncFunction("preLogin") { promise: Promise ->
            val activity = appContext.currentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "no activity", null)
                return@AsyncFunction
            }
            Handler(Looper.getMainLooper()).post {
                try {
                    // If verification is not enabled, the function resolves with status "wifi" and
                    // an empty operator, and preLogin is never called.
                    if (!JVerificationInterface.checkVerifyEnable(activity)) {
                        promise.resolve(mapOf("status" to "wifi", "operator" to ""))
                        return@post
                    }
                    JVerificationInterface.preLogin(activity, 8000, object : PreLoginListener {
                        override fun onResult(code: Int, content: String?, extra: JSONObject?) {
                            if (code == 7000) {
                                // The operator comes from the "operator" key of extra. Content is
                                // used only when extra is null, and an empty string when both are
                                // null.
                                val op = extra?.optString("operator") ?: content ?: ""
                                promise.resolve(mapOf("status" to "available", "operator" to op))
                            } else {
                                val msg = content ?: ""
                                // Failures resolve rather than reject. For example, code 2005
                                // gives "wifi", and any code whose content contains "WiFi" in any
                                // case also gives "wifi". Everything else gives "unsupported". The
                                // raw message is returned in the operator field.
                                val isWifi = code == 2005 || msg.contains("wifi", ignoreCase = true)
                                promise.resolve(
                                    mapOf(
                                        "status" to if (isWifi) "wifi" else "unsupported",
                                        "operator" to msg,
                                    ),
                                )
                            }
                        }
                    })
                } catch (e: Exception) {
                    // Only an exception thrown while starting verification rejects this promise.
                    promise.reject("JV_PRE", e.message, e)
                }
            }
        }

        AsyncFunction("loginAuth") { promise: Promise ->
            val activity = appContext.currentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "no activity", null)
                return@AsyncFunction
            }
            Handler(Looper.getMainLooper()).post {
                try {
                    // 每次拉起授权页前按屏幕高度（dp）重新应用授权页样式
                    val dm = activity.resources.displayMetrics
                    // The height is passed in dp, truncated toward zero. For example, 2400 px at
                    // density 3.0 gives 800.
                    AuthPageStyle.apply((dm.heightPixels / dm.density).toInt())
                    JVerificationInterface.loginAuth(
                        activity,
                        true,
                        object : VerifyListener {
                            override fun onResult(code: Int, content: String?, operator: String?, extra: JSONObject?) {
                                // 6000 且 token 非空才 resolve；其它码或空 token 都 reject
                                if (code == 6000 && !content.isNullOrBlank()) promise.resolve(content)
                                else promise.reject("JV_AUTH", content ?: "一键登录失败 $code", null)
                            }
                        },
                    )
                } catch (e: Exception) {
                    // This catches exceptions thrown synchronously by the style or loginAuth
                    // calls. Failures reported through the callback are rejected there instead.
                    promise.reject("JV_AUTH", e.message, e)
                }
            }
        }

        // ---------- 第三方登录（微信 / 支付宝） ----------

        // 微信是否已安装；没有 Activity 时返回 false。
        Function("wechatInstalled") {
            appContext.currentActivity?.let { WeChatBridge.installed(it) } ?: false
        }

        // 支付宝是否已安装；没有 Activity 时返回 false。
        Function("alipayInstalled") {
            appContext.currentActivity?.let { AlipayBridge.installed(it) } ?: false
        }

        // 交给 AlipayBridge 用 signStr 拉起支付宝授权，结果经 promise 返回。
        AsyncFunction("alipayLogin") { signStr: String, promise: Promise ->
            val activity = appContext.currentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "no activity", null)
                return@AsyncFunction
            }
            // Unlike wechatLogin, this calls the bridge on the current thread without posting to
            // the main looper. The bridge is then responsible for settling the promise.
            AlipayBridge.start(activity, signStr, promise)
        }

        // 在主线程交给 WeChatBridge 拉起微信授权，结果经 promise 返回。
        AsyncFunction("wechatLogin") { promise: Promise ->
            val activity = appContext.currentActivity
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "no activity", null)
                return@AsyncFunction
            }
            Handler(Looper.getMainLooper()).post { WeChatBridge.start(activity, promise) }
        }
    }
}
