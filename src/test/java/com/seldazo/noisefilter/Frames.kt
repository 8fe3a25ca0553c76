/*
 * Builds test frames in the layout the processors read: a direct buffer in native byte order with
 * 4 bytes per float sample, every sample set to the given value.
 */
package com.seldazo.noisefilter

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** One captured 10 ms frame as WebRTC hands it over: float samples on a 16-bit scale. */
fun frame(value: Float, samples: Int = 480): ByteBuffer =
    ByteBuffer.allocateDirect(samples * 4).order(ByteOrder.nativeOrder()).also { buffer ->
        repeat(samples) { buffer.putFloat(it * 4, value) }
    }

/**
 * Reads by absolute index from the capacity, so the buffer's position does not matter. For 480
 * samples that is byte 1916.
 */
fun ByteBuffer.last(): Float = getFloat(capacity() - 4)
