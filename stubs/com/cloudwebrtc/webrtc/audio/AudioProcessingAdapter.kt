// Stand-in for flutter_webrtc's com.cloudwebrtc.webrtc.audio.AudioProcessingAdapter: keeps its
// processors in order and hands each captured 10 ms frame to each of them in that order.
package com.cloudwebrtc.webrtc.audio

import java.nio.ByteBuffer

class AudioProcessingAdapter {

    interface ExternalAudioFrameProcessing {
        fun initialize(sampleRateHz: Int, numChannels: Int)
        fun reset(newRate: Int)
        fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer?)
    }

    private val processors = ArrayList<ExternalAudioFrameProcessing>()

    @Synchronized
    fun addProcessor(processor: ExternalAudioFrameProcessing) {
        processors.add(processor)
    }

    @Synchronized
    fun removeProcessor(processor: ExternalAudioFrameProcessing) {
        processors.remove(processor)
    }

    // The capture side: called as WebRTC's audio processing module would.

    @Synchronized
    fun initialize(sampleRateHz: Int, numChannels: Int) {
        processors.forEach { it.initialize(sampleRateHz, numChannels) }
    }

    @Synchronized
    fun reset(newRate: Int) {
        processors.forEach { it.reset(newRate) }
    }

    @Synchronized
    fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer?) {
        processors.forEach { it.process(numBands, numFrames, buffer) }
    }
}
