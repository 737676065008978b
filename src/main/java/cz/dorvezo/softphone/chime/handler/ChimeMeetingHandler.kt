/*
 * One shared handler turns account reads and updates into HTTP calls and parses the reply into a
 * ChimeAccount wrapped in a Result. Both public methods go through request, which runs on
 * Dispatchers.IO and reads the server URL from the preferences on every call. It maps any non-200
 * status or exception to a failed Result with a logged warning, so callers never see an exception
 * from it.
 */
package cz.dorvezo.softphone.chime.handler

import cz.dorvezo.ali.Log
import cz.dorvezo.libsoftphone.Instance
import cz.dorvezo.libsoftphone.Preferences
import cz.dorvezo.softphone.chime.data.ChimeAccount
import cz.dorvezo.softphone.chime.data.FieldChange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Client of the Chime account server at the chimeServerUrl setting: GET /account returns the
 * account, POST /account/{id} with the account's version applies field changes and returns the
 * updated account.
 */
class ChimeMeetingHandler private constructor() {

    companion object {
        private val LOG = Log(ChimeMeetingHandler::class.java)
        private val INSTANCE = ChimeMeetingHandler()

        fun getInstance() = INSTANCE
    }

    class Info(val success: Boolean)

    /** [data] is null when the request failed: read it only when info.success is true. */
    class Result<T>(val info: Info, data: T?) {
        @Suppress("UNCHECKED_CAST")
        val data: T = data as T
    }

    suspend fun getAccountSuspend(): Result<ChimeAccount> = request("GET", "/account", null)

    suspend fun updateAccountSuspend(
        accountId: String,
        changes: Array<FieldChange>,
        version: Int
    ): Result<ChimeAccount> {
        val fields = JSONArray()
        // Each change becomes an object with key and value, and the value is sent as a JSON
        // string. One displayName change to "Alice" at version 1 gives
        // {"version":1,"changes":[{"key":"displayName","value":"Alice"}]}.
        changes.forEach { fields.put(JSONObject().put("key", it.key).put("value", it.value.value)) }
        val body = JSONObject().put("version", version).put("changes", fields)
        return request("POST", "/account/$accountId", body.toString())
    }

    private suspend fun request(method: String, path: String, body: String?): Result<ChimeAccount> =
        withContext(Dispatchers.IO) {
            // Read inside the request, so a changed setting applies from the next call on.
            val serverUrl = (Instance.preferences as Preferences).chimeServerUrl.get()
            try {
                val connection = URL(serverUrl + path).openConnection() as HttpURLConnection
                try {
                    connection.requestMethod = method
                    if (body != null) {
                        // doOutput must be set before the output stream is opened, and the body is
                        // written before the status is read.
                        connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "application/json")
                        connection.outputStream.use { it.write(body.toByteArray()) }
                    }
                    val status = connection.responseCode
                    if (status != HttpURLConnection.HTTP_OK) {
                        LOG.warning("$method $path: HTTP $status")
                        return@withContext Result(Info(false), null)
                    }
                    val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                    // A JSON null and an absent displayName both give null, since isNull covers
                    // both. A missing id or version throws and ends as a failed Result.
                    val account = ChimeAccount(
                        json.getString("id"),
                        json.getInt("version"),
                        if (json.isNull("displayName")) null else json.getString("displayName")
                    )
                    Result(Info(true), account)
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                LOG.warning("$method $path failed: $e")
                Result(Info(false), null)
            }
        }
}
