/*
 * A process-wide registry that passes network changes to every registered listener on the caller's
 * thread.
 */
package cz.dorvezo.libsoftphone.support

import cz.dorvezo.libsoftphone.network.Network
import java.util.concurrent.CopyOnWriteArraySet

/** Registered listeners of the app's events; the app's start feeds it connectivity changes. */
object Listeners {

    interface OnNetworkChangeDetected {
        fun onNetworkChangeDetected(network: Network)
    }

    /**
     * A CopyOnWriteArraySet ignores duplicate registrations and iterates over a snapshot, so a
     * listener may unregister during notification.
     */
    private val networkChangeListeners = CopyOnWriteArraySet<OnNetworkChangeDetected>()

    fun register(listener: OnNetworkChangeDetected) {
        networkChangeListeners.add(listener)
    }

    fun unregister(listener: OnNetworkChangeDetected) {
        networkChangeListeners.remove(listener)
    }

    fun notifyNetworkChange(network: Network) {
        networkChangeListeners.forEach { it.onNetworkChangeDetected(network) }
    }
}
