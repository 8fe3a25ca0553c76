/*
 * Produces a transcript instead of assertions. It launches the app, sends a few calls on each
 * channel and prints each call with its Reply text. It covers the app-control channel, the
 * ringtone claim and ring cycle for one call id, and the noise filter with a gate. Between those
 * calls it pushes one oversized frame through the WebRTC plugin's capture post-processing adapter,
 * the same path microphone audio takes. Finally it destroys the activity and drains the main
 * looper.
 */
package com.seldazo.app

import android.os.Looper
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.seldazo.noisefilter.frame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Starts the app as Android does, then plays the Dart side: a few calls on each channel, each
 * printed with its reply. Run with `mvn -B -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // The device's media framework knows every tone as one second long.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // The media info provider is set before the app launches, so every player created
        // afterwards sees the one-second tone.
        val dart = Dart()
        // Prints a line of the form "channel method args -> reply", using Reply's toString for the
        // reply.
        fun send(channel: String, method: String, arguments: Any? = null) =
            println("$channel $method ${arguments ?: ""} -> ${dart.call(channel, method, arguments)}")

        send("glitch/app_control", "showOverLockScreen")
        send("glitch/app_control", "moveToBackground")

        // The same claim is sent before ringing, while ringing and after finishRinging, so the
        // printout shows how the answer for call 7 changes.
        send("glitch/ringtone", "claimIncoming", mapOf("callId" to 7))
        send("glitch/ringtone", "playIncoming", mapOf("callId" to 7, "silent" to false))
        send("glitch/ringtone", "claimIncoming", mapOf("callId" to 7))
        send("glitch/ringtone", "finishRinging", mapOf("callId" to 7))
        send("glitch/ringtone", "claimIncoming", mapOf("callId" to 7))
        send("glitch/ringtone", "telecomRegister")

        // Starts the filter first and then installs a fixed -40 dB gate, so the frame below passes
        // through both.
        send("glitch/noise_filter", "start", mapOf("attenuationDb" to 30))
        send("glitch/noise_filter", "setGate", mapOf("auto" to false, "thresholdDb" to -40))
        // The microphone's side: one loud 10 ms frame at 48 kHz, past the 16-bit range.
        val plugin = dart.engine.plugins.get(FlutterWebRTCPlugin::class.java) as FlutterWebRTCPlugin
        val frame = frame(40000f)
        // 480 samples is one 10 ms frame at 48 kHz. The adapter processes the buffer in place.
        plugin.audioProcessingController!!.capturePostProcessing.process(1, 480, frame)
        // Reads the first sample after both processors have run, so the printed value shows the
        // clamp and the gate together.
        println("captured frame of 40000 -> ${frame.getFloat(0)}")
        send("glitch/noise_filter", "level")
        send("glitch/noise_filter", "stop")
        send("glitch/noise_filter", "clearGate")

        // Destroying takes the processors off the adapter. idle then runs whatever the teardown
        // posted to the main looper before the test ends.
        dart.controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
