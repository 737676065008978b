/*
 * Gives presenters a network registration tied to their lifecycle. Any subclass that also
 * implements Listeners.OnNetworkChangeDetected is added to Listeners when its owner is created and
 * removed when the owner is destroyed.
 */
package cz.dorvezo.common.viewmvx

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import cz.dorvezo.libsoftphone.support.Listeners

/**
 * A presenter bound to [lifecycleOwner]. One that watches the network is registered with
 * [Listeners] from its owner's creation until its destruction.
 */
abstract class BaseObservablePresenterMvx<L>(lifecycleOwner: LifecycleOwner) {

    init {
        val presenter = this
        if (presenter is Listeners.OnNetworkChangeDetected) {
            // An owner already past creation gets ON_CREATE replayed on addObserver, so presenters
            // built after setup still register.
            lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_CREATE -> Listeners.register(presenter)
                    Lifecycle.Event.ON_DESTROY -> Listeners.unregister(presenter)
                    else -> Unit
                }
            })
        }
    }
}
