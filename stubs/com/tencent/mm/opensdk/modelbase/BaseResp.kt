// Stand-in for the WeChat OpenSDK's answer base class.
package com.tencent.mm.opensdk.modelbase

abstract class BaseResp {
  var errCode = ErrCode.ERR_OK
  var errStr: String? = null
  abstract val type: Int

  object ErrCode {
    const val ERR_OK = 0
    const val ERR_USER_CANCEL = -2
  }
}
