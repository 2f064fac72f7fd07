// Stand-in for Compose's Spacer, which R8 moved to this name; see unnamed/Compose.kt.
@file:Suppress("ClassName")

package com.google.crypto.tink.shaded.protobuf

import unnamed.m20
import unnamed.zr1

object n { fun a(c: m20, m: zr1) = c.leaf("Spacer", m) }
