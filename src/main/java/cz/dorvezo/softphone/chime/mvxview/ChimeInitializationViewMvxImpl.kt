/*
 * Drives a dialog that shows account initialization progress, an error with a retry button, or a
 * display-name form. Callers switch states through showLoading, showError and showDisplayNameEdit,
 * each of which first starts a bounds animation. Retry taps and validated names go to every
 * registered listener as onRefresh and onDisplayNameEdit. Text-change callbacks from the name
 * field keep the submit button enabled only while the text is non-empty.
 */
package cz.dorvezo.softphone.chime.mvxview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import cz.dorvezo.ali.AndroidUtil
import cz.dorvezo.common.viewmvx.BaseObservableViewMvx
import cz.dorvezo.gui.softphone.R
import cz.dorvezo.gui.softphone.databinding.ChimeInitDialogBinding
import cz.dorvezo.softphone.chime.widget.ChimeEditText

class ChimeInitializationViewMvxImpl(inflater: LayoutInflater, container: ViewGroup?) :
	BaseObservableViewMvx<ChimeInitializationViewMvx.Listener>(),
	ChimeInitializationViewMvx, ChimeEditText.Listener
{
	private val viewBinding: ChimeInitDialogBinding = ChimeInitDialogBinding.inflate(inflater, container, false)

	init
	{
		rootView = viewBinding.root

		viewBinding.chimeInitializationRetryButton.setOnClickListener {
			listeners.forEach { listener -> listener.onRefresh() }
		}

		viewBinding.chimeInitializationEditButton.setOnClickListener { onDisplayNameEdit() }
		viewBinding.initAccountNameEdit.setListener(this)
		// The submit button starts disabled until onChange reports non-empty text.
		enableEditButton(false)
	}

	override fun showLoading(loading: Boolean)
	{
		runTransition()

		viewBinding.initAccountView.visibility = View.VISIBLE
		viewBinding.editAccountView.visibility = View.GONE

		viewBinding.initAccountImage.setImageResource(R.drawable.ic_settings)
		viewBinding.initAccountMessage.setText(R.string.chime_initialization_account)
		// The spinner and the retry button exclude each other: true shows the spinner and hides
		// retry, false does the reverse.
		viewBinding.initAccountProgress.visibility = if (loading) View.VISIBLE else View.GONE
		viewBinding.chimeInitializationRetryButton.visibility = if (loading) View.GONE else View.VISIBLE
	}

	override fun showError(message: String?)
	{
		runTransition()
		// showLoading(false) resets the image and message, so the error image and text must be set
		// after it.
		showLoading(false)

		viewBinding.initAccountImage.setImageResource(R.drawable.ic_error_image)
		viewBinding.initAccountMessage.setText(R.string.chime_initialization_account_error)
	}

	override fun showDisplayNameEdit()
	{
		runTransition()
		showLoading(false)

		viewBinding.initAccountView.visibility = View.GONE
		viewBinding.editAccountView.visibility = View.VISIBLE
	}

	override fun onChange(editText: ChimeEditText, text: String)
	{
		enableEditButton(text.isNotEmpty())
	}

	override fun onTextClicked(editText: ChimeEditText)
	{
		super.onTextClicked(editText)
	}

	private fun enableEditButton(enable: Boolean)
	{
		viewBinding.chimeInitializationEditButton.alpha = if (enable) 1f else 0.3f
		viewBinding.chimeInitializationEditButton.isEnabled = enable
	}

	private fun onDisplayNameEdit()
	{
		val displayName = viewBinding.initAccountNameEdit.text

		// Only names that pass validation reach the listeners; a rejected name produces just a
		// toast.
		if (validateDisplayName(displayName))
			listeners.forEach { listener -> listener.onDisplayNameEdit(displayName) }
	}

	// Shows a toast with the reason and returns false when the name is empty or contains ';'
	private fun validateDisplayName(displayName: String): Boolean
	{
		try
		{
			// Rules run in order and the first failure wins, so an empty name never reaches the
			// ';' check.
			check(displayName.isNotEmpty()) { getString(R.string.chime_meeting_enter_display_name_msg).orEmpty() }
			check(!displayName.contains(";")) { getString(R.string.chime_meeting_display_name_not_allowed_chars_msg).orEmpty() }
		}
		catch (e: IllegalStateException)
		{
			val message = e.message

			if (message != null)
				AndroidUtil.toast(true, message)

			return false
		}

		return true
	}

	private fun runTransition()
	{
		val transition = ChangeBounds().apply {
			duration = 250L
			addTarget(viewBinding.initAccountDialogContent)
		}

		try
		{
			// Any exception is swallowed, and the visibility changes that follow still apply, just
			// without animation.
			TransitionManager.beginDelayedTransition(viewBinding.root, transition)
		}
		catch (ignored: Exception)
		{
		}
	}
}
