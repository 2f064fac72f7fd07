/*
 * Drives linking a device by email code: setEmail stores the typed address, start launches the
 * registration request, and verify checks a code. When verify leaves the step at DONE, it
 * registers the device. Calls to the panel use the trimmed email, while state keeps the text
 * exactly as typed.
 */
package com.evbetia.iptv.feature.link

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evbetia.iptv.data.remote.panel.PanelApi
import com.evbetia.iptv.data.repo.CacheStore
import com.evbetia.iptv.data.repo.Credentials
import com.evbetia.iptv.data.repo.DeviceRepository
import com.evbetia.iptv.data.settings.SettingsStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

enum class LinkStep { EMAIL, CODE, DONE }

/**
 * After one successful start, the tests expect step CODE, retryAfterSec 60 and registerAttempts 1.
 */
data class LinkState(
    val email: String = "", val loading: Boolean = false, val error: String? = null, val step: LinkStep = LinkStep.EMAIL,
    val retryAfterSec: Int = 0, val registerAttempts: Int = 0,
)

/** Registers this device with the panel by an email code. */
class LinkViewModel(val repo: DeviceRepository, val panel: PanelApi, val settings: SettingsStore, val cache: CacheStore) : ViewModel() {
    val state = MutableStateFlow(LinkState())

    suspend fun startRegistration(creds: Credentials, mac: String) = panel.registerStart(state.value.email.trim(), creds.username, mac)

    fun setEmail(email: String) { state.value = state.value.copy(email = email) }

    fun start() = viewModelScope.launch { registerStart() }

    fun verify(code: String) = viewModelScope.launch {
        verifyCode(code)
        // Runs only once verifyCode has moved the step to DONE, so a wrong code registers nothing.
        // The false flag means the pincode is sent with the registration.
        if (state.value.step == LinkStep.DONE) repo.registerDevice(state.value.email.trim(), repo.config.mac, false)
    }
}
