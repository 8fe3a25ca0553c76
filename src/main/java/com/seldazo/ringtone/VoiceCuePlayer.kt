/*
 * Plays a raw resource, looked up by name, as a one-shot voice cue through MediaPlayer, stopping
 * any earlier cue first. The player field is read and written only under the object's lock, and
 * whichever of the completion or error callbacks fires releases the finished player.
 */
package com.seldazo.ringtone

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

// One-shot voice cues from raw resources, one at a time: a new cue stops the
// previous one.
object VoiceCuePlayer {

    private var player: MediaPlayer? = null

    @Synchronized
    fun play(context: Context, resName: String) {
        val id = context.resources.getIdentifier(resName, "raw", context.packageName)
        // An unknown name returns here, before release, so the cue already playing keeps going.
        if (id == 0) return
        release()
        var mp: MediaPlayer? = null
        try {
            val afd = context.resources.openRawResourceFd(id) ?: return
            val p = MediaPlayer()
            mp = p
            afd.use { p.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            p.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            p.setOnCompletionListener { finished(it) }
            // Returning true marks the error handled, so the completion listener does not also
            // fire and release the player twice.
            p.setOnErrorListener { src, _, _ -> finished(src); true }
            p.prepare()
            p.start()
            player = p
        } catch (_: Exception) {
            // On failure the half-built player is freed and player stays null.
            try { mp?.release() } catch (_: Exception) {}
        }
    }

    @Synchronized
    private fun finished(mp: MediaPlayer) {
        // A late callback from an older player must not clear a newer cue.
        if (player === mp) player = null
        try { mp.release() } catch (_: Exception) {}
    }

    @Synchronized
    private fun release() {
        val old = player ?: return
        player = null
        try { if (old.isPlaying) old.stop() } catch (_: Exception) {}
        try { old.release() } catch (_: Exception) {}
    }
}
