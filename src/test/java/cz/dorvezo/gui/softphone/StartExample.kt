/*
 * Starts MainActivity under Robolectric with the Chime server preference pointed at a local
 * ChimeAccountServer, then waits on the main looper for the "chime_initialization" dialog to hide
 * its progress view and prints what the dialog ended on. The preference is set before the activity
 * is built, and the server is stopped only after the dialog's views have been read.
 */
package cz.dorvezo.gui.softphone

import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.Preferences
import cz.dorvezo.stubs.ChimeAccountServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start example, not part of the test run: starts the app's launcher under
 * Robolectric against the stub Chime account server and prints what the dialog shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        // With no port given the server binds any free loopback port, so its url is known only
        // after construction.
        val server = ChimeAccountServer()
        (Instance.preferences as Preferences).chimeServerUrl.set(server.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The cast fails if no fragment has this tag, and requireView throws if the dialog has no
        // view yet.
        val view = (activity.supportFragmentManager.findFragmentByTag("chime_initialization") as DialogFragment).requireView()
        // The result arrives from another thread, so the looper is driven until the progress view
        // is hidden or waitUntil fails the test.
        waitUntil { view.findViewById<View>(R.id.init_account_progress).visibility != View.VISIBLE }

        // A visible edit view is read as the dialog asking for a name; otherwise the message text
        // is printed.
        val editing = view.findViewById<View>(R.id.edit_account_view).visibility == View.VISIBLE
        println("Chime dialog after its fetch from ${server.url}: " +
            if (editing) "asks for a display name" else view.findViewById<TextView>(R.id.init_account_message).text)
        server.stop()
    }
}
