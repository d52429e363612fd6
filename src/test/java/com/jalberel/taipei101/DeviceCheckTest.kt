/*
 * Drives the device checks the page can call (root, ADB, emulator) by changing Robolectric's
 * packages, settings and Build values between calls, so each check is seen both false and true.
 * restart sends the activity through stop and start again, after which an alert is expected for
 * each true check. The screen capture test reaches into Activity's private fields to replay the
 * system's capture report. exitApp must finish the activity.
 */
package com.jalberel.taipei101

import android.app.Activity
import android.app.IScreenCaptureObserver
import android.content.pm.PackageInfo
import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSettings

class DeviceCheckTest : AppTest() {
    /**
     * Each check answers with its boolean under data.data.
     */
    private fun check(method: String) = call(method).getJSONObject("data").getBoolean("data")

    private fun install(packageName: String) =
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName })

    private fun restart() {
        // Pause and stop first, so restart and resume run onRestart, onStart and onResume again in
        // that order.
        controller.pause().stop()
        controller.restart().resume()
    }

    // The system reports a capture to what the activity registered with registerScreenCaptureCallback.
    private fun captureScreen() {
        // Reflection on hidden platform fields; if a platform level renames them, getDeclaredField
        // throws NoSuchFieldException.
        val handler = Activity::class.java.getDeclaredField("mScreenCaptureCallbackHandler")
            .apply { isAccessible = true }.get(activity)
        (handler.javaClass.getDeclaredField("mObserver").apply { isAccessible = true }.get(handler)
            as IScreenCaptureObserver).onScreenCaptured()
    }

    @Test
    fun rootCheckFollowsRootBeer() {
        assertEquals(false, check("isRoot"))
        // The check is expected to treat this installed package as a sign of root.
        install("eu.chainfire.supersu")
        assertEquals(true, check("isRoot"))
    }

    @Test
    fun adbCheckReadsAdbEnabled() {
        assertEquals(false, check("isDebug"))
        ShadowSettings.setAdbEnabled(true)
        assertEquals(true, check("isDebug"))
    }

    @Test
    fun emulatorCheckReadsBuildValuesAndPackages() {
        assertEquals(false, check("isEmulator"))
        val fingerprint = Build.FINGERPRINT
        // This fingerprint alone must mark an emulator, and restoring it before the package step
        // leaves the package as the only reason for true.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:15/AE3A.240806.005/1:userdebug/test-keys")
        assertEquals(true, check("isEmulator"))
        ShadowBuild.setFingerprint(fingerprint)
        install("com.bluestacks")
        assertEquals(true, check("isEmulator"))
    }

    @Test
    fun startUpAlertsOnlyForTrueChecks() {
        val events = listOf("rootNotify", "developModeNotify", "emulatorNotify").map { listen(it) }
        restart()
        // A 300 ms wait is enough to see that no alert came, without the default 10-second wait
        // per event.
        events.forEach { assertNull(await(it, 300)) }

        install("eu.chainfire.supersu")
        ShadowSettings.setAdbEnabled(true)
        ShadowBuild.setFingerprint("generic/sdk/generic:15")
        restart()
        events.forEach { assertEquals(true, await(it)!!.getJSONObject("data").getBoolean("data")) }
    }

    @Test
    fun screenCaptureAlertsWhileStarted() {
        val event = listen("screenShotNotify")
        captureScreen()
        assertNotNull(await(event))
        controller.pause().stop()
        // A capture after stop is expected to reach the page with no event.
        captureScreen()
        assertNull(await(event, 300))
    }

    @Test
    fun exitFinishesTheActivity() {
        post("exitApp")
        assertTrue(runUntil { activity.isFinishing })
    }
}
