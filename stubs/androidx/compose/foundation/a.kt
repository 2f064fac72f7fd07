// Stand-in for Compose foundation: background (obfuscated as `a.b`), clickable and Image; see unnamed/Compose.kt.
@file:Suppress("ClassName", "UNUSED_PARAMETER")

package androidx.compose.foundation

import unnamed.m20
import unnamed.zr1

object a { fun b(m: zr1, color: Long, shape: Any) = m + "background" }

fun zr1.clickable(onClick: () -> Unit) = this + onClick

fun painterResource(id: Int, c: m20): String = c.context.resources.getResourceEntryName(id)

fun Image(painter: String, contentDescription: String?, modifier: zr1, c: m20) = c.leaf("Image $painter", modifier)
