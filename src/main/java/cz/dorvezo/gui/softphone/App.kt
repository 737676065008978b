/*
 * Sets up process-wide state at launch, in an order that later steps rely on. AndroidUtil comes
 * first, then the preferences that Instance holds, then a default-network callback, and last the
 * Telecom registration, which reads those preferences. The network callback turns Android's
 * connectivity events into Network values for Listeners.
 */
package cz.dorvezo.gui.softphone

import android.app.Application
import android.content.ComponentName
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.Preferences
import cz.dorvezo.libsoftphone.network.Network
import cz.dorvezo.libsoftphone.support.Listeners
import cz.dorvezo.libsoftphone.telecom.ConnectionService
import cz.dorvezo.libsoftphone.telecom.TelecomUtil

/** The app's start: AndroidUtil, the preferences, connectivity changes and the calling account. */
class App : Application() {

    override fun onCreate() {
        super.onCreate()
        AndroidUtil.init(this)
        Instance.preferences = Preferences(this)

        // Listeners gets every change of the default network on the main thread.
        getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(
            object : ConnectivityManager.NetworkCallback() {
                // The network argument is ignored: any available default network counts as
                // Connected, and losing it counts as None.
                override fun onAvailable(network: android.net.Network) =
                    Listeners.notifyNetworkChange(Network.Connected)

                override fun onLost(network: android.net.Network) =
                    Listeners.notifyNetworkChange(Network.None)
            },
            Handler(Looper.getMainLooper())
        )

        registerCallingAccount()
    }

    /** Registers the app's own account with Telecom when callIntegrationMode asks for integration. */
    fun registerCallingAccount() {
        // Instance.preferences is read back as Preferences, so it must be the object set in
        // onCreate.
        val mode = (Instance.preferences as Preferences).callIntegrationMode.get()
        if (mode == "bestEffort" || mode == "managed") {
            // The last argument is true only for bestEffort; with any other stored value nothing
            // is registered.
            TelecomUtil.registerCallingAccount(
                getString(R.string.app_name),
                packageName,
                Icon.createWithResource(this, R.drawable.ic_settings),
                ComponentName(this, ConnectionService::class.java),
                mode == "bestEffort"
            )
        }
    }
}
