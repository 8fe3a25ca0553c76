/*
 * Wraps one call as a Telecom Connection and reports each callback to GlitchTelecom as a short
 * action string. Reject, disconnect and abort first close the connection with a matching
 * disconnect cause and then report, while answer and the incoming-UI request only report.
 */
package com.seldazo.ringtone

import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause

/**
 * One Glitch call as a Telecom connection; forwards its callbacks to
 * GlitchTelecom.
 */
class GlitchConnection : Connection() {

    /**
     * Starts false, so a first audio state that is unmuted sends nothing; only a first mute
     * produces "muted".
     */
    private var lastMuted = false

    override fun onShowIncomingCallUi() {
        GlitchTelecom.notify("showIncomingUi")
    }

    override fun onAnswer() {
        GlitchTelecom.notify("answer")
    }

    override fun onReject() {
        closeWith(DisconnectCause.REJECTED)
        GlitchTelecom.notify("reject")
    }

    override fun onDisconnect() {
        closeWith(DisconnectCause.LOCAL)
        GlitchTelecom.notify("disconnect")
    }

    override fun onAbort() {
        closeWith(DisconnectCause.CANCELED)
        GlitchTelecom.notify("disconnect")
    }

    // Audio-state callbacks can repeat; only a change of the mute state is reported.
    @Suppress("DEPRECATION")
    override fun onCallAudioStateChanged(state: CallAudioState) {
        if (state.isMuted == lastMuted) return
        lastMuted = state.isMuted
        GlitchTelecom.notify(if (state.isMuted) "muted" else "unmuted")
    }

    /**
     * Forgets the connection in GlitchTelecom before changing Telecom state, and swallows any
     * exception from setDisconnected or destroy so it cannot escape the calling callback.
     */
    fun closeWith(cause: Int) {
        GlitchTelecom.forget(this)
        try {
            setDisconnected(DisconnectCause(cause))
            destroy()
        } catch (_: Exception) {
        }
    }
}
