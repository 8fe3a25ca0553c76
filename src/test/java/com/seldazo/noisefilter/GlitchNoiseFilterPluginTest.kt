/*
 * Tests the noise-filter channel end to end. It launches the app, calls glitch/noise_filter, then
 * feeds frames into the WebRTC plugin's capture post-processing adapter and reads the last sample
 * after processing. Results are therefore checked on the chain exactly as the plugin installs it.
 * webrtc and adapter are getters that are looked up again on each use, so a test that re-attaches
 * the plugin sees the new adapter. leave destroys the activity only if the test has not already
 * done so.
 */
package com.seldazo.noisefilter

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter
import com.seldazo.app.Dart
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Each method of channel glitch/noise_filter, with frames fed as the microphone's side sends them. */
@RunWith(RobolectricTestRunner::class)
class GlitchNoiseFilterPluginTest {
    private val dart = Dart()
    /**
     * Looked up on every access rather than stored, so it always returns the instance currently
     * registered with the engine.
     */
    private val webrtc get() = dart.engine.plugins.get(FlutterWebRTCPlugin::class.java) as FlutterWebRTCPlugin
    private val adapter get() = webrtc.audioProcessingController!!.capturePostProcessing

    @After
    fun leave() {
        // Skips tests that already destroyed the activity themselves.
        if (!dart.activity.isDestroyed) dart.controller.destroy()
    }

    private fun call(method: String, arguments: Any? = null) = dart.call("glitch/noise_filter", method, arguments)

    /**
     * Processes the frame in place and returns its final sample.
     */
    private fun AudioProcessingAdapter.feed(value: Float, samples: Int = 480) =
        frame(value, samples).also { process(1, samples, it) }.last()

    @Test
    fun startFiltersFullFramesUntilStop() {
        // start without attenuationDb is rejected.
        assertEquals("INVALID_ARGUMENT", call("start").error)
        assertNull(call("start", mapOf("attenuationDb" to 30)).error)
        // A fractional attenuation is also accepted here, sent as a second start while the filter
        // is already running.
        call("start", mapOf("attenuationDb" to 12.5))
        // A full 480-sample frame is over the 16-bit range and comes out clamped to 32767, which
        // shows the filter ran.
        assertEquals(32767f, adapter.feed(40000f))
        // A 160-sample buffer is not a full frame and passes unchanged.
        assertEquals(40000f, adapter.feed(40000f, 160))
        call("stop")
        // After stop, full frames pass unchanged again.
        assertEquals(40000f, adapter.feed(40000f))
    }

    @Test
    fun setGateCutsQuietFramesAfterTheHoldUntilCleared() {
        // With auto off, thresholdDb is required.
        assertEquals("INVALID_ARGUMENT", call("setGate", mapOf("auto" to false)).error)
        call("setGate", mapOf("auto" to false, "thresholdDb" to -40))
        // 10000 is about -10 dB of full scale, above the -40 dB threshold. It passes and starts
        // the hold.
        assertEquals(10000f, adapter.feed(10000f))
        // 100 is about -50 dB. The 29th quiet frame after the loud one still passes, and by the
        // 34th the frame ends at 0.
        repeat(28) { adapter.feed(100f) }
        assertEquals(100f, adapter.feed(100f))
        repeat(4) { adapter.feed(100f) }
        assertEquals(0f, adapter.feed(100f))
        // clearGate removes the gate, so the same quiet frame passes again.
        call("clearGate")
        assertEquals(100f, adapter.feed(100f))
    }

    @Test
    fun levelIsTheGatesPeak() {
        // With no gate installed, level answers null.
        assertNull(call("level").value)
        call("setGate", mapOf("auto" to true, "thresholdDb" to -60))
        // 3277 is a tenth of 32768, so its peak is 20·log10(0.1) = -20 dB.
        adapter.feed(3277f)
        // The level arrives as a Double.
        assertEquals(-20.0, call("level").value as Double, 0.01)
    }

    @Test
    fun theGateAlwaysFollowsTheNoiseFilter() {
        // A 0 dB threshold: the clamped frame (just under full scale) is cut, the raw one passes.
        call("setGate", mapOf("auto" to false, "thresholdDb" to 0))
        // The filter is started after the gate, yet the check below shows the gate receives the
        // filter's output, so the chain order does not depend on the order of the calls.
        call("start", mapOf("attenuationDb" to 30))
        assertTrue(adapter.feed(40000f) < 32767f)
        // A second setGate replaces the threshold. At -100 dB the clamped frame now passes at
        // 32767.
        call("setGate", mapOf("auto" to false, "thresholdDb" to -100))
        assertEquals(32767f, adapter.feed(40000f))
    }

    @Test
    fun processorsMoveToANewAdapter() {
        call("start", mapOf("attenuationDb" to 30))
        val old = adapter
        // Re-attaching the WebRTC plugin to the same engine gives it a new adapter. The calls that
        // follow install the processors there, and the old adapter passes 40000 unchanged.
        webrtc.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), dart.engine, dart.messenger))
        call("setGate", mapOf("auto" to false, "thresholdDb" to -100))
        call("start", mapOf("attenuationDb" to 30))
        assertEquals(40000f, old.feed(40000f))
        assertEquals(32767f, adapter.feed(40000f))
    }

    @Test
    fun destroyingTheActivityTakesBothProcessorsOff() {
        call("start", mapOf("attenuationDb" to 30))
        call("setGate", mapOf("auto" to false, "thresholdDb" to -10))
        // Captured before the destroy so the test can still feed this same adapter afterwards.
        val captured = adapter
        dart.controller.destroy()
        // A -10 dB gate would cut a frame of 100 (about -50 dB), so an unchanged sample shows that
        // both processors were removed.
        assertEquals(100f, captured.feed(100f))
    }

    @Test
    fun withoutFlutterWebRtcStartAndSetGateFail() {
        // An engine with only the noise-filter plugin and no WebRTC plugin, so there is no adapter
        // to attach the processors to.
        val engine = FlutterEngine(RuntimeEnvironment.getApplication())
        engine.plugins.add(GlitchNoiseFilterPlugin())
        // Sends straight through this engine's messenger, because Dart would launch MainActivity
        // and its full plugin set.
        fun send(method: String, arguments: Any?) =
            Dart.Reply().also { engine.dartExecutor.binaryMessenger.send("glitch/noise_filter", MethodCall(method, arguments), it) }
        // Each processor fails with its own error code.
        assertEquals("NOISE_FILTER", send("start", mapOf("attenuationDb" to 30)).error)
        assertEquals("VOICE_GATE", send("setGate", mapOf("auto" to true, "thresholdDb" to -50)).error)
    }
}
