/*
 * Sends each message to logcat under the class's simple name and also, as a line like "W/Tag:
 * message", to the device log that the SIP log entry reads.
 */
package cz.dorvezo.ali

import cz.dorvezo.util.appendDeviceLog

/** Writes to android.util.Log under the class's simple name, and to the device log. */
class Log(clazz: Class<*>) {

    private val tag = clazz.simpleName

    fun debug(message: String) = write(android.util.Log.DEBUG, "D", message)

    fun warning(message: String) = write(android.util.Log.WARN, "W", message)

    fun error(message: String) = write(android.util.Log.ERROR, "E", message)

    private fun write(priority: Int, level: String, message: String) {
        android.util.Log.println(priority, tag, message)
        appendDeviceLog("$level/$tag: $message")
    }
}
