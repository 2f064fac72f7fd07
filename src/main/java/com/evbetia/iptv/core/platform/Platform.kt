package com.evbetia.iptv.core.platform

import android.content.Context
import android.content.res.Configuration

class Platform(private val context: Context) {
    fun isTv() = (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
        Configuration.UI_MODE_TYPE_TELEVISION
}

object LocalPlatform {
    /** The key under which the composition provides the [Platform]. */
    @JvmField val local = Any()
}
