/*
 * Runs the two steps of LinkViewModel's device-link flow: registerStart logs in with stored
 * credentials and then asks startRegistration for a code, and verifyCode sends the entered code to
 * the panel. Both take the first value of repo.credentials() and return without touching state if
 * that fails. Both publish progress through state, setting loading and clearing error before
 * remote work. A successful verification saves the email and settings, cleans the cache and moves
 * to LinkStep.DONE.
 */
package com.evbetia.iptv.feature.link

import android.os.Build
import android.util.Log
import com.evbetia.iptv.data.remote.panel.RegisterCodeOutcome
import com.evbetia.iptv.data.remote.panel.RegisterRefusal
import com.evbetia.iptv.data.remote.panel.PanelFailure
import com.evbetia.iptv.data.remote.panel.PanelSuccess
import com.evbetia.iptv.data.settings.SettingsUpdate
import com.evbetia.iptv.domain.repo.BadCredentialsReason
import com.evbetia.iptv.domain.repo.LineError
import com.evbetia.iptv.domain.repo.LinkFailure
import com.evbetia.iptv.domain.repo.MalformedReason
import com.evbetia.iptv.domain.repo.UnknownReason
import kotlinx.coroutines.flow.first

internal suspend fun LinkViewModel.registerStart() {
    val creds = runCatching { repo.credentials().first() }.getOrNull() ?: return
    // If the MAC lookup throws or yields null, login receives an empty string.
    val mac = runCatching { repo.macAddress(creds.id) }.getOrNull().orEmpty()
    state.value = state.value.copy(loading = true, error = null)
    // Any exception thrown by login becomes LinkFailure(UnknownReason), which maps to
    // "device_unreachable" below.
    val login = runCatching { repo.login(creds.serverUrl, mac, creds.username, creds.password, creds.outputFormat) }
        .getOrElse { LinkFailure(UnknownReason) }
    if (login is LinkFailure) {
        // Example: a LineError with code "403" gives the key "line_403", and a null code gives
        // "line_".
        val key = when (val r = login.reason) {
            BadCredentialsReason -> "bad_credentials"
            is LineError -> "line_${r.code.orEmpty()}"
            MalformedReason -> "malformed"
            else -> "device_unreachable"
        }
        state.value = state.value.copy(loading = false, error = key)
        return
    }
    // Only a code outcome advances to LinkStep.CODE and increments registerAttempts.
    when (val out = startRegistration(creds, mac)) {
        is RegisterCodeOutcome -> state.value = state.value.copy(
            loading = false, step = LinkStep.CODE,
            retryAfterSec = out.retryAfterSec, registerAttempts = state.value.registerAttempts + 1,
        )
        is RegisterRefusal -> {
            Log.w(LOG_TAG, "register_start refused: ${out.reason}")
            state.value = state.value.copy(loading = false, error = out.reason)
        }
    }
}
internal suspend fun LinkViewModel.verifyCode(code: String) {
    val creds = runCatching { repo.credentials().first() }.getOrNull() ?: return
    state.value = state.value.copy(loading = true, error = null)
    val email = state.value.email.trim()
    val panelCode = code.trim()
    val appVersion = "1.0.0-beta.12"
    val deviceType = "${Build.MANUFACTURER} ${Build.MODEL}"
    when (val out = panel.verifyRegistration(email, panelCode, appVersion, deviceType)) {
        // Only success reaches the saving steps below; a failure keeps the current step and shows
        // the panel's error.
        PanelSuccess -> Unit // fallthrough to completed
        is PanelFailure -> {
            state.value = state.value.copy(loading = false, error = out.error)
            return
        }
    }
    // Each saving step is wrapped on its own, so one failing does not stop the others or the move
    // to DONE.
    runCatching { repo.saveRegisterEmail(creds.id, state.value.email.trim()) }
    runCatching { settings.update(SettingsUpdate(state.value.email.trim(), 3)) }
    runCatching {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { cache.cleanup() }
    }
    state.value = state.value.copy(loading = false, step = LinkStep.DONE)
}
private const val LOG_TAG = "IPTV"
