// Stand-in for the Expo host's Promise: how a module settles an async call. The host implements it.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
