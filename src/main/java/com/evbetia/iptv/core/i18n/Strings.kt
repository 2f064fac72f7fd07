package com.evbetia.iptv.core.i18n

import java.text.NumberFormat

object Strings {
    /** Whole numbers grouped as the default locale writes them. */
    fun numberFormat(): NumberFormat = NumberFormat.getIntegerInstance()
}
