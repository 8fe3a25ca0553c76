/*
 * Lets Dart turn a DeepFilterNet noise filter and a voice gate on and off in flutter_webrtc's
 * capture post-processing over the "glitch/noise_filter" channel, and read the gate's recent
 * level. The capture adapter is found through the flutter_webrtc plugin on the same engine, and
 * relink puts the noise filter ahead of the gate each time a processor has to be added or moved.
 * attachedTo records where the processors sit and is cleared only once neither is left. Detaching
 * from the engine removes both processors and releases the noise filter's model.
 */
package com.seldazo.noisefilter

import android.content.Context
import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter side of the noise filter. Dart cannot touch WebRTC's audio graph, so
 * the native half is reached here.
 *
 * Adds the noise filter and the voice gate to flutter_webrtc's capture
 * post-processing.
 */
class GlitchNoiseFilterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
  private lateinit var channel: MethodChannel
  private lateinit var appContext: Context
  /**
   * Kept so adapter() can find flutter_webrtc at call time; it becomes null on detach, after which
   * adapter() throws.
   */
  private var engine: FlutterEngine? = null

  /**
   * Each processor is null while its feature is off and is reused when it has to move to a new
   * adapter.
   */
  private var noise: DeepFilterProcessor? = null
  private var gate: VoiceGateProcessor? = null

  // Which adapter the two processors are currently added to.
  private var attachedTo: AudioProcessingAdapter? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    appContext = binding.applicationContext
    engine = binding.flutterEngine
    channel = MethodChannel(binding.binaryMessenger, "glitch/noise_filter")
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    stopNoise()
    clearGate()
    channel.setMethodCallHandler(null)
    engine = null
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    when (call.method) {
      "start" -> {
        // A missing value ends the call with INVALID_ARGUMENT before any processor is touched.
        val attenuationDb = call.argument<Number>("attenuationDb")?.toFloat()
        if (attenuationDb == null) {
          result.error("INVALID_ARGUMENT", "attenuationDb is required", null)
          return
        }
        try {
          // Failures from adapter(), such as flutter_webrtc not being attached or its audio not
          // yet set up, reach Dart as a NOISE_FILTER error.
          startNoise(attenuationDb)
          result.success(null)
        } catch (e: Throwable) {
          result.error("NOISE_FILTER", e.toString(), null)
        }
      }
      "stop" -> {
        stopNoise()
        result.success(null)
      }
      "setGate" -> {
        val auto = call.argument<Boolean>("auto")
        val thresholdDb = call.argument<Number>("thresholdDb")?.toFloat()
        if (auto == null || thresholdDb == null) {
          result.error("INVALID_ARGUMENT", "auto and thresholdDb are required", null)
          return
        }
        try {
          setGate(auto, thresholdDb)
          result.success(null)
        } catch (e: Throwable) {
          result.error("VOICE_GATE", e.toString(), null)
        }
      }
      "clearGate" -> {
        clearGate()
        result.success(null)
      }
      "level" -> result.success(gate?.levelDb?.toDouble())
      else -> result.notImplemented()
    }
  }

  private fun adapter(): AudioProcessingAdapter {
    // Looked up on each call, so the processors follow whichever capture adapter flutter_webrtc
    // currently holds.
    val plugin = engine?.plugins?.get(FlutterWebRTCPlugin::class.java) as? FlutterWebRTCPlugin
      ?: throw IllegalStateException("flutter_webrtc is not attached")
    return plugin.audioProcessingController?.capturePostProcessing
      ?: throw IllegalStateException("WebRTC audio is not initialized")
  }

  private fun startNoise(attenuationDb: Float) {
    val target = adapter()
    val existing = noise
    // A repeated start on the same adapter does nothing, so a new attenuationDb is not applied;
    // the processor keeps the value it was built with.
    if (existing != null && attachedTo === target) return
    // A processor that exists but sits on another adapter is reused rather than rebuilt, keeping
    // its model.
    if (existing == null) noise = DeepFilterProcessor(appContext, attenuationDb)
    relink(target)
  }

  private fun stopNoise() {
    val processor = noise ?: return
    noise = null
    // Only the noise processor is taken out; attachedTo stays set while the gate still sits on
    // that adapter.
    attachedTo?.removeProcessor(processor)
    if (gate == null) attachedTo = null
    // If the model is still loading, DeepFilterProcessor frees it when it arrives.
    processor.release()
  }

  private fun setGate(auto: Boolean, thresholdDb: Float) {
    val target = adapter()
    val existing = gate
    // On the same adapter only mode and threshold change; the audio thread reads them through the
    // gate's volatile fields.
    if (existing != null && attachedTo === target) {
      existing.configure(auto, thresholdDb)
      return
    }
    // Example: a gate exists but flutter_webrtc now has a new adapter, so the same gate is
    // reconfigured and relink moves both processors there.
    val processor = existing ?: VoiceGateProcessor()
    processor.configure(auto, thresholdDb)
    gate = processor
    relink(target)
  }

  private fun clearGate() {
    val processor = gate ?: return
    gate = null
    attachedTo?.removeProcessor(processor)
    if (noise == null) attachedTo = null
  }

  /**
   * Moves both processors to `target` in the one order that keeps it right:
   * remove from wherever they are first, then append in order, so the noise
   * filter always comes before the gate that cuts the result.
   */
  private fun relink(target: AudioProcessingAdapter) {
    val held = listOfNotNull<AudioProcessingAdapter.ExternalAudioFrameProcessing>(noise, gate)
    // Example: only the gate is held, on adapter A, with target B: it is removed from A, removed
    // from B, appended to B, and attachedTo becomes B.
    held.forEach { attachedTo?.removeProcessor(it) }
    if (attachedTo !== target) {
      held.forEach { target.removeProcessor(it) }
    }
    held.forEach { target.addProcessor(it) }
    attachedTo = target
  }
}
