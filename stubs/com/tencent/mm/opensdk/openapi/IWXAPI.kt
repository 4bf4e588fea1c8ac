// Stand-ins for the WeChat OpenSDK's API and callback interfaces, as this project calls them.
package com.tencent.mm.opensdk.openapi

import android.content.Intent
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

interface IWXAPI {
  val isWXAppInstalled: Boolean

  fun registerApp(appId: String): Boolean

  fun sendReq(req: BaseReq): Boolean

  fun handleIntent(intent: Intent?, handler: IWXAPIEventHandler): Boolean
}

interface IWXAPIEventHandler {
  fun onReq(req: BaseReq)

  fun onResp(resp: BaseResp?)
}
