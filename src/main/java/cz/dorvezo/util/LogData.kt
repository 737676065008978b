/*
 * Builds the named log entries that a log screen shows and owns the device log file in the app's
 * files directory. Appends, reads and deletion of that file all take deviceLogLock, so a read
 * never sees a half-written line and a delete never races an append.
 */
package cz.dorvezo.util

import android.content.Context
import android.os.Build
import cz.dorvezo.ali.AndroidUtil
import java.io.File
import java.io.IOException

/** One named log, as a log screen shows it. */
data class LogData(val name: String, val content: String)

private val deviceLogLock = Any()

private fun deviceLogFile() = File(AndroidUtil.getContext().filesDir, "device.log")

/** Appends a line to the device log that [collectSipLog] reads. */
fun appendDeviceLog(line: String) = synchronized(deviceLogLock) {
    deviceLogFile().appendText(line + "\n")
}

fun collectDeviceInfo(uuid: String, context: Context): LogData {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    return LogData(
        "Device info",
        "Manufacturer: ${Build.MANUFACTURER}\n" +
            "Model: ${Build.MODEL}\n" +
            "Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})\n" +
            "App: ${context.packageName} ${packageInfo.versionName}\n" +
            "Device id: $uuid\n"
    )
}

fun collectSipLog(): LogData = synchronized(deviceLogLock) {
    val file = deviceLogFile()
    // After clearDeviceLog, or before the first line is written, the file is absent and the entry
    // is empty.
    LogData("SIP log", if (file.exists()) file.readText() else "")
}

/** Dumps logcat; where logcat can't run, the entry says why instead of failing the call. */
fun collectLogCatLog(): LogData = try {
    // -d dumps the buffer and exits, and stderr is merged into the text that is read.
    val process = ProcessBuilder("logcat", "-d").redirectErrorStream(true).start()
    LogData("Logcat", process.inputStream.bufferedReader().use { it.readText() })
} catch (e: IOException) {
    LogData("Logcat", "logcat could not run: ${e.message}")
}

fun clearDeviceLog() {
    synchronized(deviceLogLock) { deviceLogFile().delete() }
}
