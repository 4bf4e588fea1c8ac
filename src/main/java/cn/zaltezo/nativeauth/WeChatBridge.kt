/*
 * Keeps one lazily created WeChat API client and at most one pending promise. start stores the
 * promise and sends an auth request. The WeChat callback activity must then pass its intent to
 * handleActivity, whose handler forwards the response to onResp. onResp clears pending and
 * resolves it with the auth code or rejects it.
 */
package cn.zaltezo.nativeauth

import android.app.Activity
import android.content.Intent
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import expo.modules.kotlin.Promise

// 微信登录：调微信 SDK 拉起微信授权；微信确认后在回调里拿 auth code 交给调用方。

object WeChatBridge {
  private var api: IWXAPI? = null
  private var pending: Promise? = null

  fun appId(activity: Activity): String {
    val id = activity.resources.getIdentifier("wechat_app_id", "string", activity.packageName)
    return activity.getString(id).trim()
  }

  fun ensureApi(activity: Activity): IWXAPI {
    // The cached client is reused for every later call, so registerApp runs only once per created
    // client.
    api?.let { return it }
    return WXAPIFactory.createWXAPI(activity.applicationContext, appId(activity), true).also {
      it.registerApp(appId(activity))
      api = it
    }
  }

  fun installed(activity: Activity): Boolean =
    try { ensureApi(activity).isWXAppInstalled } catch (e: Exception) { false }

  // 拉起微信授权页。确认后微信 SDK 会把回调投给 handleActivity，然后才 resolve code。
  fun start(activity: Activity, promise: Promise) {
    // A second start rejects the earlier promise with WECHAT_BUSY before replacing it, so only the
    // newest call can receive a code.
    pending?.reject("WECHAT_BUSY", "another wechat login is in flight", null)
    pending = promise

    val wx = ensureApi(activity)
    if (!wx.isWXAppInstalled) {
      pending = null
      promise.reject("WECHAT_MISSING", "还没安装微信", null)
      return
    }

    val req = SendAuth.Req().apply {
      scope = "snsapi_userinfo"
      state = "zaltezo_native"
    }
    // Only a failed send is handled here; on success the promise stays pending until onResp
    // settles it.
    if (!wx.sendReq(req)) {
      pending = null
      promise.reject("WECHAT_SEND", "拉不起微信", null)
    }
  }

  // 把微信回调的 Intent 交给 SDK 处理；处理完或出错都 finish 承接的 Activity。
  fun handleActivity(activity: Activity, intent: Intent?) {
    try {
      ensureApi(activity).handleIntent(intent, object : IWXAPIEventHandler {
        override fun onResp(resp: BaseResp?) {
          if (resp != null) WeChatBridge.onResp(resp)
          activity.finish()
        }

        override fun onReq(req: BaseReq) { activity.finish() }
      })
    } catch (e: Exception) {
      activity.finish()
    }
  }

  // 微信回调。COMMAND_SENDAUTH 的 errCode==0 时 BaseResp 是 SendAuth.Resp，带 code；其余失败。
  fun onResp(resp: BaseResp) {
    // Taking and clearing pending first turns a repeated or late callback into a no-op, so the
    // promise settles at most once.
    val p = pending ?: return; pending = null
    if (resp.type != ConstantsAPI.COMMAND_SENDAUTH) {
      p.reject("WECHAT_TYPE", "unexpected wechat resp", null); return
    }
    if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
      p.reject("WECHAT_DENIED", resp.errStr ?: "微信取消或失败", null); return
    }
    val code = (resp as? SendAuth.Resp)?.code
    if (code.isNullOrBlank()) {
      p.reject("WECHAT_CODE", "微信没有返回 code", null)
    } else {
      p.resolve(code)
    }
  }
}
