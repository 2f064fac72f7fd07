// Stand-in for Compose foundation layout modifiers (obfuscated as `a`, BoxScope as `b`); see unnamed/Compose.kt.
@file:Suppress("ClassName", "UNUSED_PARAMETER")

package androidx.compose.foundation.layout

import unnamed.zr1

/**
 * These modifiers only append text labels. Unlike Compose, they never size or place anything.
 */
object a {
    @JvmField val c = zr1.d + "fillMaxSize"
    fun r(m: zr1, h: Float, v: Float, mask: Int) = m + "padding($h, $v)"
    fun q(m: zr1, h: Float, v: Float) = m + "padding($h, $v)"
    fun i(m: zr1, h: Float) = m + "height($h)"
    fun A(m: zr1, w: Float) = m + "width($w)"
    fun B(m: zr1, min: Float, max: Float, mask: Int) = m + "widthIn($min, $max)"
    fun w(m: zr1, size: Float) = m + "size($size)"
}

object b {
    @JvmField val a = this
    fun a(align: Any) = zr1.d + "align($align)"
    fun b() = zr1.d + "matchParentSize"
}

fun zr1.fillMaxWidth(fraction: Float) = this + "fillMaxWidth($fraction)"
