/*
 * Shows a dialog that loads the Chime account as soon as its view is created and shows a loading
 * state while the presenter works. The presenter publishes two streams, a busy flag and the latest
 * account result, and the dialog reacts to each one. A successful result that has a display name
 * is saved and closes the dialog. A successful result without a name asks the user to enter one. A
 * failed result shows an error, and refresh starts the load again.
 */
package cz.dorvezo.softphone.chime.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.mvxview.ChimeInitializationPresenter
import cz.dorvezo.softphone.chime.mvxview.ChimeInitializationViewMvx
import cz.dorvezo.softphone.chime.mvxview.ChimeInitializationViewMvxImpl

class ChimeInitializationDialog : DialogFragment(), ChimeInitializationViewMvx.Listener {

    private lateinit var viewMvx: ChimeInitializationViewMvx
    private lateinit var presenter: ChimeInitializationPresenter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        viewMvx = ChimeInitializationViewMvxImpl(inflater, container)
        // The fragment itself is the lifecycle owner, so the presenter's coroutines run in the
        // fragment's scope rather than the view's, and they are cancelled only when the fragment
        // is destroyed.
        presenter = ChimeInitializationPresenter(this)

        viewMvx.registerListener(this)
        // fetching is observed first, so a view that starts after both changed gets the result last.
        presenter.fetching.observe(viewLifecycleOwner, ::showLoading)
        presenter.account.observe(viewLifecycleOwner, ::onAccountResult)

        // Runs on every view creation; while a request is still running the presenter ignores the
        // call.
        presenter.initAccount()

        return viewMvx.rootView
    }

    override fun onRefresh() {
        presenter.initAccount()
    }

    override fun onDisplayNameEdit(displayName: String) {
        // The updated account comes back through the same account observer, so it takes the
        // save-or-prompt path again.
        presenter.updateDisplayName(displayName)
    }

    private fun onAccountResult(result: ChimeMeetingHandler.Result<ChimeAccount>) {
        if (result.info.success) {

            val account = result.data
            val name = account.displayName
            // A name that is null or empty keeps the dialog open for entry, so an account is saved
            // only when it has a name.
            if (name.isNullOrEmpty()) {
                viewMvx.showDisplayNameEdit()

            } else {
                presenter.saveAccount(account)
                dismiss()
            }

        } else {
            viewMvx.showError()
        }
    }

    private fun showLoading(isLoading: Boolean) {
        viewMvx.showLoading(isLoading)
    }
}
