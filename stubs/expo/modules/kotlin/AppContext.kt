// Stand-in for the Expo host's AppContext: the Android context and activity a module runs in, and
// where the events it sends go.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
  val onEvent: (String, Map<String, Any?>) -> Unit = { _, _ -> },
)
