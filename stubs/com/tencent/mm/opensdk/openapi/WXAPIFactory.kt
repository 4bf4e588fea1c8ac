// Stand-in for the WeChat OpenSDK and the WeChat app. It reaches no service: the installed check asks
// the PackageManager for com.tencent.mm, and sendReq plays the WeChat app by starting
// <package>.wxapi.WXEntryActivity with the user's answer as extras, which handleIntent turns back
// into a SendAuth.Resp. The answer is settable; by default the user cancels, and no code is made up.
package com.tencent.mm.opensdk.openapi

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth

object WXAPIFactory {
  var answerErrCode = BaseResp.ErrCode.ERR_USER_CANCEL
  var answerErrStr: String? = null
  var answerCode: String? = null

  fun createWXAPI(context: Context, appId: String, checkSignature: Boolean): IWXAPI = Api(context)

  private class Api(val context: Context) : IWXAPI {
    override val isWXAppInstalled: Boolean
      get() = try {
        context.packageManager.getPackageInfo("com.tencent.mm", 0)
        true
      } catch (e: Exception) {
        false
      }

    override fun registerApp(appId: String) = true

    override fun sendReq(req: BaseReq): Boolean {
      if (!isWXAppInstalled || req !is SendAuth.Req) return false
      val entry = ComponentName(context.packageName, context.packageName + ".wxapi.WXEntryActivity")
      context.startActivity(
        Intent().setComponent(entry).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
          .putExtra("wx_type", req.type).putExtra("wx_errCode", answerErrCode)
          .putExtra("wx_errStr", answerErrStr).putExtra("wx_code", answerCode),
      )
      return true
    }

    override fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler): Boolean {
      if (intent == null || !intent.hasExtra("wx_type")) return false
      handler.onResp(
        SendAuth.Resp().apply {
          errCode = intent.getIntExtra("wx_errCode", BaseResp.ErrCode.ERR_USER_CANCEL)
          errStr = intent.getStringExtra("wx_errStr")
          code = intent.getStringExtra("wx_code")
        },
      )
      return true
    }
  }
}
