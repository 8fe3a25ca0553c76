// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: carries method calls between
// the app and the Dart side in-process, with no codec. The Dart side (the example, the tests)
// sends calls with send and hears what the app invokes towards Dart through listen.
package io.flutter.plugin.common

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val listeners = HashMap<String, (MethodCall) -> Unit>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Dart to app: a channel with no handler answers notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // The handler runs at once on the caller's thread, whereas Flutter delivers messages from
        // Dart asynchronously on the platform thread.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    /** What the app invokes on `channel` reaches `listener`, as it would reach Dart. */
    fun listen(channel: String, listener: (MethodCall) -> Unit) {
        listeners[channel] = listener
    }

    internal fun toDart(channel: String, call: MethodCall) {
        listeners[channel]?.invoke(call)
    }
}
