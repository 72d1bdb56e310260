/*
 * Stand-in for the tunnel engine, the outside library that a VPN client hands its config to and
 * that moves the packets. It is not rebuilt here: it checks that the config is one it could run
 * (a JSON object whose route ends at one of its outbounds) and holds it as running until closed.
 * No packets are moved.
 */
package stubs.engine

import org.json.JSONObject

class TunnelEngine(private val config: String) {
    var running = false
        private set

    /** Throws with the reason when the config cannot be run. */
    fun start() {
        val json = JSONObject(config)
        val outbounds = json.getJSONArray("outbounds")
        val tags = (0 until outbounds.length()).map { outbounds.getJSONObject(it).getString("tag") }
        val final = json.getJSONObject("route").getString("final")
        require(final in tags) { "route.final \"$final\" names no outbound" }
        running = true
    }

    fun close() {
        running = false
    }
}
