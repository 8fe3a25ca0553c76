// Stand-in for flutter_webrtc's com.cloudwebrtc.webrtc.audio.AudioProcessingController: holds the
// adapter that post-processes captured audio.
package com.cloudwebrtc.webrtc.audio

class AudioProcessingController {
    val capturePostProcessing = AudioProcessingAdapter()
}
