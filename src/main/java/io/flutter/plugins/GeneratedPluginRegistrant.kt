/*
 * Adds the WebRTC, noise-filter and ringtone plugins to the engine it is given, creating a fresh
 * instance of each on every call.
 */
package io.flutter.plugins

import com.cloudwebrtc.webrtc.FlutterWebRTCPlugin
import com.seldazo.noisefilter.GlitchNoiseFilterPlugin
import com.seldazo.ringtone.GlitchRingtonePlugin
import io.flutter.embedding.engine.FlutterEngine

/**
 * Registers the app's plugins with the engine; FlutterActivity finds this class by name.
 */
object GeneratedPluginRegistrant {
    /**
     * Compiles registerWith as a static method, so lookup by class name can call it without the
     * object instance.
     */
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(FlutterWebRTCPlugin())
        flutterEngine.plugins.add(GlitchNoiseFilterPlugin())
        flutterEngine.plugins.add(GlitchRingtonePlugin())
    }
}
