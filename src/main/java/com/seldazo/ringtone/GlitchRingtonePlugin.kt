/*
 * Bridges Flutter and native call handling over the "glitch/ringtone" method channel.
 * onAttachedToEngine must run first, since it sets the lateinit context and channel that every
 * handler and telecomSender use. Each method name maps to one call into CallRingtonePlayer,
 * GlitchTelecom, KnownCalls, CallSystemSettings or VoiceCuePlayer, and answers exactly once with
 * the returned value or null. Unknown names get notImplemented. Telecom events flow back to Dart
 * through telecomSender, which "telecomListen" claims and detaching releases.
 */
package com.seldazo.ringtone

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class GlitchRingtonePlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var appContext: Context

    // Forwards Telecom events to Dart over the channel.
    private val telecomSender: (String) -> Unit = { action ->
        try {
            // Any exception, including an uninitialized channel before attach, is swallowed, so
            // the event is dropped instead of thrown to whoever invoked the sender.
            channel.invokeMethod("telecom", action)
        } catch (_: Exception) {
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "glitch/ringtone")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Releases the same telecomSender instance that "telecomListen" claimed; only the handler
        // is cleared, the channel itself stays.
        GlitchTelecom.releaseListener(telecomSender)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "playIncoming" -> {
                val callId = callIdOf(call)
                // Mark the call as claimed so a later claimIncoming sees it.
                if (callId != null) KnownCalls.claim(callId)
                // silent is true only for an explicit Boolean true; a missing or null argument
                // plays the tone.
                CallRingtonePlayer.play(appContext, "call_ringtone", true, callId, silent = call.argument<Boolean>("silent") == true)
                result.success(null)
            }

            "playOutgoing" -> {
                // Ringback passes ringtone=false and no id, so the player stores no ringing call
                // and isRinging is false for every id.
                CallRingtonePlayer.play(appContext, "call_ringback", false)
                result.success(null)
            }

            "stop" -> {
                // Unscoped: stops whatever is playing regardless of call id.
                CallRingtonePlayer.stop()
                result.success(null)
            }

            "finishRinging" -> {
                // Scoped to its call. A missing id counts as finished.
                val callId = callIdOf(call)
                // Example: with call 5 ringing, an id of 4 returns false and keeps ringing, while
                // 5 stops playback and returns true.
                result.success(callId == null || CallRingtonePlayer.finishRinging(callId))
            }

            "hasAutostartSettings" -> {
                result.success(CallSystemSettings.hasAutostartSettings(appContext))
            }

            "openAutostartSettings" -> {
                CallSystemSettings.openAutostartSettings(appContext)
                result.success(null)
            }

            "isIgnoringBatteryOptimizations" -> {
                result.success(CallSystemSettings.isIgnoringBatteryOptimizations(appContext))
            }

            "requestIgnoreBatteryOptimizations" -> {
                CallSystemSettings.requestIgnoreBatteryOptimizations(appContext)
                result.success(null)
            }

            "canUseFullScreenIntent" -> {
                result.success(CallSystemSettings.canUseFullScreenIntent(appContext))
            }

            "openFullScreenIntentSettings" -> {
                CallSystemSettings.openFullScreenIntentSettings(appContext)
                result.success(null)
            }

            "playCue" -> {
                // A missing name plays nothing but still answers success.
                call.argument<String>("name")?.let { VoiceCuePlayer.play(appContext, it) }
                result.success(null)
            }

            "telecomRegister" -> {
                result.success(GlitchTelecom.register(appContext))
            }

            "telecomOutgoing" -> {
                // The argument is the bare name string, not a map; a missing or non-string value
                // falls back to "Glitch".
                val name = call.arguments as? String
                result.success(GlitchTelecom.reportOutgoing(appContext, name ?: "Glitch"))
            }

            "telecomIncoming" -> {
                val name = call.arguments as? String
                result.success(GlitchTelecom.reportIncoming(appContext, name ?: "Glitch"))
            }

            "telecomActive" -> {
                GlitchTelecom.setActive()
                result.success(null)
            }

            "telecomEnded" -> {
                GlitchTelecom.setEnded()
                result.success(null)
            }

            "telecomSpeaker" -> {
                // A missing or non-Boolean argument is treated as false.
                result.success(GlitchTelecom.setSpeaker(call.arguments as? Boolean ?: false))
            }

            "telecomListen" -> {
                GlitchTelecom.claimListener(telecomSender)
                result.success(null)
            }

            "claimIncoming" -> {
                val callId = callIdOf(call)
                // The answer is always one of "first", "ringing" or "handled".
                val verdict = when {
                    // Without an id the caller is always treated as first.
                    callId == null -> "first"
                    // When KnownCalls.claim returns true the id counts as first; otherwise the
                    // player's ringing state decides.
                    KnownCalls.claim(callId) -> "first"
                    // Already claimed: report whether it is still ringing.
                    CallRingtonePlayer.isRinging(callId) -> "ringing"
                    else -> "handled"
                }
                result.success(verdict)
            }

            "openLockScreenPermissionSettings" -> {
                CallSystemSettings.openLockScreenPermissionSettings(appContext)
                result.success(null)
            }

            "hasLockScreenPermissionScreen" -> {
                result.success(CallSystemSettings.hasLockScreenPermissionScreen(appContext))
            }

            "hasFullScreenSetting" -> {
                result.success(CallSystemSettings.hasFullScreenSetting())
            }

            else -> result.notImplemented()
        }
    }

    // Accepts any numeric wire type (Int or Long).
    private fun callIdOf(call: MethodCall): Long? =
        (call.argument<Any>("callId") as? Number)?.toLong()
}
