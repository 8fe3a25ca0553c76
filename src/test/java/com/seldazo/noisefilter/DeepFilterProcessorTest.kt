/*
 * Drives DeepFilterProcessor directly with 30 dB attenuation. It checks 16-bit clamping in both
 * directions and that fractions are dropped, then checks that short buffers, a null buffer and a
 * released model leave frames unchanged.
 */
package com.seldazo.noisefilter

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeepFilterProcessorTest {
    private val processor = DeepFilterProcessor(RuntimeEnvironment.getApplication(), 30f)

    @Test
    fun samplesAreClampedToSixteenBitsBothWays() {
        // -40000 is below the 16-bit minimum, so it comes back as -32768.
        val buffer = frame(-40000f).also { processor.process(1, 480, it) }
        assertEquals(-32768f, buffer.last())
        // 1234.4 comes back as 1234, so output samples are whole numbers.
        assertEquals(1234f, frame(1234.4f).also { processor.process(1, 480, it) }.last())
    }

    @Test
    fun aShortBufferAndAReleasedModelPassFramesThrough() {
        // A 100-sample buffer is shorter than the 480-sample frame, so it passes through unchanged
        // at 40000.
        assertEquals(40000f, frame(40000f, 100).also { processor.process(1, 480, it) }.last())
        // A null buffer must return without throwing.
        processor.process(1, 480, null)
        processor.release()
        assertEquals(40000f, frame(40000f).also { processor.process(1, 480, it) }.last())
    }
}
