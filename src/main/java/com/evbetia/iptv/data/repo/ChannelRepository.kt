/*
 * Loads the active link's live channels and reports progress through a LoadState flow. The steps
 * are login, the category count, then the stream list. Each finished step raises the progress, and
 * the last one stores the channels in memory and in the search database.
 */
package com.evbetia.iptv.data.repo

import com.duplexplayer.tv.R
import com.evbetia.iptv.data.remote.panel.objects
import com.evbetia.iptv.data.search.SearchDatabase
import com.evbetia.iptv.domain.repo.LinkOk
import com.evbetia.iptv.feature.home.LoadStage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import org.json.JSONArray

data class Channel(val id: String, val name: String, val adult: Boolean)

data class LoadState(val progress: Float, val stages: List<LoadStage>, val failed: Boolean, val done: Boolean)

/** The active link's live channels, loaded from its server in three stages. */
class ChannelRepository(private val devices: DeviceRepository, private val search: SearchDatabase) {
    private val labels = listOf(R.string.stage_login, R.string.stage_categories, R.string.stage_channels)
    val state = MutableStateFlow(LoadState(0f, labels.map { LoadStage(it, null, false, false) }, false, false))
    var channels = emptyList<Channel>()
        private set

    /** The id of the link whose channels are loaded. */
    var line: String? = null
        private set

    suspend fun load() {
        val counts = arrayOfNulls<Int>(labels.size)
        var step = 0
        // Progress is step over three, so after two steps it is about 0.67; stages below step are
        // done, the stage at step is the failed one, and done needs all three.
        fun show(failed: Boolean) {
            state.value = LoadState(step.toFloat() / labels.size, labels.mapIndexed { i, l -> LoadStage(l, counts[i], i < step, failed && i == step) },
                failed, step == labels.size)
        }
        show(false)
        try {
            // Waits for the first emission; with no active link the !! throws, which marks the
            // login stage failed.
            val link = devices.statusFlow().first()!!
            check(devices.login(link.url, devices.config.mac, link.username, link.password, "ts") == LinkOk)
            step++
            show(false)
            val api = playerApi(link.url, link.username, link.password) + "&action="
            counts[1] = JSONArray(fetch(api + "get_live_categories", link.userAgent).second).length()
            step++
            show(false)
            val list = JSONArray(fetch(api + "get_live_streams", link.userAgent).second).objects()
                .map { Channel(it.getString("stream_id"), it.getString("name"), it.optInt("is_adult") == 1) }
            search.write(link.id, "live", list)
            // channels and line change only after a complete fetch and search write, so a failed
            // reload keeps the previous list.
            channels = list
            line = link.id
            counts[2] = list.size
            step++
            show(false)
        } catch (e: Exception) {
            show(true)
        }
    }
}
