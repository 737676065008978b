/*
 * Wraps one EditText, its first and only child, filling the width, so callers read the text and
 * get events through this frame instead of the inner field.
 */
package cz.dorvezo.softphone.chime.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.FrameLayout

/** An edit field that reports each change of its text, and clicks on it, to its listener. */
class ChimeEditText(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    interface Listener {
        fun onChange(editText: ChimeEditText, text: String)

        /**
         * Does nothing by default, so listeners need to implement only onChange.
         */
        fun onTextClicked(editText: ChimeEditText) = Unit
    }

    private val editText = EditText(context)
    /**
     * Holds only one listener: setListener replaces it, and events that come before it is set are
     * dropped.
     */
    private var listener: Listener? = null

    val text: String get() = editText.text.toString()

    init {
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Fires after every change, including a programmatic setText, and passes the whole
            // current text rather than the changed range.
            override fun afterTextChanged(s: Editable?) {
                listener?.onChange(this@ChimeEditText, text)
            }
        })
        editText.setOnClickListener { listener?.onTextClicked(this) }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }
}
