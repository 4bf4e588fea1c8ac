// Stand-in for the WeChat OpenSDK's login request and answer.
package com.tencent.mm.opensdk.modelmsg

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * Unlike the OpenSDK, Resp here carries no state, lang or country.
 */
class SendAuth private constructor() {
  class Req : BaseReq() {
    var scope: String? = null
    var state: String? = null
    override val type get() = ConstantsAPI.COMMAND_SENDAUTH
  }

  class Resp : BaseResp() {
    var code: String? = null
    override val type get() = ConstantsAPI.COMMAND_SENDAUTH
  }
}
