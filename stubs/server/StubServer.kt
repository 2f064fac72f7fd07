// Stand-in servers: one small HTTP server on loopback that plays both hosts the app talks to, the
// IPTV provider (Xtream-style GET /player_api.php) and the reseller panel (form POSTs to
// /panel/<action>, JSON replies). Its state starts from seed.json beside this file; every answer is
// computed from the request and that state. Links without a url point at this server itself.
package server

import com.evbetia.iptv.data.remote.panel.objects
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlin.random.Random

/**
 * Each request's query string and form body are merged into one decoded map, and route then
 * answers, while holding the server's lock, from the seeded JSON, changing it in memory, so
 * registrations, lines and codes last only until stop. Any exception from route, such as a
 * register call with no email, becomes a 400 with an error object. A panel login issues a random
 * token mapped to the MAC, which later calls may send instead of mac. Provider users flagged moved
 * get a 302 to /v2 on the requesting host.
 */
class StubServer(port: Int, seed: File = File("stubs/server/seed.json")) {
    private class Reply(val code: Int, val body: Any, val location: String? = null)

    private val state = JSONObject(seed.readText())
    private val provider = state.getJSONObject("provider")
    private val panel = state.getJSONObject("panel")

    /** The panel's devices by MAC: email, pin, group, links and lines. */
    val devices: JSONObject = panel.getJSONObject("devices")

    /** The registration code last mailed to each email. */
    val codes = HashMap<String, String>()
    private val tokens = HashMap<String, String>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        http.createContext("/") { ex ->
            val q = (listOf(ex.requestURI.rawQuery ?: "") + ex.requestBody.reader().readText()).flatMap { it.split('&') }
                .filter { '=' in it }.associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val reply = synchronized(this) {
                runCatching { route(ex.requestURI.path, q, "http://" + ex.requestHeaders.getFirst("Host")) }
                    .getOrElse { Reply(400, error(it.toString())) }
            }
            reply.location?.let { ex.responseHeaders.add("Location", it) }
            val bytes = reply.body.toString().toByteArray()
            ex.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun error(code: String) = JSONObject().put("error", code)

    private fun withUrl(links: JSONArray?, host: String) = JSONArray(links?.objects().orEmpty().map {
        JSONObject(it.toString()).apply { if (!has("url")) put("url", host) }
    })

    private fun route(path: String, q: Map<String, String>, host: String): Reply {
        if (path.endsWith("/player_api.php")) {
            val user = provider.getJSONObject("users").optJSONObject(q["username"] ?: "")
            if (user == null || user.getString("password") != q["password"]) return Reply(200, JSONObject().put("user_info", JSONObject().put("auth", 0)))
            if (user.optBoolean("moved") && !path.startsWith("/v2/")) return Reply(302, "", "$host/v2")
            if (user.getString("status") == "Active") when (q["action"]) {
                "get_live_categories" -> return Reply(200, provider.getJSONArray("categories"))
                "get_live_streams" -> return Reply(200, provider.getJSONArray("streams"))
            }
            return Reply(200, JSONObject().put("user_info", JSONObject().put("auth", 1).put("status", user.getString("status"))))
        }
        val mac = q["mac"] ?: tokens[q["token"]]
        val device = mac?.let { devices.optJSONObject(it) }
        val lines = device?.getJSONArray("lines")
        val latest = panel.getString("latest")
        return Reply(200, when (path.removePrefix("/panel/")) {
            "register" -> (device ?: JSONObject().put("group", "default").put("links", JSONArray()).put("lines", JSONArray())
                .also { devices.put(mac!!, it) }).put("email", q.getValue("email")).put("pin", q["pin"]).let { JSONObject().put("ok", true) }
            "register_start" -> if (q["email"].isNullOrBlank()) error("email_required") else {
                val code = "%06d".format(Random.nextInt(1000000))
                codes[q.getValue("email")] = code
                println("panel mail to ${q["email"]}: your code is $code")
                JSONObject().put("retry_after", 60)
            }
            "register_verify" -> if (q["code"] != null && codes[q["email"]] == q["code"]) {
                codes.remove(q["email"])
                JSONObject().put("ok", true)
            } else error("invalid_code")
            "login" -> if (device == null) error("unknown_device") else {
                val token = UUID.randomUUID().toString()
                tokens[token] = mac
                JSONObject().put("token", token).put("plans", panel.getJSONArray("plans")).put("lines", lines)
            }
            "line_create" -> if (lines == null || panel.getJSONArray("plans").objects().none { it.getString("id") == q["plan"] }) error("refused") else {
                lines.objects().forEach { it.put("active", false) }
                lines.put(JSONObject().put("username", q["username"]).put("password", q["password"]).put("url", q["url"]).put("active", true))
                JSONObject().put("ok", true)
            }
            "line_remember" -> JSONObject().put("ok", lines != null && lines.objects().any {
                it.getBoolean("active") && it.getString("username") == q["active_username"] && it.getString("password") == q["active_password"]
            }.also { ok ->
                if (ok) lines!!.put(JSONObject().put("username", q["username"]).put("password", q["password"]).put("url", q["url"]).put("active", false))
            })
            "links" -> JSONObject().put("links", withUrl(device?.optJSONArray("links"), host))
            "redeem" -> JSONObject().put("links", withUrl(panel.getJSONObject("backups").optJSONArray(q["key"] ?: ""), host))
            "bootstrap" -> JSONObject().put("latest", latest).put("status", if (q["app_version"] == latest) "current" else "outdated")
            "group" -> JSONObject().put("group", device?.optString("group") ?: "default").put("refresh_sec", device?.optInt("refresh_sec", 3600) ?: 3600)
            else -> return Reply(404, error("unknown_action"))
        })
    }
}
