/*
 * Holds the one Application passed to init in a static field and hands it out, with its system
 * services, permission checks and toasts, to code that has no Context. Every getter reads that
 * field, so any call before init throws UninitializedPropertyAccessException.
 */
package cz.dorvezo.ali

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import android.widget.Toast

/**
 * Access to the application and its system services from code that has no Context of its own.
 * The app's start calls [init] before anything else uses it.
 */
object AndroidUtil {

    private lateinit var application: Application

    @JvmStatic
    fun init(application: Application) {
        // A later call replaces the stored Application.
        this.application = application
    }

    @JvmStatic
    fun getContext(): Context = application

    @JvmStatic
    fun getApplicationContext(): Context = application.applicationContext

    @JvmStatic
    fun getApplication(): Application = application

    @JvmStatic
    fun getSystemService(name: String): Any? = application.getSystemService(name)

    /**
     * A missing service gives null rather than a failed cast, because the cast is to a nullable
     * type.
     */
    @JvmStatic
    fun getTelecomManager(): TelecomManager? = getSystemService(Context.TELECOM_SERVICE) as TelecomManager?

    @JvmStatic
    fun getTelephonyManager(): TelephonyManager? = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

    @JvmStatic
    fun checkPermission(permission: String): Boolean =
        application.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun toast(long: Boolean, text: String) {
        Toast.makeText(application, text, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }
}
