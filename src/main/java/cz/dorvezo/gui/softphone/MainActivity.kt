/*
 * Opens the Chime setup dialog under the tag that tests look it up by.
 */
package cz.dorvezo.gui.softphone

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import cz.dorvezo.softphone.chime.fragment.ChimeInitializationDialog

/** The launcher: shows the Chime account setup. */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the FragmentManager restores the dialog, so only a fresh start shows a
        // new one.
        if (savedInstanceState == null) {
            ChimeInitializationDialog().show(supportFragmentManager, "chime_initialization")
        }
    }
}
