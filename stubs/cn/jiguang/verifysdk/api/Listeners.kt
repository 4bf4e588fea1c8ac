// Stand-ins for JVerification's callback types, as this project calls them.
package cn.jiguang.verifysdk.api

import org.json.JSONObject

interface RequestCallback<T> {
  fun onResult(code: Int, msg: T)
}

interface PreLoginListener {
  fun onResult(code: Int, content: String?, extra: JSONObject?)
}

interface VerifyListener {
  fun onResult(code: Int, content: String?, operator: String?, extra: JSONObject?)
}
