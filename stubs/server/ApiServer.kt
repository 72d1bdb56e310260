/*
 * Replacement for the app's API server, its notice host and the connectivity check, which can't
 * be had here. It runs on the JDK's built-in HTTP server and works from the data files in its
 * data directory, read anew on every request: accounts.json, nodes.json, update.json with the
 * package under packages/, and notice.json (the notice file; absent means none is served).
 * Tokens are random and kept in memory. Run it alone with `mvn -q test-compile exec:java -Dexec.args=PORT`.
 */
package stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(private val data: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    /** token -> account email */
    private val tokens = ConcurrentHashMap<String, String>()
    /** Access log: "METHOD path" of every request, oldest first. */
    val log = ConcurrentLinkedQueue<String>()
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (error: Exception) {
                send(exchange, 500, JSONObject().put("error", error.toString()))
            } finally {
                exchange.close()
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        log += "$method ${exchange.requestURI.path}"
        when (val path = exchange.requestURI.path) {
            "/api/v1/app/auth/login" -> if (method == "POST") login(exchange) else send(exchange, 405, null)
            "/api/v1/logout" -> authorized(exchange) { token, _ ->
                tokens.remove(token)
                send(exchange, 200, JSONObject())
            }
            "/api/v1/app/account" -> authorized(exchange) { _, account ->
                send(exchange, 200, JSONObject().put("email", account.getString("email")).put("plan_name", account.getString("plan_name"))
                    .put("ends_at", account.getLong("ends_at")).put("active", account.getBoolean("active"))
                    .put("speed_remaining_bytes", account.getLong("speed_remaining_bytes")))
            }
            "/api/v1/app/nodes" -> authorized(exchange) { _, _ ->
                val nodes = JSONArray()
                nodes().forEach { node ->
                    nodes.put(JSONObject().put("code", node.getString("code")).put("name", node.getString("name"))
                        .put("description", node.getString("description")).put("available", node.getBoolean("available"))
                        .put("remaining_bytes", node.optLong("remaining_bytes")))
                }
                send(exchange, 200, JSONObject().put("nodes", nodes))
            }
            "/api/v1/app/config" -> authorized(exchange) { _, account -> config(exchange, account) }
            "/api/client/update" -> {
                val update = JSONObject(File(data, "update.json").readText())
                val bytes = File(data, "packages/" + update.getString("file")).readBytes()
                send(exchange, 200, JSONObject().put("version", update.getString("version")).put("version_code", update.getInt("version_code"))
                    .put("url", "http://${exchange.requestHeaders.getFirst("Host")}/packages/${update.getString("file")}")
                    .put("size", bytes.size).put("sha256", sha256(bytes)).put("notes", update.getString("notes")))
            }
            "/.well-known/service-notices.json" -> file(exchange, File(data, "notice.json"), "application/json")
            "/generate_204" -> send(exchange, 204, null)
            else -> if (path.startsWith("/packages/") && !path.contains("..")) {
                file(exchange, File(data, path.removePrefix("/")), "application/vnd.android.package-archive")
            } else {
                send(exchange, 404, JSONObject().put("error", "not found"))
            }
        }
    }

    private fun login(exchange: HttpExchange) {
        val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val account = accounts().firstOrNull { it.getString("email").equals(body.optString("email"), ignoreCase = true) }
        if (account == null || account.getString("password") != body.optString("password")) {
            send(exchange, 401, JSONObject().put("error", "invalid email or password"))
            return
        }
        val token = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = account.getString("email")
        send(exchange, 200, JSONObject().put("token", token))
    }

    /** Builds the config for the mode, route and line asked for; refused for an inactive account. */
    private fun config(exchange: HttpExchange, account: JSONObject) {
        if (!account.getBoolean("active")) {
            send(exchange, 403, JSONObject().put("error", "subscription inactive"))
            return
        }
        val query = query(exchange)
        val mode = query["mode"] ?: "smart"
        val route = query["route"] ?: "auto"
        val nodes = nodes().filter { it.getBoolean("available") && it.has("server") }
        val node = if (route == "auto") nodes.firstOrNull { it.getString("code") != "speed" } else nodes.firstOrNull { it.getString("code") == route }
        val port = node?.getJSONObject("lines")?.optInt(query["line"] ?: "default")
        if (mode !in setOf("smart", "global") || node == null || port == null || port == 0) {
            send(exchange, 400, JSONObject().put("error", "unknown mode, route or line"))
            return
        }
        if (node.getString("code") == "speed" && account.getLong("speed_remaining_bytes") <= 0L) {
            send(exchange, 403, JSONObject().put("error", "no speed balance"))
            return
        }
        val rules = JSONArray()
        if (mode == "smart") {
            rules.put(JSONObject().put("ip_is_private", true).put("outbound", "direct"))
            rules.put(JSONObject().put("domain_suffix", JSONArray().put(".cn")).put("outbound", "direct"))
        }
        send(exchange, 200, JSONObject()
            .put("inbounds", JSONArray().put(JSONObject().put("type", "tun").put("tag", "tun-in").put("auto_route", true)))
            .put("outbounds", JSONArray()
                .put(JSONObject().put("type", "shadowsocks").put("tag", "proxy").put("server", node.getString("server"))
                    .put("server_port", port).put("method", "2022-blake3-aes-128-gcm").put("password", account.getString("proxy_key")))
                .put(JSONObject().put("type", "direct").put("tag", "direct")))
            .put("route", JSONObject().put("rules", rules).put("final", "proxy")))
    }

    private fun authorized(exchange: HttpExchange, block: (String, JSONObject) -> Unit) {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").orEmpty()
        val account = tokens[token]?.let { email -> accounts().firstOrNull { it.getString("email") == email } }
        if (account == null) send(exchange, 401, JSONObject().put("error", "unknown or revoked token")) else block(token, account)
    }

    private fun accounts() = list(File(data, "accounts.json"))

    private fun nodes() = list(File(data, "nodes.json"))

    private fun list(file: File): List<JSONObject> {
        val array = JSONArray(file.readText())
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun file(exchange: HttpExchange, file: File, type: String) {
        if (!file.isFile) {
            send(exchange, 404, JSONObject().put("error", "not found"))
            return
        }
        val bytes = file.readBytes()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun send(exchange: HttpExchange, code: Int, body: JSONObject?) {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1)
            return
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

/** Serves stubs/server/data on the port given (8080 when none) until stopped. */
fun main(args: Array<String>) {
    val server = ApiServer(File("stubs/server/data"), args.firstOrNull()?.toInt() ?: 8080).start()
    println("API server replacement on ${server.url}")
}
