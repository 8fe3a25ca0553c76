/*
 * Hosts the Flutter UI and opens the "glitch/app_control" channel, through which Dart can let the
 * activity show over the lock screen and wake the screen, undo that, or move the task to the
 * background. Before creation, a launch from the recents list is reduced to a plain main launch
 * without the shared content.
 */
package com.seldazo.app

import android.content.Intent
import android.os.Build
import android.os.Bundle
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private val channelName = "glitch/app_control"

    override fun onCreate(savedInstanceState: Bundle?) {
        val launchIntent = intent
        // Launched from history: reset the intent to a plain launch without shared content.
        if (launchIntent != null && (launchIntent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            launchIntent.action = Intent.ACTION_MAIN
            launchIntent.data = null
            launchIntent.removeExtra(Intent.EXTRA_STREAM)
            launchIntent.removeExtra(Intent.EXTRA_TEXT)
            launchIntent.removeExtra(Intent.EXTRA_SUBJECT)
        }
        // The intent is cleaned before super.onCreate, so anything that reads it during creation
        // already sees the plain launch.
        super.onCreate(savedInstanceState)
    }

    /**
     * Returning false keeps link data in the launch intent from being handed to Flutter as its
     * initial route.
     */
    override fun shouldHandleDeeplinking(): Boolean = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // The two lock-screen calls answer null, moveToBackground answers whether the task
        // actually moved, and any other method name is reported as not implemented.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, channelName)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "showOverLockScreen" -> {
                        setShowOverLockScreen(true)
                        result.success(null)
                    }
                    "hideOverLockScreen" -> {
                        setShowOverLockScreen(false)
                        result.success(null)
                    }
                    "moveToBackground" -> result.success(moveTaskToBack(true))
                    else -> result.notImplemented()
                }
            }
    }

    private fun setShowOverLockScreen(show: Boolean) {
        // From API 27 the activity methods replace the deprecated window flags; older versions add
        // or clear both flags together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(show)
            setTurnScreenOn(show)
        } else {
            @Suppress("DEPRECATION")
            if (show) {
                window.addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            } else {
                window.clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
        }
    }

}
