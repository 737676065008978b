/*
 * Reports from the device's declared system features whether call integration can be used.
 */
package cz.dorvezo.libsoftphone.internal

import android.content.pm.PackageManager
import cz.dorvezo.ali.AndroidUtil

object OEMUtil {

    /** 1 when the device has no Telecom connection service, so call integration can't work; else 0. */
    @JvmStatic
    fun considerCISupportNow(): Int {
        val packageManager = AndroidUtil.getContext().packageManager
        // Either feature is enough: a device that declares only connection-service support still
        // gives 0.
        val hasTelecom = packageManager.hasSystemFeature(PackageManager.FEATURE_TELECOM) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE)
        return if (hasTelecom) 0 else 1
    }
}
