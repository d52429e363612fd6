// Stand-in for com.framgia.android.emulator.EmulatorDetector, which no registry serves: a small
// replacement with only the members GatewayPlugin calls. It decides from the device's Build values
// and whether a listed package is installed.
package com.framgia.android.emulator

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

class EmulatorDetector private constructor(private val context: Context) {
    private val packageNames = mutableListOf<String>()
    private var debug = false

    fun interface OnEmulatorDetectorListener {
        fun onResult(isEmulator: Boolean)
    }

    // The telephony checks are not part of this stand-in; its callers turn them off.
    fun setCheckTelephony(checkTelephony: Boolean) = this

    fun setDebug(debug: Boolean) = apply { this.debug = debug }

    fun addPackageName(packageName: String) = apply { packageNames.add(packageName) }

    fun detect(listener: OnEmulatorDetectorListener) {
        val byBuild = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") || Build.MANUFACTURER.contains("Genymotion") ||
            (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) ||
            Build.PRODUCT in listOf("sdk", "google_sdk", "sdk_x86", "vbox86p") ||
            Build.HARDWARE in listOf("goldfish", "ranchu", "vbox86")
        val byPackage = packageNames.firstOrNull { isInstalled(it) }
        if (debug) Log.d(TAG, "build values: $byBuild, installed package: $byPackage")
        listener.onResult(byBuild || byPackage != null)
    }

    private fun isInstalled(packageName: String) = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    companion object {
        private const val TAG = "EmulatorDetector"

        @JvmStatic
        fun with(context: Context) = EmulatorDetector(context)
    }
}
