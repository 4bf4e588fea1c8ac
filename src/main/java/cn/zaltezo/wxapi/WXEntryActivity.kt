/*
 * Hands every intent WeChat delivers to this activity, at creation and on each later redelivery,
 * to WeChatBridge.handleActivity together with the activity.
 */
package cn.zaltezo.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import cn.zaltezo.nativeauth.WeChatBridge

// 微信回调入口：微信把授权结果投到 <包名>.wxapi.WXEntryActivity，这里转给 WeChatBridge。
class WXEntryActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    WeChatBridge.handleActivity(this, intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Keeps getIntent on the newest intent.
    setIntent(intent)
    WeChatBridge.handleActivity(this, intent)
  }
}
