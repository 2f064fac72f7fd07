/*
 * Keeps the device's saved provider links and talks to their servers. Links live as a JSON array
 * under the "links" preference and are mirrored in a StateFlow. Every change goes through write,
 * which stores the array first and then publishes the list. The active link is the first one
 * flagged active. Login fetches the Xtream player API without following redirects and turns the
 * reply into a LinkError, which saveLink uses to refuse bad links.
 */
package com.evbetia.iptv.data.repo

import android.content.SharedPreferences
import com.evbetia.iptv.data.remote.panel.PanelApi
import com.evbetia.iptv.data.remote.panel.PanelLink
import com.evbetia.iptv.data.remote.panel.objects
import com.evbetia.iptv.domain.repo.BadCredentialsReason
import com.evbetia.iptv.domain.repo.LineError
import com.evbetia.iptv.domain.repo.LinkError
import com.evbetia.iptv.domain.repo.LinkFailure
import com.evbetia.iptv.domain.repo.LinkOk
import com.evbetia.iptv.domain.repo.LinkRedirect
import com.evbetia.iptv.domain.repo.MalformedReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.random.Random

/** A saved provider link (an Xtream line). */
data class Link(
    val id: String, val name: String, val username: String, val url: String, val epgUrl: String?,
    val userAgent: String?, val password: String, val email: String?, val active: Boolean,
) {
    val server: String get() = runCatching { URL(url).host }.getOrDefault(url)
    val type: String get() = "xtream"
}

data class Credentials(val id: String, val serverUrl: String, val username: String, val password: String, val outputFormat: String)

data class DeviceConfig(val mac: String, val pincode: String?)

class Redirects(private val prefs: SharedPreferences) {
    /**
     * A single key, so each saved target replaces the previous one.
     */
    fun save(target: String) = prefs.edit().putString("redirect", target).apply()
}

/** The player API address of a line on its server. */
internal fun playerApi(url: String, username: String, password: String) =
    "$url/player_api.php?username=${URLEncoder.encode(username, "UTF-8")}&password=${URLEncoder.encode(password, "UTF-8")}"

/** GETs [url] on the IO dispatcher without following redirects: the status and the body, or a redirect's Location. */
internal suspend fun fetch(url: String, userAgent: String?) = withContext(Dispatchers.IO) {
    val c = URL(url).openConnection() as HttpURLConnection
    // Redirects are returned to the caller rather than followed, so login can report them as
    // LinkRedirect.
    c.instanceFollowRedirects = false
    userAgent?.let { c.setRequestProperty("User-Agent", it) }
    // Status 300 to 399 yields the Location header, possibly null; any other status reads the
    // body, and HttpURLConnection throws IOException there for status 400 and above.
    c.responseCode to if (c.responseCode / 100 == 3) c.getHeaderField("Location") else c.inputStream.bufferedReader().use { it.readText() }
}

class DeviceRepository(private val prefs: SharedPreferences, val panelApi: PanelApi) {
    private val links = MutableStateFlow(read())
    val redirects = Redirects(prefs)

    /** The device MAC, made once and kept, and the parental pincode. */
    val config: DeviceConfig
        get() = DeviceConfig(
            prefs.getString("mac", null) ?: (1..6).joinToString(":") { "%02X".format(Random.nextInt(256)) }
                .also { prefs.edit().putString("mac", it).apply() },
            prefs.getString("pincode", null),
        )

    /**
     * A missing preference reads as an empty list; absent optional fields come back as null.
     */
    private fun read() = JSONArray(prefs.getString("links", "[]")).objects().map {
        Link(it.getString("id"), it.getString("name"), it.getString("username"), it.getString("url"), it.optString("epgUrl", null),
            it.optString("userAgent", null), it.getString("password"), it.optString("email", null), it.getBoolean("active"))
    }

    private fun write(list: List<Link>) {
        val a = JSONArray(list.map {
            // org.json drops a key whose value is null, so a null field is stored absent and read
            // back as null.
            JSONObject().put("id", it.id).put("name", it.name).put("username", it.username).put("url", it.url).put("epgUrl", it.epgUrl)
                .put("userAgent", it.userAgent).put("password", it.password).put("email", it.email).put("active", it.active)
        })
        prefs.edit().putString("links", a.toString()).apply()
        // The preference edit is applied asynchronously, while the flow updates at once.
        links.value = list
    }

    fun linksFlow() = links

    /** The active link, or null. */
    fun statusFlow() = links.map { all -> all.firstOrNull { it.active } }

    /**
     * Null while no link is active; the output format is always "ts".
     */
    fun credentials() = statusFlow().map { it?.let { l -> Credentials(l.id, l.url, l.username, l.password, "ts") } }

    /**
     * Exactly the link with this id becomes active and every other one inactive; an unknown id
     * leaves none active.
     */
    fun activate(name: String, id: String) = write(links.value.map { it.copy(active = it.id == id) })

    fun findLink(id: String) = links.value.firstOrNull { it.id == id }

    fun readPassword(id: String) = findLink(id)?.password

    fun macAddress(id: String) = config.mac

    fun saveRegisterEmail(id: String, email: String) = write(links.value.map { if (it.id == id) it.copy(email = email) else it })

    /** Saves the link; with [verify] it logs in first and returns a failure or redirect instead of saving. */
    suspend fun saveLink(
        id: String, name: String, username: String, url: String, userAgent: String?, password: String, epgUrl: String, verify: Boolean,
    ): LinkError {
        // With verify, any result other than LinkOk is returned and nothing is saved.
        if (verify) login(url, config.mac, username, password, "ts").let { if (it != LinkOk) return it }
        val old = findLink(id)
        // An existing link keeps its email and active flag; a new one starts inactive. Either way
        // the link moves to the end of the list.
        write(links.value.filter { it.id != id } + Link(id, name, username, url, epgUrl, userAgent, password, old?.email, old?.active ?: false))
        return LinkOk
    }

    /**
     * Panel links are saved without verification, user agent or EPG address.
     */
    suspend fun save(link: PanelLink) = saveLink(link.id, link.name, link.username, link.url, null, link.password, "", false)

    /** Logs into the line's server (Xtream player API). */
    suspend fun login(serverUrl: String, mac: String, username: String, password: String, outputFormat: String): LinkError {
        val (code, body) = fetch(playerApi(serverUrl, username, password), null)
        if (code / 100 == 3) return LinkRedirect(body)
        // A body that is not JSON or lacks user_info counts as malformed.
        val info = runCatching { JSONObject(body).getJSONObject("user_info") }.getOrElse { return LinkFailure(MalformedReason) }
        return when {
            info.optInt("auth") != 1 -> LinkFailure(BadCredentialsReason)
            // Auth must be exactly 1 and status exactly "Active"; any other status, e.g.
            // "Expired", is reported as a LineError carrying that text.
            info.optString("status") != "Active" -> LinkFailure(LineError(info.optString("status")))
            else -> LinkOk
        }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun registerDevice(email: String, mac: String, skipPin: Boolean) =
        withContext(Dispatchers.IO, RepoSuspendTask(this, email, mac, skipPin, null) as suspend CoroutineScope.() -> Any?)
}
