/*
 * Base for views that keep their inflated root and a set of listeners; getString needs rootView to
 * be set first.
 */
package cz.dorvezo.common.viewmvx

import android.view.View

/** A view that its subclass inflates into [rootView] and that reports to registered listeners. */
abstract class BaseObservableViewMvx<L> {

    lateinit var rootView: View

    protected val listeners = mutableSetOf<L>()

    fun registerListener(listener: L) {
        listeners.add(listener)
    }

    protected fun getString(resId: Int): String? = rootView.context.getString(resId)
}
