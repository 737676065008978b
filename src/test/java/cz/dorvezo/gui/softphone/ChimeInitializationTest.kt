/*
 * Drives the launcher's Chime setup dialog from start to finish against a ChimeAccountServer whose
 * URL is put into the preferences before launch. Helpers read the dialog's state from view
 * visibility, the message text and the "chime_account" preferences, and they push network changes
 * into the registered ConnectivityManager callbacks. The cases cover naming and saving, closing at
 * once for a named account, input checks, retry after a failed connection, rejection of a stale
 * version, and fetching again only after a failure.
 */
package cz.dorvezo.gui.softphone

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import cz.dorvezo.ali.Json
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.Preferences
import cz.dorvezo.softphone.chime.data.FieldChange
import cz.dorvezo.softphone.chime.fragment.ChimeInitializationDialog
import cz.dorvezo.softphone.chime.handler.ChimeMeetingHandler
import cz.dorvezo.softphone.chime.widget.ChimeEditText
import cz.dorvezo.stubs.ChimeAccountServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChimeInitializationTest {

    private var server: ChimeAccountServer? = null
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun tearDown() {
        // Destroying the activity also ends the lifecycle that presenters use to leave Listeners.
        // server stays null in tests that never start one.
        controller.pause().stop().destroy()
        server?.stop()
    }

    /** Starts the app's launcher against [serverUrl] and returns the dialog's view, if it is still open. */
    private fun start(serverUrl: String): View? {
        (Instance.preferences as Preferences).chimeServerUrl.set(serverUrl)
        // setup runs create, start and resume, so the first fetch starts here with the URL just
        // set.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return dialog()?.requireView()
    }

    /** Starts against a server whose account has no name, and waits for the name editor. */
    private fun startAtTheNameEditor(): View {
        server = ChimeAccountServer()
        val view = start(server!!.url)!!
        waitUntil { view.shown(R.id.edit_account_view) }
        return view
    }

    private fun dialog() = controller.get().supportFragmentManager
        .findFragmentByTag("chime_initialization") as ChimeInitializationDialog?

    private fun savedAccount() = controller.get().getSharedPreferences("chime_account", Context.MODE_PRIVATE)

    /**
     * Borrows a port that was just in use and is now free. A url ending in ":41234" gives 41234,
     * and connections to it fail until a server is started there.
     */
    private fun freePort() = ChimeAccountServer().run { stop(); url.substringAfterLast(':').toInt() }

    private fun account() = runBlocking { ChimeMeetingHandler.getInstance().getAccountSuspend() }.data

    /** Another client renames the account on the server. */
    private fun rename(name: String, version: Int) = runBlocking {
        // A fresh account holds version 1, since one update leaves 2 saved; after this call, a
        // client still holding 1 is stale.
        ChimeMeetingHandler.getInstance().updateAccountSuspend("account-1", arrayOf(FieldChange("displayName", Json(name))), version)
    }

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /**
     * The inner EditText is the ChimeEditText's first child. setText triggers its watcher, so the
     * dialog sees the change as typed input.
     */
    private fun View.enterName(name: String) =
        (findViewById<ChimeEditText>(R.id.init_account_name_edit).getChildAt(0) as EditText).setText(name)

    private fun View.showsError() = shown(R.id.chime_initialization_retry_button) &&
        findViewById<TextView>(R.id.init_account_message).text == context.getString(R.string.chime_initialization_account_error)

    private fun network(available: Boolean) {
        // Calls every registered callback directly on the test thread. The network id is
        // arbitrary, because App's callback ignores the network.
        shadowOf(controller.get().getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach {
            if (available) it.onAvailable(ShadowNetwork.newInstance(1)) else it.onLost(ShadowNetwork.newInstance(1))
        }
    }

    @Test
    fun namesTheAccountAndSavesIt() {
        val view = startAtTheNameEditor()
        val button = view.findViewById<Button>(R.id.chime_initialization_edit_button)
        // Until a name is entered, the button is disabled and dimmed to 0.3 alpha.
        assertFalse(button.isEnabled)
        assertEquals(0.3f, button.alpha)

        view.enterName("Alice")
        assertTrue(button.isEnabled)
        button.performClick()
        waitUntil { dialog() == null }
        assertEquals("Alice", savedAccount().getString("displayName", null))
        // One accepted update leaves the server's version at 2, which is what gets saved.
        assertEquals(2, savedAccount().getInt("version", 0))
    }

    @Test
    fun savesANamedAccountAndCloses() {
        server = ChimeAccountServer(displayName = "Bob")
        start(server!!.url)
        waitUntil { dialog() == null }
        assertEquals("Bob", savedAccount().getString("displayName", null))
    }

    @Test
    fun rejectsAnEmptyNameAndASemicolonWithAToast() {
        val view = startAtTheNameEditor()
        val button = view.findViewById<Button>(R.id.chime_initialization_edit_button)
        // performClick runs the click listener even on a disabled button, so the empty name
        // reaches the check.
        button.performClick()
        assertEquals(view.context.getString(R.string.chime_meeting_enter_display_name_msg), ShadowToast.getTextOfLatestToast())
        view.enterName("Al;ice")
        button.performClick()
        assertEquals(view.context.getString(R.string.chime_meeting_display_name_not_allowed_chars_msg), ShadowToast.getTextOfLatestToast())
        // A request would have replaced the editor with the loading view at once.
        assertTrue(view.shown(R.id.edit_account_view))
    }

    @Test
    fun retriesOnceTheServerIsUp() {
        val port = freePort()
        val view = start("http://127.0.0.1:$port")!!
        waitUntil { view.showsError() }
        val image = view.findViewById<ImageView>(R.id.init_account_image)
        assertEquals(R.drawable.ic_error_image, shadowOf(image.drawable).createdFromResId)

        // Starting a server on the same port lets the retry reach a live server without changing
        // the setting.
        server = ChimeAccountServer(port)
        view.findViewById<Button>(R.id.chime_initialization_retry_button).performClick()
        waitUntil { view.shown(R.id.edit_account_view) }
    }

    @Test
    fun showsTheErrorWhenTheServerRefusesAStaleVersion() {
        val view = startAtTheNameEditor()
        // Moves the server's version past the one the dialog loaded, so the dialog's update with
        // the old version is refused.
        rename("Bob", 1)
        view.enterName("Alice")
        view.findViewById<Button>(R.id.chime_initialization_edit_button).performClick()
        waitUntil { view.showsError() }
        assertNull(savedAccount().getString("displayName", null))
        assertEquals("Bob", account().displayName)
    }

    @Test
    fun fetchesAgainWhenTheNetworkComesBackAfterAFailure() {
        val port = freePort()
        val view = start("http://127.0.0.1:$port")!!
        waitUntil { view.showsError() }
        server = ChimeAccountServer(port)
        // Without a loaded account an update has nothing to send.
        dialog()!!.onDisplayNameEdit("Alice")

        network(available = false)
        assertTrue(view.showsError())
        network(available = true)
        waitUntil { view.shown(R.id.edit_account_view) }
        // After a success a new fetch would find this name and close the dialog.
        rename("Bob", 1)
        network(available = true)
        waitUntil { true }
        // The editor is still shown, so the second network event after a success did not bring a
        // fetch that closed the dialog.
        assertTrue(view.shown(R.id.edit_account_view))
        // Nothing has been saved: neither the early edit of Alice nor the rename to Bob led to a
        // save.
        assertNull(savedAccount().getString("displayName", null))
    }
}
