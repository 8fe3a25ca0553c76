// Stand-in for DeepFilterNet's com.rikorose.deepfilternet.NativeDeepFilterNet, a neural noise
// suppression model that can't be had here: it reports its model loaded at once with a frame of
// 480 16-bit samples (960 bytes) and leaves frames as they are. No model runs.
package com.rikorose.deepfilternet

import android.content.Context

class NativeDeepFilterNet(context: Context, attenuationDb: Float) {
    val frameLength: Long = 960

    fun onModelLoaded(callback: () -> Unit) = callback()

    fun processFrame(frame: java.nio.ByteBuffer) = Unit

    fun release() = Unit
}
