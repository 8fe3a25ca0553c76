// Stand-in for Flutter's io.flutter.plugin.common.MethodCall: a method name and its arguments,
// carried in-process with no codec.
package io.flutter.plugin.common

/**
 * argument throws on JSONObject arguments, which Flutter's MethodCall reads by key.
 */
class MethodCall(val method: String, val arguments: Any?) {
    /** The value under `key` when the arguments are a map; throws when they are something else. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}
