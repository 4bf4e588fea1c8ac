// Stand-in for Alipay's AuthTask. It reaches no service: the answer Alipay and its user give is
// settable, and by default the user cancels (6001); no auth_code is made up.
package com.alipay.sdk.app

import android.app.Activity

class AuthTask(activity: Activity) {
  companion object {
    var resultStatus = "6001"
    var result = ""
  }

  fun authV2(authInfo: String, isShowLoading: Boolean): Map<String, String> =
    mapOf("resultStatus" to resultStatus, "result" to result)
}
