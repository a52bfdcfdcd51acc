// Stands in for the app's API server: a small HTTP server on loopback that does the work of the
// calls the app makes, with its servers read from stubs/api/servers.json.
package com.lorvevel.francevpn.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ApiStandIn {
    class Feedback(val message: String, val email: String, val infos: JSONObject)

    /** device id -> password of the registered devices */
    val devices = ConcurrentHashMap<String, String>()
    /** device id -> voted country */
    val votes = ConcurrentHashMap<String, String>()
    /** device id -> push token */
    val tokens = ConcurrentHashMap<String, String>()
    val feedback = CopyOnWriteArrayList<Feedback>()

    private val servers = JSONArray(File("stubs/api/servers.json").readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:" + server.address.port

    fun start(): ApiStandIn {
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val call = exchange.requestURI.path.trim('/')
        val params = JSONObject(exchange.requestBody.bufferedReader().readText())
        val deviceId = params.optString("deviceid")
        var status = 200
        var result: Any = JSONObject.NULL
        if (call == "user/create") {
            devices[deviceId] = params.getString("password")
        } else if (devices[deviceId] != params.optString("password")) {
            status = 410
        } else when (call) {
            "openvpn/list" -> result = servers
            "openvpn/getserver" -> {
                val all = (0 until servers.length()).map { servers.getJSONObject(it) }
                val matching = if (params.has("country")) all.filter { it.getString("country") == params.getString("country") } else all
                if (matching.isEmpty()) status = 404 else result = matching.random()
            }
            "user/votelocation" -> votes[deviceId] = params.getString("country")
            "androidpush/register" -> tokens[deviceId] = params.getString("token")
            "user/feedback" -> feedback.add(Feedback(params.getString("message"), params.getString("email"), params.getJSONObject("infos")))
            else -> status = 404
        }
        val body = JSONObject().put("status", status).put("result", result).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        // 410 is the HTTP status the app acts on; other errors travel in the body's status.
        exchange.sendResponseHeaders(if (status == 410) 410 else 200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
