// Stand-in for the Expo host's module definition DSL. It keeps the functions a module defines by
// name, so that a host can call them with JS values; numbers are converted to the parameter's type.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  class Entry(val types: List<Class<*>>, val async: Boolean, val body: (List<Any?>, Promise) -> Any?)

  var name = ""
  val events = ArrayList<String>()
  val functions = LinkedHashMap<String, Entry>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events += names
  }

  fun add(name: String, async: Boolean, vararg types: Class<*>, body: (List<Any?>, Promise) -> Any?) {
    functions[name] = Entry(types.toList(), async, body)
  }

  fun Function(name: String, body: () -> Any?) = add(name, false) { _, _ -> body() }

  inline fun <reified P0 : Any, R> Function(name: String, noinline body: (P0) -> R) =
    add(name, false, P0::class.javaObjectType) { a, _ -> body(a[0] as P0) }

  inline fun <reified P0 : Any, reified P1 : Any, R> Function(name: String, noinline body: (P0, P1) -> R) =
    add(name, false, P0::class.javaObjectType, P1::class.javaObjectType) { a, _ -> body(a[0] as P0, a[1] as P1) }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) = add(name, true) { _, p -> body(p) }

  inline fun <reified P0 : Any> AsyncFunction(name: String, noinline body: (P0, Promise) -> Unit) =
    add(name, true, P0::class.javaObjectType) { a, p -> body(a[0] as P0, p) }

  inline fun <reified P0 : Any, reified P1 : Any> AsyncFunction(name: String, noinline body: (P0, P1, Promise) -> Unit) =
    add(name, true, P0::class.javaObjectType, P1::class.javaObjectType) { a, p -> body(a[0] as P0, a[1] as P1, p) }

  inline fun <reified P0 : Any, reified P1 : Any, reified P2 : Any> AsyncFunction(
    name: String,
    noinline body: (P0, P1, P2, Promise) -> Unit,
  ) = add(name, true, P0::class.javaObjectType, P1::class.javaObjectType, P2::class.javaObjectType) { a, p ->
    body(a[0] as P0, a[1] as P1, a[2] as P2, p)
  }

  /** Calls a defined function as the host does: a plain Function's result or throw settles the promise. */
  fun call(name: String, args: List<Any?>, promise: Promise) {
    val f = functions[name] ?: return promise.reject("ERR_NO_FUNCTION", "$name is not a function of ${this.name}", null)
    // Unlike Expo, which lets trailing nullable arguments be left out, this stub rejects any count
    // but the exact one.
    if (args.size != f.types.size) return promise.reject("ERR_ARGS", "$name takes ${f.types.size} arguments", null)
    try {
      val result = f.body(args.mapIndexed { i, v -> convert(v, f.types[i]) }, promise)
      if (!f.async) promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("ERR_FUNCTION_CALL", e.message, e)
    }
  }

  /**
   * Only numbers are converted here; Expo also turns maps into Record types and strings into
   * enums, which this stub passes through unchanged.
   */
  private fun convert(v: Any?, type: Class<*>): Any? =
    if (v !is Number) v
    else when (type) {
      Int::class.javaObjectType -> v.toInt()
      Long::class.javaObjectType -> v.toLong()
      Float::class.javaObjectType -> v.toFloat()
      Double::class.javaObjectType -> v.toDouble()
      else -> v
    }
}
