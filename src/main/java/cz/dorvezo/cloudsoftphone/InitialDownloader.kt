/*
 * Fetches URLs over HttpURLConnection and records every attempt as lines in a shared text log that
 * a log screen can show. Each download writes "GET url" and then either "HTTP status" or "Error:
 * exception". Three calls can give a sequence such as GET, HTTP 200, GET, HTTP 404, GET, Error.
 */
package cz.dorvezo.cloudsoftphone

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Downloads the initial data and keeps a log of each request, its HTTP status or its error. */
class InitialDownloader {

    private val logBuilder = StringBuilder()
    /**
     * Reads under the same lock as log(), so it never sees a line half-appended.
     */
    val log: String get() = synchronized(logBuilder) { logBuilder.toString() }

    /** Returns the body of a 200 answer, or null after an error status or a failed connection. */
    fun download(url: String): String? {
        log("GET $url")
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                val status = connection.responseCode
                log("HTTP $status")
                if (status == HttpURLConnection.HTTP_OK) {
                    connection.inputStream.bufferedReader().use { it.readText() }
                } else {
                    null
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            log("Error: $e")
            null
        }
    }

    private fun log(line: String) {
        synchronized(logBuilder) { logBuilder.append(line).append('\n') }
    }
}
