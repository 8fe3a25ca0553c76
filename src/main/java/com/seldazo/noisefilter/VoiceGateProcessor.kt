package com.seldazo.noisefilter

import com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Cuts whatever is not speech, at the sender: open when the level is at or
 * above the threshold, closed when it isn't.
 *
 * In auto mode the threshold is the recent noise floor plus AUTO_MARGIN_DB,
 * kept between AUTO_MIN_DB and AUTO_MAX_DB. The gate stays open for HOLD_MS
 * after the last loud frame and ramps its gain instead of switching.
 */
internal class VoiceGateProcessor : AudioProcessingAdapter.ExternalAudioFrameProcessing {
  // Written from Dart, read from the audio thread.
  @Volatile private var auto = true
  /**
   * Used only when auto is false.
   */
  @Volatile private var thresholdDb = -60f
  @Volatile var levelDb = SILENCE_DB
    private set

  // Everything below is touched by the audio thread only.
  private var gain = 1f
  private var holdLeft = 0
  private var reportLeft = 0
  private var peak = SILENCE_DB
  // The quietest level of each slice of recent audio, newest last; FLOOR_PARTS
  // slices together span FLOOR_WINDOW_MS.
  private var partLeft = 0
  private var partMin = 0f
  private val parts = ArrayDeque<Float>()

  fun configure(auto: Boolean, thresholdDb: Float) {
    this.auto = auto
    this.thresholdDb = thresholdDb
  }

  override fun initialize(sampleRateHz: Int, numChannels: Int) = Unit

  override fun reset(newRate: Int) = Unit

  override fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer?) {
    if (buffer == null || numFrames <= 0) return
    val floats = buffer.order(ByteOrder.nativeOrder()).asFloatBuffer()
    val n = minOf(numFrames, floats.limit())
    if (n <= 0) return
    // For example, 480 frames per 10 ms gives 48000 Hz.
    val frameRate = numFrames * 100 // the processing module runs at 10 ms frames

    var sum = 0.0
    for (i in 0 until n) {
      // Samples arrive on a 16-bit scale. Dividing by 32768 maps full scale to 1.0.
      val s = floats.get(i) / FULL_SCALE
      sum += s * s
    }
    val rms = sqrt(sum / n)
    // Example: an rms of 0.01 gives -40 dB. Pure silence reports -100.
    val db = if (rms > 0.0) (20 * log10(rms)).toFloat().coerceIn(SILENCE_DB, 0f) else SILENCE_DB

    if (db > peak) peak = db
    reportLeft -= n
    if (reportLeft <= 0) {
      levelDb = peak
      peak = SILENCE_DB
      // At 48 kHz this is 2400 samples, so levelDb is the peak of every 5 frames of 480.
      reportLeft = frameRate * REPORT_MS / 1000
    }

    val floor = floorDb(db, n, frameRate)
    val open = if (auto) {
      // Example: a floor of -60 gives a threshold of -45. A floor of -95 gives -80, which is
      // clamped to -70.
      db >= (floor + AUTO_MARGIN_DB).coerceIn(AUTO_MIN_DB, AUTO_MAX_DB)
    } else {
      db >= thresholdDb
    }

    // At 48 kHz the hold is 14400 samples, which is 30 frames. Any open frame restarts it.
    holdLeft = if (open) frameRate * HOLD_MS / 1000 else maxOf(0, holdLeft - n)
    val target = if (holdLeft > 0) 1f else 0f
    // At 48 kHz, opening ramps over 240 samples and closing over 2400.
    val openStep = 1f / (frameRate * OPEN_MS / 1000f)
    val closeStep = 1f / (frameRate * CLOSE_MS / 1000f)
    for (i in 0 until n) {
      if (gain < target) gain = minOf(target, gain + openStep)
      else if (gain > target) gain = maxOf(target, gain - closeStep)
      // Unity gain leaves samples as they are.
      if (gain < 1f) floats.put(i, floats.get(i) * gain)
    }
  }

  /**
   * The quietest level recently seen: the minimum over the current slice and
   * the last FLOOR_PARTS completed slices, each FLOOR_WINDOW_MS / FLOOR_PARTS
   * long. Old slices age out, so the floor follows changes in background noise.
   */
  private fun floorDb(frameDb: Float, n: Int, frameRate: Int): Float {
    if (partLeft <= 0) {
      partMin = frameDb
      // At 48 kHz a slice is 48000 * 4000 / 1000 / 8 = 24000 samples (500 ms). The Long keeps the
      // product from overflowing at high rates.
      partLeft = (frameRate.toLong() * FLOOR_WINDOW_MS / 1000 / FLOOR_PARTS).toInt()
    } else if (frameDb < partMin) {
      partMin = frameDb
    }
    partLeft -= n
    if (partLeft <= 0) {
      parts.addLast(partMin)
      // At most FLOOR_PARTS completed slices are kept. The oldest is dropped first.
      if (parts.size > FLOOR_PARTS) parts.removeFirst()
    }
    // The unfinished current slice counts too, so the floor drops as soon as quieter audio
    // appears.
    var floor = partMin
    for (recorded in parts) if (recorded < floor) floor = recorded
    return floor
  }

  private companion object {
    const val SILENCE_DB = -100f
    const val FULL_SCALE = 32768.0
    const val AUTO_MARGIN_DB = 15f
    const val AUTO_MIN_DB = -70f
    const val AUTO_MAX_DB = -30f
    const val HOLD_MS = 300
    // Gain ramp times: opening takes OPEN_MS, closing takes CLOSE_MS.
    const val OPEN_MS = 5
    const val CLOSE_MS = 50
    const val FLOOR_WINDOW_MS = 4_000
    const val FLOOR_PARTS = 8
    const val REPORT_MS = 50
  }
}
