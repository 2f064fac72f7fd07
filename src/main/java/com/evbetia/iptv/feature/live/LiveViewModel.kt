/*
 * Holds which live section shows, either the channel list or a player for one channel, and draws
 * it through LiveContent. search asks SearchDatabase for live names on the loaded line, and hides
 * adult names whenever a pincode exists. LiveContent reads uiState on each call and dispatches on
 * the section. Every time it draws the list it sets listVisible to true, and back receives that
 * same flag.
 */
package com.evbetia.iptv.feature.live

import androidx.compose.foundation.layout.a
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.duplexplayer.tv.R
import com.evbetia.iptv.core.ui.UiComponents
import com.evbetia.iptv.data.repo.Channel
import com.evbetia.iptv.data.repo.ChannelRepository
import com.evbetia.iptv.data.repo.DeviceRepository
import com.evbetia.iptv.data.repo.RepoSuspendTask
import com.evbetia.iptv.data.search.SearchDatabase
import com.evbetia.iptv.data.search.SearchResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import unnamed.az
import unnamed.bl
import unnamed.km2
import unnamed.m20
import unnamed.ny
import unnamed.r62
import unnamed.u33
import unnamed.vn2
import unnamed.vu1
import unnamed.x63
import unnamed.z10
import unnamed.zr1

enum class LiveSection { CHANNELS, PLAYER }

data class LiveUiState(val channel: Channel? = null, val section: LiveSection = LiveSection.CHANNELS)

class LiveViewModel(private val channels: ChannelRepository, private val search: SearchDatabase, private val devices: DeviceRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(LiveUiState())
    val uiState = _uiState.asStateFlow()

    /**
     * Copies the state, so the last played channel stays set while the list shows.
     */
    fun showChannels() { _uiState.value = _uiState.value.copy(section = LiveSection.CHANNELS) }

    /**
     * Builds a new state instead of copying, so the channel and PLAYER change together in one
     * emission.
     */
    fun play(channel: Channel) { _uiState.value = LiveUiState(channel, LiveSection.PLAYER) }

    /** Searches the loaded line's channel names; adult names are hidden while a pincode is set. */
    suspend fun search(query: String, limit: Int): SearchResult =
        search.search(query, channels.line ?: "", "live", devices.config.pincode != null, limit)

    /** Back during playback: shows the channel list again until the composed list is [visible]. */
    @Suppress("UNCHECKED_CAST")
    fun back(visible: vu1, counter: r62) =
        viewModelScope.launch(block = RepoSuspendTask(true, this, visible, counter, null) as suspend CoroutineScope.() -> Unit)
}

/** The channel names, or the channel playing. The composed list sets [listVisible]. */
fun LiveContent(viewModel: LiveViewModel, channels: List<Channel>, listVisible: vu1, composer: m20) {
    // Reads the current value instead of collecting, so each call draws the state as it is at that
    // moment.
    val state = viewModel.uiState.value
    composer.l(z10.b)
    vn2.m(composer, z10.f, az.a(bl.b, u33.r, composer, 0))
    vn2.m(composer, z10.d, a.r(zr1.d, 32.0f, 0.0f, 2))
    // A PLAYER section with a null channel falls through to the list, so the player never shows
    // without a name.
    if (state.section == LiveSection.PLAYER && state.channel != null) {
        // With the channel "Sky News" this line shows "Playing Sky News".
        x63.b(composer.context.getString(R.string.playing, state.channel.name), null, ny.c, km2.n(24), null, 0L, null, km2.n(28), 0, false, 1, 0, null, null, composer, 0, 0, 0)
    } else {
        // Each channel becomes a focusable button whose click calls play, which switches the
        // section to PLAYER.
        for (channel in channels) {
            UiComponents.focusButton({ viewModel.play(channel) }, a.A(zr1.d, 420.0f), false, false, 0.0f, { c, _ ->
                x63.b(channel.name, null, ny.c, km2.n(16), null, 0L, null, km2.n(20), 0, false, 1, 0, null, null, c, 0, 0, 0)
            }, composer, 0, 0)
        }
        // Set after every list draw, even when channels is empty. This function never sets it back
        // to false.
        listVisible.value = true
    }
    composer.p(true)
}
