/*
 * Checks how MainActivity treats its launch intent and how it answers the glitch/app_control
 * channel, all through an activity launched by Dart.
 */
package com.seldazo.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val channel = "glitch/app_control"

    @Test
    fun launchFromHistoryIsResetToAPlainLaunch() {
        // A share with a data URI and two extras, flagged as launched from history, which is how
        // Android replays a task's last intent from recents.
        val shared = Intent(Intent.ACTION_SEND, Uri.parse("https://example.org/room/5"))
            .putExtra(Intent.EXTRA_TEXT, "hello")
            .putExtra(Intent.EXTRA_SUBJECT, "hi")
            .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
        val intent = Dart(shared).activity.intent
        // Action, data and both extras are all replaced, so a replayed share is not handled a
        // second time.
        assertEquals(Intent.ACTION_MAIN, intent.action)
        assertNull(intent.data)
        assertFalse(intent.hasExtra(Intent.EXTRA_TEXT))
        assertFalse(intent.hasExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun ordinaryLaunchKeepsItsIntentButNoDeepLinkRoute() {
        // An ordinary deep-link launch keeps its VIEW intent, yet the engine still starts at route
        // "/".
        val dart = Dart(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/room/5")))
        assertEquals(Intent.ACTION_VIEW, dart.activity.intent.action)
        assertEquals("/", dart.engine.initialRoute)
    }

    @Test
    fun showAndHideOverLockScreen() {
        val dart = Dart()
        val shadow = shadowOf(dart.activity)
        // The call succeeds with a null value.
        assertNull(dart.call(channel, "showOverLockScreen").value)
        // The shadow records setShowWhenLocked and setTurnScreenOn, and hideOverLockScreen turns
        // both back off.
        assertTrue(shadow.showWhenLocked)
        assertTrue(shadow.turnScreenOn)
        dart.call(channel, "hideOverLockScreen")
        assertFalse(shadow.showWhenLocked)
        assertFalse(shadow.turnScreenOn)
    }

    @Test
    fun moveToBackgroundAnswersMoveTaskToBack() {
        // The reply value is moveTaskToBack's own boolean result.
        assertEquals(true, Dart().call(channel, "moveToBackground").value)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // An unknown method gets notImplemented, not an error.
        assertTrue(Dart().call(channel, "vanish").notImplemented)
    }
}
