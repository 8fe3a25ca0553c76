/*
 * Tests CallRingtonePlayer's ringer-mode branches, same-tone refresh and auto-stop using
 * Robolectric fakes. The media info provider gives 60-second tones, the create listener records
 * every MediaPlayer, AudioManager supplies the ringer mode and the main looper is advanced in
 * seconds to reach the 50 s auto-stop. CallRingtonePlayer is called statically, so leave stops it
 * after every test to keep one test's call from carrying into the next.
 */
package com.seldazo.ringtone

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.os.VibratorManager
import android.provider.Settings
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/** CallRingtonePlayer's ringer-mode branches, same-tone refresh and auto-stop. */
@RunWith(RobolectricTestRunner::class)
class CallRingtonePlayerTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Every player created, in order. Empty means no tone was even attempted.
     */
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun device() {
        // Tones outlast the 50 s ring, so looping schedules nothing while the clock runs.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Registered before each test so that test's players are collected.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    @After
    fun leave() = CallRingtonePlayer.stop()

    private fun ringer(mode: Int) {
        // Sets the system ringer mode the tests expect the player to follow.
        app.getSystemService(AudioManager::class.java)!!.ringerMode = mode
    }

    /**
     * Runs main-looper tasks that fall due within the given seconds, which is how the auto-stop
     * fires.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Whether the default vibrator is currently vibrating, as the shadow reports it.
     */
    private val vibrating get() =
        shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).isVibrating

    @Test
    fun vibrateRingerOnlyVibrates() {
        ringer(AudioManager.RINGER_MODE_VIBRATE)
        CallRingtonePlayer.play(app, "call_ringtone", true, 101)
        // Vibrate mode creates no player at all.
        assertTrue(players.isEmpty())
        assertTrue(vibrating)
        assertTrue(CallRingtonePlayer.isRinging(101))
        // stop also ends the vibration.
        CallRingtonePlayer.stop()
        assertFalse(vibrating)
    }

    @Test
    fun silentRingerPlaysNothingButTracksTheCallUntilAutoStop() {
        ringer(AudioManager.RINGER_MODE_SILENT)
        // Silent mode gives no sound and no vibration, yet the call still counts as ringing.
        CallRingtonePlayer.play(app, "call_ringtone", true, 102)
        assertTrue(players.isEmpty())
        assertFalse(vibrating)
        assertTrue(CallRingtonePlayer.isRinging(102))
        // 50 seconds in, the auto-stop clears the call.
        idle(50)
        assertFalse(CallRingtonePlayer.isRinging(102))
    }

    @Test
    fun silentRequestLeavesOutTheToneAndVibrationIsOffWithoutTheSetting() {
        // VIBRATE_WHEN_RINGING is left unset in this test, so a silent request gives no vibration
        // either.
        CallRingtonePlayer.play(app, "call_ringtone", true, 103, silent = true)
        assertTrue(players.isEmpty())
        assertFalse(vibrating)
        assertTrue(CallRingtonePlayer.isRinging(103))
    }

    @Test
    fun vibrationWhenRingingOutlastsAToneThatFails() {
        Settings.System.putInt(app.contentResolver, Settings.System.VIBRATE_WHEN_RINGING, 1)
        // No media info: the player's setDataSource throws.
        ShadowMediaPlayer.setMediaInfoProvider { null }
        CallRingtonePlayer.play(app, "call_ringtone", true, 107)
        assertTrue(vibrating)
        assertTrue(CallRingtonePlayer.isRinging(107))
        // The auto-stop ends the vibration even though no tone ever played.
        idle(50)
        assertFalse(vibrating)
    }

    @Test
    fun sameToneOnlyRefreshesTheCallAndKeepsTheFirstDeadline() {
        // The deadline is set here at t = 0.
        CallRingtonePlayer.play(app, "call_ringtone", true, 104)
        idle(30)
        // 30 s later the same tone for another call reuses the playing tone and only switches the
        // tracked call to 105.
        CallRingtonePlayer.play(app, "call_ringtone", true, 105)
        // An unknown tone name creates no player and leaves call 105 ringing.
        CallRingtonePlayer.play(app, "no_such_tone", true, 106)
        assertEquals(1, players.size)
        assertTrue(CallRingtonePlayer.isRinging(105))
        // 30 + 20 = 50 s after the first play the player is released and 105 stops, so the refresh
        // did not push the deadline to 80 s.
        idle(20)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertFalse(CallRingtonePlayer.isRinging(105))
    }
}
