/*
 * Contract for the Chime setup screen: its controller switches between loading, error and
 * name-editing states, and the view reports refreshes and name edits.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.View

interface ChimeInitializationViewMvx {

    interface Listener {
        fun onRefresh()

        fun onDisplayNameEdit(displayName: String)
    }

    val rootView: View

    fun registerListener(listener: Listener)

    fun showLoading(loading: Boolean)

    fun showError(message: String? = null)

    fun showDisplayNameEdit()
}
