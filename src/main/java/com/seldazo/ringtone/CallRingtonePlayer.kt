package com.seldazo.ringtone

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings

/**
 * Plays the call ringtone or ringback and the ring vibration, following the
 * phone's ringer mode.
 */
object CallRingtonePlayer {
    private var player: MediaPlayer? = null
    private var currentRes = 0
    private var vibrator: Vibrator? = null

    /** The call currently ringing, so a stale stop for another call can be ignored. */
    private var ringingCallId: Long? = null

    private val handler = Handler(Looper.getMainLooper())

    /** A safety net so a missed stop event can never make us ring forever. */
    private val autoStop = Runnable { stop() }

    /** 0 ms off, 800 ms on, 1000 ms off, repeat. */
    private val VIBRATION_PATTERN = longArrayOf(0, 800, 1000)

    /** How long we will ever ring before stopping on our own. */
    private const val MAX_RING_MILLIS = 50_000L

    /**
     * Synchronized with stop, finishRinging and isRinging, so a ring starting and a stop arriving
     * from different threads can't interleave their field updates.
     */
    @Synchronized
    fun play(context: Context, resName: String, ringtone: Boolean, callId: Long? = null, silent: Boolean = false) {
        val resId = context.resources.getIdentifier(resName, "raw", context.packageName)
        // getIdentifier returns 0 when no raw resource has this name; the call then returns before
        // stop(), so whatever is already ringing keeps going.
        if (resId == 0) return

        // This neither restarts playback nor re-arms the auto-stop, so the first ring's 50 s
        // deadline still holds.
        if (currentRes == resId && player != null) {
            // Already playing the right tone; just refresh who this ring is for.
            ringingCallId = if (ringtone) callId else null
            return
        }

        // stop() clears ringingCallId, so the call id has to be set after it.
        stop()
        ringingCallId = if (ringtone) callId else null

        if (ringtone) {
            // Follow the phone's own profile so a call on silent or vibrate doesn't
            // blast out. Normal plays the tone; Vibrate only buzzes; Silent stays
            // quiet.
            val manager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            when (manager.ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> {
                    // Nothing plays, but the auto-stop still clears ringingCallId after 50 s, so
                    // isRinging does not report this call forever.
                    armAutoStop()
                    return
                }

                AudioManager.RINGER_MODE_VIBRATE -> {
                    startVibration(context)
                    armAutoStop()
                    return
                }
            }

            // Normal ringer. Honor "Vibrate when ringing" alongside the tone.
            if (vibrateWhenRinging(context)) startVibration(context)

            // Silent request: no tone, only the auto-stop.
            if (silent) {
                armAutoStop()
                return
            }
        }

        // Incoming rings use the ringtone usage; the outgoing ringback uses
        // voice-call signalling.
        val usage = if (ringtone) {
            AudioAttributes.USAGE_NOTIFICATION_RINGTONE
        } else {
            AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING
        }

        // player is assigned only after the also block returns, so if prepare or start throws,
        // this is the only reference left to release.
        var created: MediaPlayer? = null
        try {
            val afd = context.resources.openRawResourceFd(resId) ?: return
            player = MediaPlayer().also { mp ->
                created = mp
                afd.use { mp.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                mp.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(usage)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
                mp.isLooping = true
                // Returning true marks the error as handled; stop() then releases the player and
                // clears the call.
                mp.setOnErrorListener { _, _, _ -> stop(); true }
                mp.prepare()
                mp.start()
            }
            // Set only after start succeeds, so the same-tone check in play never matches a player
            // that failed halfway.
            currentRes = resId
            armAutoStop()
        } catch (_: Exception) {
            created?.runCatching { release() }
            // No stop() here: it would cancel the vibration just started. If we were trying to
            // ring, keep tracking the call and vibrating until the auto-stop.
            if (ringtone) {
                ringingCallId = callId
                armAutoStop()
            }
        }
    }

    /** Stop on our own if the stop event never arrives. */
    private fun armAutoStop() {
        // Removing first keeps a single pending deadline; each call pushes it a full 50 s out.
        handler.removeCallbacks(autoStop)
        handler.postDelayed(autoStop, MAX_RING_MILLIS)
    }

    /** True if this specific call is what's currently ringing. */
    @Synchronized
    fun isRinging(callId: Long): Boolean = ringingCallId == callId

    /**
     * Stop only if this call is the one that is ringing; nothing ringing counts
     * as finished. A stale dismiss for one call never silences a newer call's ringtone.
     */
    @Synchronized
    fun finishRinging(callId: Long): Boolean {
        val current = ringingCallId ?: return true
        if (current != callId) return false
        stop()
        return true
    }

    /** True when the system has "Vibrate when ringing" turned on. */
    private fun vibrateWhenRinging(context: Context): Boolean = try {
        // A missing setting reads as 0, which counts as off.
        Settings.System.getInt(context.contentResolver, Settings.System.VIBRATE_WHEN_RINGING, 0) == 1
    } catch (_: Exception) {
        false
    }

    /** Buzz with the pattern until stopVibration cancels it. */
    private fun startVibration(context: Context) {
        try {
            val vib: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                    ?: return
                manager.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    ?: return
            }
            if (!vib.hasVibrator()) return
            // Stored only once a vibrator exists, so stopVibration has something to cancel.
            vibrator = vib

            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole pattern from its start until cancel().
                vib.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, 0), attrs)
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(VIBRATION_PATTERN, 0, attrs)
            }
        } catch (_: Exception) {
            vibrator = null
        }
    }

    private fun stopVibration() {
        val vib = vibrator ?: return
        // Cleared before cancel(), so a second stop is a no-op even if cancel throws.
        vibrator = null
        try {
            vib.cancel()
        } catch (_: Exception) {}
    }

    @Synchronized
    fun stop() {
        stopVibration()
        handler.removeCallbacks(autoStop)
        ringingCallId = null
        val mp = player ?: run {
            currentRes = 0
            return
        }
        // Detached before stop and release, so a second stop finds no player to release twice.
        player = null
        currentRes = 0
        try {
            // isPlaying and stop() can throw in an error state; each step is caught separately so
            // release still runs.
            if (mp.isPlaying) mp.stop()
        } catch (_: Exception) {}
        try {
            mp.release()
        } catch (_: Exception) {}
    }
}
