/*
 * Stand-in for the Chime account server: an HTTP server on 127.0.0.1 that keeps one account.
 * GET /account returns it; POST /account/{id} with {"version": n, "changes": [{"key", "value"}]}
 * applies the changes when n is the account's version and bumps the version, and answers 409 to
 * a stale version. Run it on its own with main (port 8080 unless given).
 */
package cz.dorvezo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress

class ChimeAccountServer(port: Int = 0, displayName: String? = null) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val account = JSONObject().put("id", "account-1").put("version", 1).put("displayName", displayName)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/account") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "GET" && path == "/account" -> answer(exchange, 200, account)
            exchange.requestMethod == "POST" && path == "/account/" + account.getString("id") -> {
                val request = JSONObject(exchange.requestBody.bufferedReader().readText())
                if (request.getInt("version") != account.getInt("version")) {
                    answer(exchange, 409, JSONObject().put("error", "stale version"))
                    return
                }
                val changes = request.getJSONArray("changes")
                for (i in 0 until changes.length()) {
                    val change = changes.getJSONObject(i)
                    account.put(change.getString("key"), change.get("value"))
                }
                account.put("version", account.getInt("version") + 1)
                answer(exchange, 200, account)
            }
            else -> answer(exchange, 404, JSONObject().put("error", "not found"))
        }
    }

    private fun answer(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val server = ChimeAccountServer(args.firstOrNull()?.toInt() ?: 8080)
    println("Chime account server at ${server.url}")
}
