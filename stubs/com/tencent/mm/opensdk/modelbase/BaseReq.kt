// Stand-in for the WeChat OpenSDK's request base class.
package com.tencent.mm.opensdk.modelbase

abstract class BaseReq {
  abstract val type: Int
}
