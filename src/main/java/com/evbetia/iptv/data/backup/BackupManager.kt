package com.evbetia.iptv.data.backup

import android.content.SharedPreferences
import com.evbetia.iptv.data.remote.panel.PanelApi
import com.evbetia.iptv.data.remote.panel.PanelLink
import com.evbetia.iptv.data.repo.DeviceRepository

class BackupManager(private val prefs: SharedPreferences, private val devices: DeviceRepository, private val panel: PanelApi) {
    /** Once per device: redeems the device key at the panel and saves the links backed up under it. */
    suspend fun autoRedeemKey(): List<PanelLink> {
        if (prefs.getBoolean("redeemed", false)) return emptyList()
        val links = panel.redeem(devices.config.mac)
        links.forEach { devices.save(it) }
        prefs.edit().putBoolean("redeemed", true).apply()
        return links
    }
}
