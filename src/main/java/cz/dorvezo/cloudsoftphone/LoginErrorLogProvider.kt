/*
 * Builds a two-entry log report for a failed login. The first entry is device info tagged with the
 * Android ID, and the second is the initial downloader's log text with an empty first field. Both
 * are built on Dispatchers.Default in that fixed order.
 */
package cz.dorvezo.cloudsoftphone

import android.content.Context
import android.provider.Settings
import cz.dorvezo.forms.activity.mvxview.LogPresenter
import cz.dorvezo.util.LogData
import cz.dorvezo.util.collectDeviceInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoginErrorLogProvider(
    private val context: Context,
    private val initialDownloader: InitialDownloader
) : LogPresenter.LogProvider {

    override suspend fun provideLogs(): List<LogData> {
        return withContext(Dispatchers.Default) {
            mutableListOf(
                getDeviceInfo(),
                getLogs()
            )
        }
    }

    private fun getDeviceInfo(): LogData = context.run {
        // A null Android ID becomes an empty string before it is passed on.
        return collectDeviceInfo(
            Settings.Secure.getString(
                contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: "", this
        )
    }

    private fun getLogs(): LogData = LogData("", initialDownloader.log)

    override fun clearLogs() = Unit

}
