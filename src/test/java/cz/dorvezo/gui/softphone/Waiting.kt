/*
 * Drives Robolectric's main looper until a condition holds, so that work which other threads post
 * to it gets run.
 */
package cz.dorvezo.gui.softphone

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, for the work that other threads post to it. */
fun waitUntil(condition: () -> Boolean) {
    // Up to 500 rounds with 10 ms sleeps, about five seconds plus the idling itself.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("condition not met in time")
}
