/*
 * Telecom asks this service for the connection of each incoming or outgoing call. Each request's
 * extras go first to GlitchTelecom.adopt. If adopt declines, a failed connection with cause
 * CANCELED is returned instead. If it accepts, the connection is configured with the caller name
 * and address from the request and then marked ringing or dialing. When Telecom itself fails to
 * create a connection, the pending call is abandoned and the failure is reported.
 */
package com.seldazo.ringtone

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle

/**
 * Creates a Telecom Connection for each incoming or outgoing Glitch call.
 */
class GlitchConnectionService : ConnectionService() {
    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection {
        val connection = GlitchConnection()
        if (!GlitchTelecom.adopt(connection, request?.extras)) {
            // Not a call we are waiting for; hand back a failed connection instead.
            return staleConnection()
        }
        GlitchTelecom.configure(connection, GlitchTelecom.callerNameFrom(request?.extras), request?.address)
        // Reached only after adopt and configure, so the ringing state is set with name and
        // address already applied.
        connection.setRinging()
        return connection
    }

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ): Connection {
        val connection = GlitchConnection()
        if (!GlitchTelecom.adopt(connection, request?.extras)) return staleConnection()
        GlitchTelecom.configure(connection, GlitchTelecom.callerNameFrom(request?.extras), request?.address)
        // Same flow as incoming, except the connection starts dialing.
        connection.setDialing()
        return connection
    }

    /**
     * The GlitchConnection built before adopt refused is not returned.
     */
    private fun staleConnection(): Connection =
        Connection.createFailedConnection(DisconnectCause(DisconnectCause.CANCELED))

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        // Both failure callbacks run the same steps, so "rejectedBySystem" does not say whether
        // the call was incoming or outgoing.
        GlitchTelecom.abandon(request?.extras)
        GlitchTelecom.notify("rejectedBySystem")
    }

    override fun onCreateOutgoingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?,
    ) {
        GlitchTelecom.abandon(request?.extras)
        GlitchTelecom.notify("rejectedBySystem")
    }
}
