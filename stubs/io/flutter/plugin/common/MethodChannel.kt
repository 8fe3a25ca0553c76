// Stand-in for Flutter's io.flutter.plugin.common.MethodChannel: binds a handler to its name on
// the messenger and sends invokeMethod calls towards Dart.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    fun invokeMethod(method: String, arguments: Any?) {
        // The listener runs at once on this thread, whereas Flutter's channel sends
        // asynchronously.
        messenger.toDart(name, MethodCall(method, arguments))
    }
}
