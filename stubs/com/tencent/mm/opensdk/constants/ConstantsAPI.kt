// Stand-in for the WeChat OpenSDK's constants that this project reads.
package com.tencent.mm.opensdk.constants

object ConstantsAPI {
  const val COMMAND_SENDAUTH = 1
}
