/*
 * Talks to the reseller panel. Each public method funnels through call, which runs on the IO
 * dispatcher. It POSTs the non-null parameters form-encoded to the base URL plus the action name.
 * It parses the reply, successful or not, as one JSON object. The methods then map that object to
 * an outcome type, a list of links, a form state or a plain map. An "error" key in a reply makes
 * it a failure or refusal, whatever the HTTP status.
 */
package com.evbetia.iptv.data.remote.panel

import com.evbetia.iptv.feature.providers.FormLine
import com.evbetia.iptv.feature.providers.FormState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

sealed class RegisterStartOutcome
data class RegisterCodeOutcome(val retryAfterSec: Int) : RegisterStartOutcome()
data class RegisterRefusal(val reason: String) : RegisterStartOutcome()

sealed class PanelOutcome
object PanelSuccess : PanelOutcome()
data class PanelFailure(val error: String) : PanelOutcome()

/** A link that the panel keeps for this device. */
data class PanelLink(val id: String, val name: String, val url: String, val username: String, val password: String)

/** The objects of a JSON array, in order. */
internal fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

/** The reseller panel: form POSTs to [baseUrl] + action, JSON replies. */
class PanelApi(private val baseUrl: String) {
    private suspend fun call(action: String, vararg params: Pair<String, String?>) = withContext(Dispatchers.IO) {
        val c = URL(baseUrl + action).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { out ->
            out.write(params.filter { it.second != null }.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray())
        }
        // Replies with status 400 or above are read from the error stream, so a JSON error body
        // still reaches the caller; a body that is not a JSON object throws JSONException.
        JSONObject((if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().use { it.readText() })
    }

    private fun outcome(o: JSONObject) = if (o.has("error")) PanelFailure(o.getString("error")) else PanelSuccess

    /**
     * Every link must carry all five string fields, or getString throws and the whole list fails.
     */
    private fun links(o: JSONObject) = o.getJSONArray("links").objects()
        .map { PanelLink(it.getString("id"), it.getString("name"), it.getString("url"), it.getString("username"), it.getString("password")) }

    /** Posts on the IO dispatcher: returns COROUTINE_SUSPENDED, then resumes [completion] with the outcome. */
    fun register(email: String, mac: String, skipPin: Boolean, pin: String?, appVersion: String, deviceName: String, completion: Continuation<Any?>): Any? =
        suspend {
            outcome(call("register", "email" to email, "mac" to mac, "skip_pin" to skipPin.toString(), "pin" to pin,
                "app_version" to appVersion, "device_name" to deviceName))
        }.startCoroutineUninterceptedOrReturn(completion)

    suspend fun registerStart(email: String, username: String, mac: String): RegisterStartOutcome {
        val o = call("register_start", "email" to email, "username" to username, "mac" to mac)
        // A reply without "error" must hold retry_after, read as an integer of seconds.
        return if (o.has("error")) RegisterRefusal(o.getString("error")) else RegisterCodeOutcome(o.getInt("retry_after"))
    }

    suspend fun verifyRegistration(email: String, code: String, appVersion: String, deviceType: String) =
        outcome(call("register_verify", "email" to email, "code" to code, "app_version" to appVersion, "device" to deviceType))

    /** The panel token of this device, its first plan and its lines. */
    suspend fun login(mac: String): FormState {
        val o = call("login", "mac" to mac)
        // An empty plans array gives an empty plan id instead of failing; token and lines are
        // required.
        return FormState(o.getJSONArray("plans").optJSONObject(0)?.getString("id") ?: "", o.getString("token"),
            o.getJSONArray("lines").objects().map { FormLine(it.getString("username"), it.getString("password"), it.getBoolean("active")) })
    }

    suspend fun createLine(token: String, planId: String, url: String, username: String, password: String, appVersion: String, deviceName: String) =
        outcome(call("line_create", "token" to token, "plan" to planId, "url" to url, "username" to username, "password" to password,
            "app_version" to appVersion, "device" to deviceName))

    suspend fun rememberLine(token: String, activeUser: String, activePassword: String, username: String, password: String, url: String) =
        call("line_remember", "token" to token, "active_username" to activeUser, "active_password" to activePassword,
            "username" to username, "password" to password, "url" to url).optBoolean("ok")

    suspend fun links(mac: String) = links(call("links", "mac" to mac))

    /**
     * BackupManager passes the device MAC as the key.
     */
    suspend fun redeem(key: String) = links(call("redeem", "key" to key))

    suspend fun bootstrap(appVersion: String): Map<String, String> =
        call("bootstrap", "app_version" to appVersion).let { o -> o.keys().asSequence().associateWith { o.getString(it) } }

    /**
     * Returns the raw reply; LineRepository reads group and refresh_sec from it.
     */
    suspend fun group(mac: String) = call("group", "mac" to mac)
}
