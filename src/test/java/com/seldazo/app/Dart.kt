/*
 * Stands in for Flutter's Dart side in Robolectric tests. It launches MainActivity through the
 * full setup lifecycle and uses the engine's binary messenger to send method calls and record what
 * comes back. call returns a Reply that the channel handler fills in. heard collects calls the app
 * sends toward Dart. Both rely on the activity already being set up, so the fields are initialised
 * in declaration order: controller, then engine, then messenger.
 */
package com.seldazo.app

import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/**
 * Plays the Dart side of a MainActivity launched as Android launches it: sends method calls
 * through its engine's messenger and keeps each reply.
 */
class Dart(intent: Intent = Intent(Intent.ACTION_MAIN)) {
    /**
     * setup() takes the activity through create, start and resume, so the engine exists before the
     * fields below read it.
     */
    val controller: ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    val activity: MainActivity get() = controller.get()
    /**
     * Fails construction if the launched activity has no engine.
     */
    val engine = activity.flutterEngine!!
    val messenger = engine.dartExecutor.binaryMessenger

    /**
     * Tests read the reply right after this returns, so they rely on the handler answering before
     * send comes back.
     */
    fun call(channel: String, method: String, arguments: Any? = null): Reply =
        Reply().also { messenger.send(channel, MethodCall(method, arguments), it) }

    /** The calls the app invokes towards Dart on `channel`, in order. */
    fun heard(channel: String): List<MethodCall> =
        ArrayList<MethodCall>().also { calls -> messenger.listen(channel) { calls.add(it) } }

    class Reply : MethodChannel.Result {
        var value: Any? = null
        var error: String? = null
        var notImplemented = false

        override fun success(result: Any?) { value = result }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            // Only the error code is kept. Message and details are dropped, so tests compare codes
            // such as INVALID_ARGUMENT.
            error = errorCode
        }

        override fun notImplemented() { notImplemented = true }

        /**
         * notImplemented is checked first. Example prints this text as each call's result.
         */
        override fun toString() = when {
            notImplemented -> "notImplemented"
            error != null -> "error $error"
            else -> "success $value"
        }
    }
}
