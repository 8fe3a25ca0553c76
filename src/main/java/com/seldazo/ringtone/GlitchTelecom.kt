package com.seldazo.ringtone

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

object GlitchTelecom {

    private const val ACCOUNT_ID = "glitch_calls"
    const val EXTRA_CALLER_NAME = "glitch_caller_name"

    // Every call request is stamped with a serial so the connection Telecom
    // binds can be matched with the exact request that created it. Without
    // this, an unrelated binding could adopt a call nobody asked for.
    private const val EXTRA_ATTEMPT = "glitch_call_attempt"
    private var attemptSeq = 0
    private var pendingAttempt = 0

    @Synchronized
    private fun beginAttempt(): Int {
        // Skips 0 on wrap-around, since 0 means "no request pending"; a serial handed out is never
        // 0.
        attemptSeq++
        if (attemptSeq == 0) attemptSeq = 1
        pendingAttempt = attemptSeq
        return pendingAttempt
    }

    @Synchronized
    private fun cancelAttempt(attempt: Int) {
        // Clears only if this serial is still the armed one, so a newer request stays armed. 0
        // means beginAttempt never ran, so it does nothing.
        if (attempt != 0 && attempt == pendingAttempt) pendingAttempt = 0
    }

    // Disarms the request whose serial these extras carry.
    @Synchronized
    internal fun abandon(extras: Bundle?) {
        cancelAttempt(attemptFrom(extras))
    }

    // True when a live request is waiting and this binding's extras carry its
    // serial. Only then may GlitchConnectionService adopt the binding.
    @Synchronized
    internal fun adopt(connection: GlitchConnection, extras: Bundle?): Boolean {
        if (pendingAttempt == 0) return false
        val attempt = attemptFrom(extras)
        // Extras without a serial read as 0 and are still adopted while a request is pending. The
        // serial stays armed after adoption until forget or takeCurrent.
        if (attempt != 0 && attempt != pendingAttempt) return false
        current = connection
        return true
    }

    @Synchronized
    internal fun forget(connection: GlitchConnection) {
        // Identity check: teardown of a replaced connection must not clear the newer one.
        if (current === connection) {
            current = null
            pendingAttempt = 0
        }
    }

    @Synchronized
    private fun takeCurrent(): GlitchConnection? {
        // Clears both under one lock, so concurrent setEnded calls get the connection at most
        // once.
        pendingAttempt = 0
        val c = current
        current = null
        return c
    }

    @Volatile private var onEvent: ((String) -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    private var current: GlitchConnection? = null

    fun claimListener(listener: (String) -> Unit) { onEvent = listener }
    fun releaseListener(listener: (String) -> Unit) {
        // Clears only if this listener is still the claimed one, so a newer claimer is not
        // dropped.
        if (onEvent === listener) onEvent = null
    }
    /**
     * The listener is read when the post runs on the main thread, not when notify is called.
     */
    internal fun notify(event: String) { mainHandler.post { onEvent?.invoke(event) } }

    private fun handle(context: Context): PhoneAccountHandle =
        PhoneAccountHandle(
            ComponentName(context.packageName, GlitchConnectionService::class.java.name),
            ACCOUNT_ID,
        )

    // Registering is required before any addNewIncomingCall. The account is
    // self-managed and uses the SIP scheme, so no SIM/subscription is needed.
    fun register(context: Context): Boolean {
        // Self-managed accounts need API 26 (O). Below that, and on any exception, this returns
        // false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            val tm = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
                ?: return false
            val account = PhoneAccount.builder(handle(context), "Glitch")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                .build()
            tm.registerPhoneAccount(account)
            true
        } catch (_: Exception) { false }
    }

    /**
     * "Ann" gives sip:Ann@glitch.
     */
    private fun addressOf(name: String): Uri =
        Uri.fromParts(PhoneAccount.SCHEME_SIP, "$name@glitch", null)

    // Add an incoming call; Telecom then calls
    // GlitchConnectionService.onCreateIncomingConnection.
    fun reportIncoming(context: Context, callerName: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        // Set to 0 before the try, so a failure before beginAttempt makes cancelAttempt a no-op.
        var attempt = 0
        return try {
            val tm = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
                ?: return false
            attempt = beginAttempt()
            val extras = Bundle().apply {
                putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, addressOf(callerName))
                putString(EXTRA_CALLER_NAME, callerName)
                putInt(EXTRA_ATTEMPT, attempt)
            }
            tm.addNewIncomingCall(handle(context), extras)
            // True means Telecom took the request, not that a connection has bound yet.
            true
        } catch (_: Exception) {
            // A request that never bound must not keep its serial armed, or
            // an unrelated binding could be adopted later in its place.
            cancelAttempt(attempt)
            false
        }
    }

    // Place an outgoing call; Telecom then calls
    // GlitchConnectionService.onCreateOutgoingConnection.
    fun reportOutgoing(context: Context, calleeName: String): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        var attempt = 0
        return try {
            val tm = context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
                ?: return false
            attempt = beginAttempt()
            val extras = Bundle().apply {
                // Routes placeCall to this self-managed account rather than a SIM account.
                putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(context))
                // Only this inner bundle reaches onCreateOutgoingConnection.
                putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, Bundle().apply {
                    putString(EXTRA_CALLER_NAME, calleeName)
                    putInt(EXTRA_ATTEMPT, attempt)
                })
            }
            tm.placeCall(addressOf(calleeName), extras)
            true
        } catch (_: Exception) {
            cancelAttempt(attempt)
            false
        }
    }

    fun setActive() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        try { currentConnection()?.setActive() } catch (_: Exception) {}
    }

    fun setSpeaker(on: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        // Returns false when no connection is current.
        val c = currentConnection() ?: return false
        return try {
            c.setAudioRoute(
                if (on) CallAudioState.ROUTE_SPEAKER else CallAudioState.ROUTE_WIRED_OR_EARPIECE
            ); true
        } catch (_: Exception) { false }
    }

    // Lock-guarded read of `current`, using the same lock as the writers
    // (adopt / forget / takeCurrent).
    @Synchronized
    private fun currentConnection(): GlitchConnection? = current

    fun setEnded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Detaches before closing, so a repeated call finds nothing to close.
        takeCurrent()?.closeWith(DisconnectCause.LOCAL)
    }

    // Telecom may hand the call back wrapped in the outgoing extras bundle.
    private fun ownExtras(extras: Bundle?): Bundle? {
        val inner = extras?.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS)
        // The inner bundle is used only if it carries our caller name; otherwise the outer extras
        // are read.
        return if (inner != null && inner.containsKey(EXTRA_CALLER_NAME)) inner else extras
    }

    internal fun callerNameFrom(extras: Bundle?): String =
        ownExtras(extras)?.getString(EXTRA_CALLER_NAME) ?: "Glitch"

    /**
     * 0 when the serial is absent, which adopt and cancelAttempt treat as "no serial".
     */
    private fun attemptFrom(extras: Bundle?): Int =
        ownExtras(extras)?.getInt(EXTRA_ATTEMPT, 0) ?: 0

    // Sets the shown address and name, VoIP audio mode and the mute capability.
    internal fun configure(connection: Connection, name: String, address: Uri?) {
        connection.setAddress(address, TelecomManager.PRESENTATION_ALLOWED)
        connection.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED)
        connection.audioModeIsVoip = true
        connection.setConnectionCapabilities(Connection.CAPABILITY_MUTE)
    }
}
