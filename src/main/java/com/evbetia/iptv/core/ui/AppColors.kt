/*
 * Color longs computed once from hex literals and read by the home screen.
 */
package com.evbetia.iptv.core.ui

import unnamed.ql3

object AppColors {
    val Dim: Long = ql3.c(0xFFB0B8C4L)
    val Card: Long = ql3.c(0xFF1C2430L)
    val Line: Long = ql3.c(0xFF2E3A4AL)
    val Danger: Long = ql3.c(0xFFE5484DL)
}

object ColorTokens {
    val Bg: Long = ql3.c(0xFF0E131AL)
}
