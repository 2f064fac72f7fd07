/*
 * Backs the providers screen by merging saved links, connection status, loading flags and
 * bootstrap data into one ProviderState stream, and by running account, panel and line actions
 * through the repositories. Construction starts the channel load, a full account and panel sync, a
 * group refresh and a key redeem, all in viewModelScope. The panel login result lands in the form
 * state, and registerLine and submitLine read its token, plan and lines before calling the panel.
 * Most repository calls sit in runCatching, so failures are swallowed and the method carries on or
 * returns quietly.
 */
package com.evbetia.iptv.feature.providers

import android.os.Build
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evbetia.iptv.data.remote.panel.PanelApi
import com.evbetia.iptv.data.repo.AccountRepository
import com.evbetia.iptv.data.repo.BootstrapRepository
import com.evbetia.iptv.data.repo.CacheRepository
import com.evbetia.iptv.data.repo.ChannelRepository
import com.evbetia.iptv.data.repo.DeviceRepository
import com.evbetia.iptv.data.repo.ProfileRepository
import com.evbetia.iptv.data.repo.SyncRepository
import com.evbetia.iptv.data.repo.CacheStore
import com.evbetia.iptv.data.settings.SettingsStore
import com.evbetia.iptv.data.settings.SettingsUpdate
import com.evbetia.iptv.data.backup.BackupManager
import com.evbetia.iptv.domain.repo.LinkError
import com.evbetia.iptv.domain.repo.LinkRedirect
import com.evbetia.iptv.domain.repo.UnknownReason
import com.evbetia.iptv.app.AppState
import com.evbetia.iptv.data.repo.LineRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State for the Providers screen.
 */
class ProviderViewModel(
    private val database: DeviceRepository,
    private val settings: SettingsStore,
    private val panelApi: PanelApi,
    private val accountRepo: AccountRepository,
    private val syncRepo: SyncRepository,
    private val refresher: CacheRepository,
    private val profileRepo: ProfileRepository,
    private val cacheStore: CacheStore,
    private val appState: AppState?,
    private val channelRepo: ChannelRepository,
    bootstrap: BootstrapRepository,
    private val backupManager: BackupManager,
    private val lineRepo: LineRepository,
) : ViewModel() {

    /**
     * Guard read by startLoading so channelRepo.load is launched at most once per instance, even
     * if startLoading is called again after init.
     */
    var handled = false

    /**
     * Sent with every createLine request together with deviceName.
     */
    private val appVersion = "1.0.0-beta.12"
    private val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}"

    // ── List of saved providers ───────────────────────────────────────────────
    private val _status    = MutableStateFlow(emptyList<Any>())
    /**
     * Holds the four screen flags that state copies into ProviderState, all false at start.
     */
    private val _ui        = MutableStateFlow(UiState(false, false, false, false))
    private val _error     = MutableStateFlow<LinkError?>(null)
    val errors: StateFlow<LinkError?> = _error.asStateFlow()

    /**
     * Emits a new ProviderState whenever any of the five sources changes. WhileSubscribed(5_000)
     * keeps the upstream collection alive for five seconds after the last collector leaves. Until
     * the first combined value arrives, readers see the empty default below.
     */
    val state: StateFlow<ProviderState> =
        combine(database.linksFlow(), database.statusFlow(), _status, _ui, bootstrap.bootstrapFlow) {
                providers, connection, loadState, ui, versionStatus ->
            ProviderState(
                providers        = providers,
                connection       = connection,
                loadState        = loadState,
                initialSyncDone  = ui.initialSyncDone,
                showAdminMode    = ui.showAdminMode,
                initializing     = ui.initializing,
                refreshingPanel  = ui.refreshingPanel,
                versionStatus    = versionStatus,
            )
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ProviderState(
                providers = emptyList(), connection = null, loadState = emptyList(),
                initialSyncDone = false, showAdminMode = false, initializing = false,
                refreshingPanel = false, versionStatus = emptyMap(),
            ))

    private val _entries = MutableStateFlow(emptyMap<String, String>())
    val entries = _entries.asStateFlow()

    /**
     * Kotlin runs initializers in declaration order, so the flows declared below this block,
     * including _form, do not exist yet when it runs.
     */
    init {
        startLoading()
        viewModelScope.launch { checkAndRefresh() }
    }

    private val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()

    private val _canPortalRevoke = MutableStateFlow(false)
    val canPortalRevoke: StateFlow<Boolean> = _canPortalRevoke.asStateFlow()

    private val _panelToken = MutableStateFlow<String?>(null)
    val panelToken: StateFlow<String?> = _panelToken.asStateFlow()

    private val _portalSecret = MutableStateFlow<String?>(null)
    val portalSecret: StateFlow<String?> = _portalSecret.asStateFlow()

    // ── Login form ────────────────────────────────────────────────────────────
    private val _form = MutableStateFlow(FormState())
    val form: StateFlow<FormState> = _form.asStateFlow()

    // ── Group + refresh ───────────────────────────────────────────────────────
    val groupRefresh = viewModelScope.async { lineRepo.refreshGroupAndSchedule() }
    /**
     * Both jobs start as soon as the view model is built. Because viewModelScope uses a supervisor
     * job, a failure stays inside its Deferred and surfaces only when the result is awaited.
     */
    val keyRedeem = viewModelScope.async { backupManager.autoRedeemKey() }

    private val _panelBusy = MutableStateFlow(false)
    val panelBusy: StateFlow<Boolean> = _panelBusy.asStateFlow()

    /**
     * Clears only the form and the portal secret; the panel token flow and the other notices keep
     * their values.
     */
    fun reset() { _form.value = FormState(); _portalSecret.value = null }

    /** Syncs the account and panel, then clears cached content when no saved link has a URL. */
    suspend fun checkAndRefresh() {
        // Best-effort; a failed account sync skips the panel refresh.
        runCatching {
            // Runs in order, so a throw from sync or refreshAll skips the login, and _form keeps
            // its previous value.
            accountRepo.sync(force = true)
            syncRepo.refreshAll()
            // The panel login fills the line form; it runs after the suspending refresh, so
            // never before init has finished.
            _form.value = panelApi.login(database.config.mac)
        }
        // all() is true on an empty list, so having no saved links counts the same as having links
        // without URLs. A failed read yields false and leaves the caches alone.
        val noUrlLinks = runCatching {
            database.linksFlow().first().all { it.url.isNullOrBlank() }
        }.getOrDefault(false)
        if (noUrlLinks) runCatching { syncRepo.clearStale() }
        // Runs outside runCatching, unlike clearStale, so an exception here reaches the caller.
        if (noUrlLinks) refresher.invalidate()
    }

    /**
     * Each step has its own runCatching, so a failed activation still updates settings, reloads
     * and invalidates the cache.
     */
    suspend fun activateLink(name: String, id: String) {
        runCatching { database.activate(name, id) }
        runCatching { settings.update(SettingsUpdate(id, 3)) }
        runCatching { syncRepo.reload() }
        refresher.invalidate()
    }

    /** Returns null when no link has this id, and empty details when it can't be read. */
    suspend fun loadLinkDetails(id: String): LinkDetails? {
        // A failed lookup returns a blank LinkDetails, while a lookup that succeeds but finds
        // nothing returns null.
        val link = runCatching { database.findLink(id) }.getOrElse { return LinkDetails("", "") }
            ?: return null
        val epgUrl = link.epgUrl ?: ""
        val userAgent = link.userAgent ?: ""
        // A password that cannot be read becomes an empty string, and the other fields are still
        // returned.
        val password = runCatching { database.readPassword(id) }.getOrNull() ?: ""
        return LinkDetails(link.name, link.server, link.username, link.type, password, epgUrl, userAgent)
    }

    suspend fun registerLine(username: String, password: String, address: String) {
        val value = _form.value
        // Needs both a plan id and a panel token from the last login, otherwise it does nothing.
        // The createLine result and any error are discarded.
        if (value.planId.isBlank() || value.panelToken.isBlank()) return
        runCatching {
            panelApi.createLine(
                value.panelToken, value.planId, normalizeUrl(address), username, password, appVersion, deviceName,
            )
        }
    }

    fun startLoading() {
        if (handled) return
        handled = true
        viewModelScope.launch { channelRepo.load() }
    }

    /** Saves the link; a missing user agent falls back to the one from settings. */
    suspend fun connect(
        name: String,
        username: String,
        address: String,
        userAgent: String?,
        password: String,
        epgUrl: String,
        verify: Boolean,
    ): LinkError {
        val url = normalizeUrl(address)
        // Only a null agent falls back to the first value from settings; an empty string is saved
        // as it is.
        val agent = userAgent ?: settings.data.first().userAgent
        // Any exception from saveLink is reported as UnknownReason, so callers always get a
        // LinkError.
        val result = runCatching {
            database.saveLink(name, name, username, url, agent, password, epgUrl, verify)
        }.getOrElse { UnknownReason }
        // A redirect result is still returned to the caller after its target has been stored.
        if (result is LinkRedirect) {
            database.redirects.save(result.target)
        }
        return result
    }

    /**
     * Registers a new line, or asks the panel to remember it when another user's line is active.
     */
    suspend fun submitLine(username: String, password: String, address: String) {
        val value = _form.value
        if (value.panelToken.isBlank()) return
        // Takes the first line flagged active. With no active line, or one whose username matches
        // the trimmed input regardless of case, the request is a plain registration.
        val active = value.lines.firstOrNull { it.active }
        if (active == null || active.username.equals(username.trim(), ignoreCase = true)) {
            registerLine(username, password, address)
            return
        }
        // Runs on the IO dispatcher with the active line's credentials. A thrown error counts as a
        // refusal, the same as a false reply.
        val remembered = runCatching {
            val url = normalizeUrl(address)
            withContext(Dispatchers.IO) {
                panelApi.rememberLine(value.panelToken, active.username, active.password, username, password, url)
            }
        }.getOrDefault(false)
        if (!remembered) {
            Log.w("IPTV", "line_remember refused for a new line on this address")
        }
    }

    companion object {
        /** Trims the address, drops trailing slashes and defaults to http://. */
        fun normalizeUrl(raw: String): String {
            val s = raw.trim().trimEnd('/')
            return if (s.startsWith("http://", ignoreCase = true) || s.startsWith("https://", ignoreCase = true)) s else "http://$s"
        }
    }
}
