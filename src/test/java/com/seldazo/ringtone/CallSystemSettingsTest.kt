/*
 * Tests CallSystemSettings against Robolectric's package manager, which starts with no vendor
 * screens. Each started intent is read back from the application shadow's queue.
 */
package com.seldazo.ringtone

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallSystemSettingsTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Each read removes the next started intent from the queue, and the result is null when none
     * was started.
     */
    private val started get() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun withoutVendorScreensNothingAutostartsAndLockScreenFallsBackToAppDetails() {
        assertFalse(CallSystemSettings.hasAutostartSettings(app))
        CallSystemSettings.openAutostartSettings(app)
        // With no vendor screen, the autostart opener starts nothing.
        assertNull(started)
        assertFalse(CallSystemSettings.hasLockScreenPermissionScreen(app))
        CallSystemSettings.openLockScreenPermissionSettings(app)
        val details = started
        // The lock-screen opener falls back to the app-details screen for this package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:${app.packageName}", details.dataString)
    }

    @Test
    fun theFirstVendorScreenPresentIsOpened() {
        val huawei = ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
        val vivo = ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")
        // The later vendor is added first, so the result depends on the order of the settings list
        // rather than the order of registration.
        shadowOf(app.packageManager).addActivityIfNotPresent(vivo)
        shadowOf(app.packageManager).addActivityIfNotPresent(huawei)
        CallSystemSettings.openAutostartSettings(app)
        assertEquals(huawei, started.component)
    }

    @Test
    fun aScreenThatFailsToStartIsCaught() {
        // With activity checking on, starting an intent that resolves to nothing throws. The
        // battery request has no activity here, so start has to catch that exception.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        CallSystemSettings.requestIgnoreBatteryOptimizations(app)
        // The failed start leaves nothing in the queue.
        assertNull(started)
    }
}
