/*
 * Drives GlitchTelecom through Robolectric's shadow TelecomManager. reportIncoming records an
 * incoming call request on the shadow, and allowIncomingCall or denyIncomingCall then resolves
 * that request, with allow returning the Connection the service built. GlitchTelecom is reached
 * without an instance, so its current call and its listener outlive a single test. Every test
 * therefore ends the call and releases the listener. The tests idle the main looper before reading
 * heard, so the events posted there have been delivered to the listener as strings.
 */
package com.seldazo.ringtone

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** GlitchTelecom's request serial and GlitchConnection's events, with Telecom as the device's. */
@RunWith(RobolectricTestRunner::class)
class GlitchTelecomTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val telecom get() = shadowOf(app.getSystemService(TelecomManager::class.java))
    private val heard = ArrayList<String>()
    private val listener: (String) -> Unit = { heard.add(it) }

    @After
    fun leave() {
        GlitchTelecom.setEnded()
        GlitchTelecom.releaseListener(listener)
    }

    @Test
    fun onlyTheLatestRequestIsAdopted() {
        GlitchTelecom.reportIncoming(app, "Ann")
        GlitchTelecom.reportIncoming(app, "Cy")
        val (ann, cy) = telecom.allIncomingCalls
        // Cy's report replaced Ann's request, so allowing Ann's call gives a connection that is
        // already disconnected as CANCELED instead of a live call.
        val stale = telecom.allowIncomingCall(ann)!!
        assertEquals(Connection.STATE_DISCONNECTED, stale.state)
        assertEquals(DisconnectCause.CANCELED, stale.disconnectCause.code)
        assertEquals("Cy", telecom.allowIncomingCall(cy)!!.callerDisplayName)
    }

    @Test
    fun aFailedCreationDisarmsItsRequest() {
        GlitchTelecom.claimListener(listener)
        GlitchTelecom.reportIncoming(app, "Ann")
        telecom.denyIncomingCall(telecom.lastIncomingCall)
        // Calling the service by hand after the denial acts as a late creation for the request the
        // denial disarmed, so it must not give a GlitchConnection.
        val late = GlitchConnectionService().onCreateIncomingConnection(null, ConnectionRequest(null, null, Bundle()))
        assertFalse(late is GlitchConnection)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("rejectedBySystem"), heard)
    }

    @Test
    fun rejectDisconnectAndAbortEndTheCallAndReachDart() {
        GlitchTelecom.claimListener(listener)
        val ends = listOf<Pair<(Connection) -> Unit, Int>>(
            { c: Connection -> c.onReject() } to DisconnectCause.REJECTED,
            { c: Connection -> c.onDisconnect() } to DisconnectCause.LOCAL,
            { c: Connection -> c.onAbort() } to DisconnectCause.CANCELED,
        )
        for ((end, cause) in ends) {
            GlitchTelecom.reportIncoming(app, "Ann")
            val connection = telecom.allowIncomingCall(telecom.lastIncomingCall)!!
            end(connection)
            assertEquals(cause, connection.disconnectCause.code)
            // After each way of ending the call, setSpeaker returns false.
            assertFalse(GlitchTelecom.setSpeaker(true))
        }
        shadowOf(Looper.getMainLooper()).idle()
        // onAbort ends with CANCELED but reaches the listener as disconnect, the same event that
        // onDisconnect sends.
        assertEquals(listOf("reject", "disconnect", "disconnect"), heard)
    }
}
