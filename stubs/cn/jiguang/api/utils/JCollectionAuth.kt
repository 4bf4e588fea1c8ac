// Stand-in for JVerification's JCollectionAuth (the user's consent to data collection). Reaches no service.
package cn.jiguang.api.utils

import android.content.Context

object JCollectionAuth {
  @JvmStatic fun setAuth(context: Context, auth: Boolean) {}
}
