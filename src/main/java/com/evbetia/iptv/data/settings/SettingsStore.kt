package com.evbetia.iptv.data.settings

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

/** Field 3 holds the account: the active link's id, or the email that registered the device. */
data class Settings(val userAgent: String, val account: String?)

data class SettingsUpdate(val value: String, val field: Int)

class SettingsStore(private val prefs: SharedPreferences) {
    val data = MutableStateFlow(read())

    private fun read() = Settings(prefs.getString("field1", null) ?: "IPTV/1.0.0-beta.12", prefs.getString("field3", null))

    fun update(update: SettingsUpdate) {
        prefs.edit().putString("field${update.field}", update.value).apply()
        data.value = read()
    }
}
