/*
 * Drives VoiceGateProcessor directly, one 480-sample frame at a time. It checks how fast the gate
 * opens, how long the hold lasts, how the auto threshold is clamped, and how often the level
 * reading updates.
 */
package com.seldazo.noisefilter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VoiceGateProcessorTest {
    private val gate = VoiceGateProcessor()

    private fun feed(value: Float) = frame(value).also { gate.process(1, 480, it) }

    @Test
    fun aLoudFrameOpensWithinFiveMillisecondsAndRestartsTheHold() {
        // Fixed -40 dB threshold. 100 is about -50 dB (closed) and 10000 about -10 dB (open).
        gate.configure(false, -40f)
        repeat(5) { feed(100f) }
        // After quiet frames, the first sample of a loud frame is still held down.
        val opening = feed(10000f)
        assertTrue(opening.getFloat(0) < 100f)
        // Byte offset 240·4 is sample 240, 5 ms into the frame at 48 kHz, and it is already at
        // full level.
        assertEquals(10000f, opening.getFloat(240 * 4))
        repeat(20) { feed(100f) }
        // A second loud frame restarts the hold, so the count below starts from it.
        feed(10000f)
        repeat(28) { feed(100f) }
        // The 29th quiet frame after the last loud one still passes whole, and the 30th ends
        // lower, so the hold lasts 29 frames (290 ms).
        assertEquals(100f, feed(100f).last())
        assertTrue(feed(100f).last() < 100f)
    }

    @Test
    fun autoThresholdIsTheFloorPlusFifteenKeptBetweenMinusSeventyAndMinusThirty() {
        // The 0 passed here is not what gates: the results below follow the measured floor.
        gate.configure(true, 0f)
        // Floor of -90 dB: the threshold stops at -70, so -72 dB stays cut.
        repeat(40) { feed(1f) }
        // 40 frames of value 1 give a -90 dB floor. -90 + 15 = -75, which is below -70, so the
        // threshold stays at -70.
        assertEquals(0f, feed(8f).last())
        // Floor of -20 dB: the threshold stops at -30, so -20 dB passes.
        val loud = VoiceGateProcessor().apply { configure(true, 0f) }
        // 3277 is -20 dB. -20 + 15 = -5, which is above -30, so the threshold stops at -30.
        repeat(40) { frame(3277f).also { loud.process(1, 480, it) } }
        assertEquals(3277f, frame(3277f).also { loud.process(1, 480, it) }.last())
    }

    @Test
    fun levelIsThePeakOfEachFiftyMilliseconds() {
        gate.configure(false, -100f)
        feed(100f)
        // 20·log10(100/32768) ≈ -50.3 dB.
        assertEquals(-50.3f, gate.levelDb, 0.1f)
        // The loud frame's -20 dB does not show during the next three frames and appears only at
        // the sixth frame overall, so the reading updates once per five 10 ms frames.
        feed(3277f)
        repeat(3) { feed(100f) }
        assertEquals(-50.3f, gate.levelDb, 0.1f)
        feed(100f)
        assertEquals(-20f, gate.levelDb, 0.1f)
    }
}
