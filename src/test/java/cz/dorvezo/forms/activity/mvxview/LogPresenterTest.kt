/*
 * Checks the log screen's presenter against two providers, with a real Robolectric activity as the
 * lifecycle owner. The SIP provider's logs must come as device info, SIP log and logcat, and
 * clearing must empty the device log. The login-error provider must show the ANDROID_ID and the
 * downloader's log, and clearing must leave that list unchanged.
 */
package cz.dorvezo.forms.activity.mvxview

import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import cz.dorvezo.ali.Log
import cz.dorvezo.cloudsoftphone.InitialDownloader
import cz.dorvezo.cloudsoftphone.LoginErrorLogProvider
import cz.dorvezo.forms.SipLogProvider
import cz.dorvezo.gui.softphone.waitUntil
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.stubs.ChimeAccountServer
import cz.dorvezo.util.LogData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogPresenterTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /** Loads the logs as a log screen does and waits for them. */
    private fun LogPresenter.load(): List<LogData> {
        val before = logs.value
        loadLogs()
        // Compares by identity, not equality: a reload after clearing may give an equal list,
        // which still counts as a new value.
        waitUntil { logs.value !== before }
        return logs.value!!
    }

    @Test
    fun sipLogsComeInOrderAndClearingEmptiesTheDeviceLog() {
        // Goes to the device log as "W/LogPresenterTest: registration failed", which the SIP log
        // entry must then contain.
        Log(LogPresenterTest::class.java).warning("registration failed")
        val presenter = LogPresenter(activity, SipLogProvider())

        val logs = presenter.load()
        assertEquals(listOf("Device info", "SIP log", "Logcat"), logs.map { it.name })
        assertTrue(logs[0].content.contains("Device id: " + Instance.System.getUniqueId()))
        assertTrue(logs[0].content.contains(activity.packageName))
        assertTrue(logs[1].content.contains("W/LogPresenterTest: registration failed"))
        // The test expects that logcat can't start here, so the entry carries the error text
        // instead.
        assertTrue(logs[2].content.startsWith("logcat could not run"))

        presenter.clearLogs()
        assertFalse(presenter.load()[1].content.contains("registration failed"))
    }

    @Test
    fun loginErrorLogsShowTheAndroidIdAndTheDownloadersLog() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val server = ChimeAccountServer()
        val downloader = InitialDownloader()
        assertTrue(downloader.download(server.url + "/account")!!.contains("account-1"))
        // A 404 gives null but still logs its status.
        assertEquals(null, downloader.download(server.url + "/missing"))
        server.stop()
        // With the server stopped the connection fails, and the log gets an Error line instead of
        // a status.
        assertEquals(null, downloader.download(server.url + "/account"))
        val presenter = LogPresenter(activity, LoginErrorLogProvider(activity, downloader))

        val logs = presenter.load()
        assertTrue(logs[0].content.contains("Device id: a1b2c3"))
        assertEquals(
            listOf("GET ${server.url}/account", "HTTP 200", "GET ${server.url}/missing", "HTTP 404",
                "GET ${server.url}/account"),
            logs[1].content.lines().take(5)
        )
        // The sixth line is the exception's toString, which starts with its class name.
        assertTrue(logs[1].content.lines()[5].startsWith("Error: java.net.ConnectException"))

        presenter.clearLogs()
        assertEquals(logs, presenter.load())
    }

    @Test
    fun aMissingAndroidIdGivesAnEmptyOne() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, null)
        val presenter = LogPresenter(activity, LoginErrorLogProvider(activity, InitialDownloader()))
        // With no ANDROID_ID the line ends right after its label.
        assertTrue(presenter.load()[0].content.contains("Device id: \n"))
    }
}
