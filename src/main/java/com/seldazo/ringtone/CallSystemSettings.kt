/*
 * Answers whether the app is held back by battery optimization, full-screen-intent limits, vendor
 * autostart managers or the lock-screen permission, and opens the screen where each can be
 * changed. Each query pairs with an opener that uses the same version check or the same intent
 * lookup, so a screen reported as present is the one that gets opened. The openers share one path:
 * build an Intent, optionally check that it resolves through the PackageManager, then start it in
 * a new task and drop any exception. No state is kept between calls.
 */
package com.seldazo.ringtone

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

/**
 * The system and vendor settings screens a call app needs to ring reliably: battery
 * optimization, full-screen intents, autostart and showing on the lock screen.
 */
object CallSystemSettings {

    /** Known vendor autostart managers, tried in this order. */
    private val AUTOSTART_SCREENS = listOf(
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
    )

    // Battery optimization exists from API 23 (M); below it nothing holds the app back.
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        // A missing or unexpected power service reports false, so callers still offer the
        // exemption request.
        val power = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return power.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Opens the system request to exempt this package. Below API 23 it starts nothing, which
     * matches the query above reporting true there.
     */
    fun requestIgnoreBatteryOptimizations(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        start(context, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(context)))
    }

    // Full-screen intents became a per-app setting in API 34 (U); below it they are always allowed.
    fun canUseFullScreenIntent(context: Context): Boolean {
        if (!hasFullScreenSetting()) return true
        // A missing notification service reports false rather than assuming the permission.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return false
        return manager.canUseFullScreenIntent()
    }

    /**
     * Both full-screen methods read this one API-34 check, so the query and the opener always
     * agree on where the setting exists.
     */
    fun hasFullScreenSetting(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE

    fun openFullScreenIntentSettings(context: Context) {
        if (!hasFullScreenSetting()) return
        start(context, Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri(context)))
    }

    /**
     * True when at least one vendor autostart component resolves. The opener repeats the same
     * lookup, so it starts the screen found here.
     */
    fun hasAutostartSettings(context: Context): Boolean = autostartIntent(context) != null

    fun openAutostartSettings(context: Context) {
        // With no vendor screen installed, nothing is started and no fallback is tried.
        autostartIntent(context)?.let { start(context, it) }
    }

    // The vendor's per-app "other permissions" editor holds "show on lock screen".
    fun hasLockScreenPermissionScreen(context: Context): Boolean =
        resolves(context, lockScreenIntent(context))

    // Without the vendor editor, the app's details screen is the closest place.
    fun openLockScreenPermissionSettings(context: Context) {
        // Built once and used for both the resolve check and the start, so the intent that was
        // checked is the one sent.
        val editor = lockScreenIntent(context)
        start(
            context,
            if (resolves(context, editor)) editor
            else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)),
        )
    }

    /**
     * map builds an intent for every entry, then the first one that resolves wins in list order.
     * If only the second and fourth vendors' screens are installed, the second one is opened.
     */
    private fun autostartIntent(context: Context): Intent? =
        AUTOSTART_SCREENS.map { Intent().setComponent(it) }.firstOrNull { resolves(context, it) }

    /**
     * The extra names this package, so the editor opens on this app's permissions.
     */
    private fun lockScreenIntent(context: Context): Intent =
        Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", context.packageName)

    /**
     * The package: URI tells the settings actions which app to show.
     */
    private fun packageUri(context: Context): Uri = Uri.parse("package:${context.packageName}")

    /**
     * MATCH_DEFAULT_ONLY counts only activities whose filters carry CATEGORY_DEFAULT, which are
     * the ones an implicit startActivity can reach.
     */
    private fun resolves(context: Context, intent: Intent): Boolean =
        context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null

    // Started from the application context, so each screen needs a task of its own.
    private fun start(context: Context, intent: Intent) {
        try {
            // Any exception from startActivity is swallowed, so every opener returns normally
            // whether or not a screen appeared.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
        }
    }
}
