// Stand-in for flutter_webrtc's com.cloudwebrtc.webrtc.FlutterWebRTCPlugin: while attached to an
// engine it holds the audio processing controller. No WebRTC runs here; the example and the tests
// feed captured frames to the controller's adapter as the microphone would.
package com.cloudwebrtc.webrtc

import com.cloudwebrtc.webrtc.audio.AudioProcessingController
import io.flutter.embedding.engine.plugins.FlutterPlugin

class FlutterWebRTCPlugin : FlutterPlugin {
    var audioProcessingController: AudioProcessingController? = null
        private set

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        audioProcessingController = AudioProcessingController()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        audioProcessingController = null
    }
}
