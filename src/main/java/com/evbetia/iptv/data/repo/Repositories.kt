package com.evbetia.iptv.data.repo

import android.content.SharedPreferences
import com.evbetia.iptv.data.remote.panel.PanelApi
import com.evbetia.iptv.data.search.SearchDatabase
import com.evbetia.iptv.domain.repo.LinkError
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/** The active line's account status from its server. */
class AccountRepository(private val devices: DeviceRepository) {
    var status: LinkError? = null
        private set

    suspend fun sync(force: Boolean) {
        if (status != null && !force) return
        val c = devices.credentials().first() ?: return
        status = devices.login(c.serverUrl, devices.config.mac, c.username, c.password, c.outputFormat)
    }
}

class SyncRepository(
    private val devices: DeviceRepository, private val panel: PanelApi, private val search: SearchDatabase,
    private val channels: ChannelRepository,
) {
    /** Saves the panel's links for this device that are not saved yet. */
    suspend fun refreshAll() {
        val saved = devices.linksFlow().value.map { it.id }
        panel.links(devices.config.mac).filter { it.id !in saved }.forEach { devices.save(it) }
    }

    /** Drops the search rows of lines that are no longer saved. */
    fun clearStale() {
        val ids = devices.linksFlow().value.map { it.id }
        search.writableDatabase.delete("names", "line NOT IN (${ids.joinToString { "?" }})", ids.toTypedArray())
    }

    suspend fun reload() = channels.load()
}

/** Tells the screens that cached content changed, so that they compose again. */
class CacheRepository {
    val version = MutableStateFlow(0)

    fun invalidate() { version.value++ }
}

/** Cached content: the search names of every line. */
class CacheStore(private val search: SearchDatabase) {
    fun cleanup() = search.writableDatabase.delete("names", null, null)
}

class BootstrapRepository(panel: PanelApi) {
    /** The version status from the panel; empty when the panel can't be reached. */
    val bootstrapFlow = flow { emit(runCatching { panel.bootstrap("1.0.0-beta.12") }.getOrDefault(emptyMap())) }
}

class LineRepository(private val prefs: SharedPreferences, private val panel: PanelApi, private val devices: DeviceRepository) {
    /** The device's group from the panel, asked again only once the panel's refresh time has passed. */
    suspend fun refreshGroupAndSchedule(): String? {
        if (System.currentTimeMillis() < prefs.getLong("group_next", 0)) return prefs.getString("group", null)
        val o = panel.group(devices.config.mac)
        prefs.edit().putString("group", o.getString("group"))
            .putLong("group_next", System.currentTimeMillis() + o.getLong("refresh_sec") * 1000).apply()
        return o.getString("group")
    }
}

class ProfileRepository
