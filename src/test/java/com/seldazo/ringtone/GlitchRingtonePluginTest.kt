/*
 * Sends each glitch/ringtone method from the Dart side of a launched app and checks the effects
 * through Robolectric shadows. These cover media players (recorded by the create listener), the
 * vibrator, TelecomManager's accounts and calls, PowerManager, the package manager and started
 * activities. launch installs the media fakes before creating Dart, so players created during
 * startup are recorded. leave stops the ringtone player, ends any telecom call and destroys the
 * activity, because the player and telecom are reached statically and would otherwise carry over
 * between tests.
 */
package com.seldazo.ringtone

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Looper
import android.os.PowerManager
import android.os.VibratorManager
import android.provider.Settings
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import com.seldazo.app.Dart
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
import org.robolectric.shadows.ShadowMediaPlayer.State

/** Each method of channel glitch/ringtone, sent by the Dart side of a launched app. */
@RunWith(RobolectricTestRunner::class)
class GlitchRingtonePluginTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val players = ArrayList<MediaPlayer>()
    /**
     * Created in launch only after the media fakes are in place.
     */
    private lateinit var dart: Dart

    @Before
    fun launch() {
        // Tones last 60 s, so no loop restarts while a test runs.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        dart = Dart()
    }

    @After
    fun leave() {
        // Stops sound and vibration first, then ends any telecom connection, then tears down the
        // activity.
        CallRingtonePlayer.stop()
        GlitchTelecom.setEnded()
        dart.controller.destroy()
    }

    /**
     * Returns only the reply value. Errors and notImplemented both read as null.
     */
    private fun call(method: String, arguments: Any? = null) = dart.call("glitch/ringtone", method, arguments).value

    /**
     * Runs tasks already due on the main looper, such as events posted toward Dart.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun state(player: MediaPlayer) = shadowOf(player).state

    private val vibrating get() =
        shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator).isVibrating

    /**
     * The TelecomManager shadow records registered accounts and pending incoming and outgoing
     * calls.
     */
    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))

    @Test
    fun playIncomingLoopsTheRingtoneWithVibrationUntilStop() {
        // Turns on vibrate-when-ringing so vibration can be checked along with the tone.
        Settings.System.putInt(app.contentResolver, Settings.System.VIBRATE_WHEN_RINGING, 1)
        call("playIncoming", mapOf("callId" to 1, "silent" to false))
        val ring = players.single()
        assertEquals(State.STARTED, state(ring))
        assertTrue(ring.isLooping)
        // The incoming tone plays as a notification ringtone.
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, shadowOf(ring).audioAttributes.usage)
        assertTrue(vibrating)
        // stop releases the player (state END) and stops the vibration.
        call("stop")
        assertEquals(State.END, state(ring))
        assertFalse(vibrating)
    }

    @Test
    fun playOutgoingLoopsTheRingbackUntilStop() {
        call("playOutgoing")
        val ringback = players.single()
        assertTrue(ringback.isLooping)
        // The ringback plays as voice-communication signalling.
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING, shadowOf(ringback).audioAttributes.usage)
        // finishRinging for a call that never rang answers true and leaves the ringback playing.
        assertEquals(true, call("finishRinging", mapOf("callId" to 3)))
        assertEquals(State.STARTED, state(ringback))
        call("stop")
        assertEquals(State.END, state(ringback))
    }

    @Test
    fun finishRingingStopsOnlyTheRingingCall() {
        call("playIncoming", mapOf("callId" to 11))
        // A different call is ringing, so the answer is false and the tone continues.
        assertEquals(false, call("finishRinging", mapOf("callId" to 12)))
        assertEquals(State.STARTED, state(players.single()))
        // The matching id stops the tone and answers true.
        assertEquals(true, call("finishRinging", mapOf("callId" to 11)))
        assertEquals(State.END, state(players.single()))
        // Without a callId, and with nothing ringing, the answer is true.
        assertEquals(true, call("finishRinging"))
    }

    @Test
    fun claimIncomingTellsFirstRingingAndHandled() {
        // An unseen id is "first", the same id while ringing is "ringing", and after stop it is
        // "handled".
        assertEquals("first", call("claimIncoming", mapOf("callId" to 21)))
        call("playIncoming", mapOf("callId" to 21))
        assertEquals("ringing", call("claimIncoming", mapOf("callId" to 21)))
        call("stop")
        assertEquals("handled", call("claimIncoming", mapOf("callId" to 21)))
        // Without a callId the answer is "first" even after call 21 was handled.
        assertEquals("first", call("claimIncoming"))
    }

    @Test
    fun playCuePlaysOnceAndANewCueStopsTheLastOne() {
        call("playCue", mapOf("name" to "call_ringback"))
        val first = players.single()
        assertEquals(State.STARTED, state(first))
        // A cue plays once and does not loop.
        assertFalse(first.isLooping)
        // An unknown cue name creates no player.
        call("playCue", mapOf("name" to "no_such_cue"))
        assertEquals(1, players.size)
        call("playCue", mapOf("name" to "call_ringback"))
        // A new cue releases the previous one before it starts.
        assertEquals(State.END, state(first))
        assertEquals(State.STARTED, state(players.last()))
        // Simulates playback reaching its end, after which the cue's player is released.
        shadowOf(players.last()).invokeCompletionListener()
        assertEquals(State.END, state(players.last()))
    }

    @Test
    fun telecomRegisterAddsTheSelfManagedSipAccount() {
        assertEquals(true, call("telecomRegister"))
        // Exactly one account is registered: self-managed, SIP scheme, and bound to
        // GlitchConnectionService.
        val account = telecom.allPhoneAccounts.single()
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
        assertTrue(account.supportsUriScheme(PhoneAccount.SCHEME_SIP))
        assertEquals(GlitchConnectionService::class.java.name, account.accountHandle.componentName.className)
    }

    @Test
    fun telecomIncomingAndOutgoingAdoptTheRequestedCall() {
        // The argument is the caller's name as a plain string, not a map.
        assertEquals(true, call("telecomIncoming", "Ann"))
        // Lets the shadow complete the pending incoming call, which returns the connection the
        // service created.
        val incoming = telecom.allowIncomingCall(telecom.lastIncomingCall)!!
        assertTrue(incoming is GlitchConnection)
        assertEquals(Connection.STATE_RINGING, incoming.state)
        assertEquals("Ann", incoming.callerDisplayName)
        // The caller's name is put into a SIP-style address ending in @glitch.
        assertEquals("Ann@glitch", incoming.address.schemeSpecificPart)
        // The incoming call is ended before an outgoing one is placed.
        call("telecomEnded")

        assertEquals(true, call("telecomOutgoing", "Bob"))
        val outgoing = telecom.allowOutgoingCall(telecom.lastOutgoingCall)!!
        assertTrue(outgoing is GlitchConnection)
        // An outgoing connection starts in DIALING.
        assertEquals(Connection.STATE_DIALING, outgoing.state)
        assertEquals("Bob", outgoing.callerDisplayName)
        assertEquals("Bob@glitch", outgoing.address.schemeSpecificPart)
    }

    @Suppress("DEPRECATION")
    @Test
    fun telecomEventsReachDartAndDartDrivesTheCall() {
        // Starts listening before telecomListen, so every event sent toward Dart is collected.
        val heard = dart.heard("glitch/ringtone")
        call("telecomListen")
        // With no active connection, the speaker request answers false.
        assertEquals(false, call("telecomSpeaker", true))
        call("telecomIncoming", "Ann")
        val connection = telecom.allowIncomingCall(telecom.lastIncomingCall)!!
        connection.onAnswer()
        connection.onCallAudioStateChanged(CallAudioState(true, CallAudioState.ROUTE_EARPIECE, 0))
        // The same muted audio state arrives twice but is reported only once.
        connection.onCallAudioStateChanged(CallAudioState(true, CallAudioState.ROUTE_EARPIECE, 0))
        // Delivers the posted events before the list is read.
        idle()
        assertEquals(listOf("answer", "muted"), heard.map { it.arguments })
        // Every event comes as method "telecom" with the event name as its argument.
        assertTrue(heard.all { it.method == "telecom" })

        call("telecomActive")
        assertEquals(Connection.STATE_ACTIVE, connection.state)
        // Once the call is active, the speaker request answers true.
        assertEquals(true, call("telecomSpeaker", true))
        call("telecomEnded")
        assertEquals(Connection.STATE_DISCONNECTED, connection.state)
        // After the call has ended, the speaker request answers false again.
        assertEquals(false, call("telecomSpeaker", false))
    }

    @Test
    fun batteryOptimizationFollowsTheDeviceAndOpensItsRequest() {
        // The shadow starts with this package not exempt.
        assertEquals(false, call("isIgnoringBatteryOptimizations"))
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, call("isIgnoringBatteryOptimizations"))
        call("requestIgnoreBatteryOptimizations")
        // The request must carry this package's URI and open in a new task.
        assertOpened(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
    }

    @Test
    fun autostartSettingsOpenTheVendorScreen() {
        val xiaomi = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(xiaomi)
        // Once the first vendor's autostart screen is installed, it is reported and opened.
        assertEquals(true, call("hasAutostartSettings"))
        call("openAutostartSettings")
        assertEquals(xiaomi, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component)
    }

    @Test
    fun fullScreenIntentSettingExistsAndOpens() {
        // Expects true, which needs the test to run at API 34 or later.
        assertEquals(true, call("hasFullScreenSetting"))
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        // Compared with the system's own answer rather than a fixed value.
        assertEquals(notifications.canUseFullScreenIntent(), call("canUseFullScreenIntent"))
        call("openFullScreenIntentSettings")
        assertOpened(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
    }

    @Test
    fun lockScreenPermissionOpensTheVendorEditor() {
        val editor = ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(editor)
        // The filter carries CATEGORY_DEFAULT, without which MATCH_DEFAULT_ONLY would not find the
        // editor.
        shadowOf(app.packageManager).addIntentFilterForActivity(
            editor,
            IntentFilter("miui.intent.action.APP_PERM_EDITOR").apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
        assertEquals(true, call("hasLockScreenPermissionScreen"))
        call("openLockScreenPermissionSettings")
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("miui.intent.action.APP_PERM_EDITOR", opened.action)
        // The editor receives this package's name.
        assertEquals(app.packageName, opened.getStringExtra("extra_pkgname"))
    }

    /**
     * Reads the next started activity and checks its action, this package's URI and the new-task
     * flag.
     */
    private fun assertOpened(action: String) {
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(action, opened.action)
        assertEquals("package:${app.packageName}", opened.dataString)
        // Checks the new-task flag, which starting from the application context requires.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
