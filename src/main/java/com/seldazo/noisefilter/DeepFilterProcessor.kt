package com.seldazo.noisefilter

import android.content.Context
import android.util.Log
import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter
import com.rikorose.deepfilternet.NativeDeepFilterNet
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Runs DeepFilterNet on the captured microphone audio in place: each 480-sample
 * frame (10 ms at 48 kHz) is clamped to signed 16-bit, cleaned, and written
 * back into the float buffer.
 *
 * Until the model has loaded with the expected frame length, audio passes
 * through untouched.
 */
internal class DeepFilterProcessor(
  context: Context,
  attenuationDb: Float,
) : AudioProcessingAdapter.ExternalAudioFrameProcessing {
  // Written from the model thread, read from the audio one.
  @Volatile private var ready = false
  private var released = false

  private var rateWarned = false
  private val net: NativeDeepFilterNet = NativeDeepFilterNet(context, attenuationDb)
  private val frame: ByteBuffer = ByteBuffer
    .allocateDirect(FRAME_SAMPLES * 2)
    .order(ByteOrder.LITTLE_ENDIAN)

  init {
    // A release that lands mid-load frees the model once it has arrived.
    net.onModelLoaded {
      when {
        released -> net.release()
        // frameLength is counted in bytes: 480 samples of 2 bytes each is 960. Any other value
        // leaves `ready` false, so audio keeps passing through.
        net.frameLength.toInt() != FRAME_SAMPLES * 2 -> Log.e(
          TAG,
          "unexpected frame length ${net.frameLength}, filter stays off",
        )
        else -> ready = true
      }
    }
  }

  override fun initialize(sampleRateHz: Int, numChannels: Int) = Unit

  override fun reset(newRate: Int) = Unit

  override fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer?) {
    if (!ready || buffer == null) return
    // The model only works on 480-sample frames (48 kHz); other rates pass
    // through untouched.
    if (numFrames != FRAME_SAMPLES) {
      // Warn once per processor only. For example, 160 frames is logged as 16000 Hz against the
      // 48000 Hz the filter needs.
      if (!rateWarned) {
        rateWarned = true
        Log.w(
          TAG,
          "audio is processed at ${numFrames * 100} Hz, filter needs ${FRAME_SAMPLES * 100}",
        )
      }
      return
    }

    val floats = buffer.order(ByteOrder.nativeOrder()).asFloatBuffer()
    // A buffer holding fewer than one frame of floats is left untouched.
    if (floats.limit() < FRAME_SAMPLES) return

    for (i in 0 until FRAME_SAMPLES) {
      // The clamp must come before toShort, which keeps only the low 16 bits. Without it, 40000f
      // would become -25536.
      val v = floats.get(i).coerceIn(-32768f, 32767f).toInt().toShort()
      frame.putShort(i * 2, v)
    }
    // Resets the position to 0 before the buffer goes to native code. The absolute puts above do
    // not move it.
    frame.rewind()
    net.processFrame(frame)
    for (i in 0 until FRAME_SAMPLES) {
      floats.put(i, frame.getShort(i * 2).toFloat())
    }
  }

  fun release() {
    // `ready` is cleared first so the audio thread stops handing frames to the model before it is
    // freed.
    ready = false
    released = true
    net.release()
  }

  private companion object {
    const val TAG = "GlitchNoiseFilter"
    const val FRAME_SAMPLES = 480
  }
}
