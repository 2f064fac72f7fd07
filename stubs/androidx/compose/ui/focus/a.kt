// Stand-in for Compose's focusRequester modifier (obfuscated as `a.b`); see unnamed/Compose.kt.
@file:Suppress("ClassName")

package androidx.compose.ui.focus

import unnamed.zr1
import unnamed.zt0

object a { fun b(m: zr1, requester: zt0) = m + requester }
