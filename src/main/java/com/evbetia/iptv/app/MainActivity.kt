/*
 * Wires the app together and turns state changes into a newly composed screen. onCreate builds
 * every repository and view model once. They share one preferences file, one PanelApi and one
 * SearchDatabase. It then collects the merged load state, live UI state and cache version. Each
 * emission calls compose, which disposes the previous composition and picks the live content once
 * all load stages are done, or the load screen otherwise. It then copies the printed result into
 * the single TextView. Back presses and onDestroy tie the player section and the coroutine scope
 * to the activity lifecycle.
 */
package com.evbetia.iptv.app

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.duplexplayer.tv.R
import com.evbetia.iptv.core.platform.LocalPlatform
import com.evbetia.iptv.core.platform.Platform
import com.evbetia.iptv.data.backup.BackupManager
import com.evbetia.iptv.data.remote.panel.PanelApi
import com.evbetia.iptv.data.repo.AccountRepository
import com.evbetia.iptv.data.repo.BootstrapRepository
import com.evbetia.iptv.data.repo.CacheRepository
import com.evbetia.iptv.data.repo.CacheStore
import com.evbetia.iptv.data.repo.ChannelRepository
import com.evbetia.iptv.data.repo.DeviceRepository
import com.evbetia.iptv.data.repo.LineRepository
import com.evbetia.iptv.data.repo.ProfileRepository
import com.evbetia.iptv.data.repo.SyncRepository
import com.evbetia.iptv.data.search.SearchDatabase
import com.evbetia.iptv.data.settings.SettingsStore
import com.evbetia.iptv.feature.home.LoadErrorScreen
import com.evbetia.iptv.feature.link.LinkViewModel
import com.evbetia.iptv.feature.live.LiveContent
import com.evbetia.iptv.feature.live.LiveSection
import com.evbetia.iptv.feature.live.LiveViewModel
import com.evbetia.iptv.feature.providers.ProviderViewModel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import unnamed.m20
import unnamed.r62
import unnamed.vu1

/** The start: builds the app once and composes the home screen, then the live section, on every change. */
class MainActivity : Activity() {
    lateinit var devices: DeviceRepository
    lateinit var channels: ChannelRepository
    lateinit var providers: ProviderViewModel
    lateinit var link: LinkViewModel
    lateinit var live: LiveViewModel
    private val scope = MainScope()
    /**
     * Null until the first compose, so screen yields an empty string and click throws before then.
     */
    private var composition: m20? = null
    private lateinit var view: TextView
    private lateinit var search: SearchDatabase
    /**
     * Reset to false on every compose, before the live content reads it.
     */
    val listVisible = vu1(false)
    /**
     * Handed to LiveViewModel.back together with listVisible when back is pressed in the player
     * section.
     */
    val backCounter = r62(0)

    /** The composed screen, printed as it stands now. */
    val screen get() = composition?.print() ?: ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One private preferences file backs the device links, settings, backup flag and line
        // group alike.
        val prefs = getSharedPreferences("iptv", MODE_PRIVATE)
        val panel = PanelApi(getString(R.string.panel_url))
        val settings = SettingsStore(prefs)
        search = SearchDatabase(this)
        val cacheStore = CacheStore(search)
        val cache = CacheRepository()
        // Built before the channel repository and the view models, which all take it.
        devices = DeviceRepository(prefs, panel)
        channels = ChannelRepository(devices, search)
        providers = ProviderViewModel(
            devices, settings, panel, AccountRepository(devices), SyncRepository(devices, panel, search, channels), cache,
            ProfileRepository(), cacheStore, AppState(), channels, BootstrapRepository(panel), BackupManager(prefs, devices, panel),
            LineRepository(prefs, panel, devices),
        )
        link = LinkViewModel(devices, panel, settings, cacheStore)
        live = LiveViewModel(channels, search, devices)
        view = TextView(this)
        setContentView(view)
        // Any emission of the three flows recomposes; channels.state and cache.version are
        // StateFlows that emit their current value when collected, so a first screen appears
        // without waiting for a change.
        scope.launch { merge(channels.state, live.uiState, cache.version).collect { compose() } }
    }

    private fun compose() {
        // The old composition is disposed before the new composer replaces it.
        composition?.dispose()
        // The Platform is provided under LocalPlatform.local, which LoadErrorScreen reads to size
        // itself for TV.
        val composer = m20(this, mapOf(LocalPlatform.local to Platform(this)))
        val load = channels.state.value
        listVisible.value = false
        // done is true only after all three load stages finished; a failure leaves it false and
        // keeps the load screen.
        if (load.done) {
            LiveContent(live, channels.channels, listVisible, composer)
        } else {
            // Retry relaunches channels.load in the activity scope; firstLoad is true while no
            // channel list is held, which picks the first-load failure title.
            LoadErrorScreen(load.progress, load.stages, null, load.failed, null, { scope.launch { channels.load() } },
                channels.channels.isEmpty(), composer, 0)
        }
        composition = composer
        view.text = screen
    }

    /** Runs the onClick of the button that shows [text]. */
    fun click(text: String) = composition!!.click(text)

    @Deprecated("Back during playback returns to the channel list")
    override fun onBackPressed() {
        if (live.uiState.value.section == LiveSection.PLAYER) live.back(listVisible, backCounter) else super.onBackPressed()
    }

    override fun onDestroy() {
        // Cancelling the scope first stops the collector, so no further compose runs once the
        // database is closed.
        scope.cancel()
        search.close()
        super.onDestroy()
    }
}
