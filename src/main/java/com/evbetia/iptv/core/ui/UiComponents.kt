/*
 * Small composable building blocks that write straight into the given composer: a colored
 * backdrop, the logo, a clickable button and a progress bar.
 */
package com.evbetia.iptv.core.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.painterResource
import com.duplexplayer.tv.R
import unnamed.hr
import unnamed.jh2
import unnamed.m20
import unnamed.ny
import unnamed.vn2
import unnamed.z10
import unnamed.zr1

object UiComponents {
    fun backdrop(color: Long, modifier: zr1, tint: Long, dim: Boolean, blur: Boolean, composer: m20, changed: Int, defaults: Int) =
        hr.a(androidx.compose.foundation.a.b(modifier, color, jh2.a), composer, 0)

    /**
     * LoadErrorScreen passes 88 on TV and 60 elsewhere.
     */
    fun appLogo(size: Float, composer: m20, changed: Int) =
        Image(painterResource(R.drawable.logo, composer), null, androidx.compose.foundation.layout.a.w(zr1.d, size), composer)

    /** A clickable button that composes [content] and holds the focus requester of [modifier]. */
    fun focusButton(
        onClick: () -> Unit, modifier: zr1, selected: Boolean, compact: Boolean, scale: Float, content: (m20, Int) -> Unit,
        composer: m20, changed: Int, defaults: Int,
    ) {
        // The name and clickable modifier are set before content runs, and composer.p(true) comes
        // only after it, so content is composed inside this button.
        composer.l(z10.b)
        vn2.m(composer, z10.f, "Button")
        vn2.m(composer, z10.d, modifier.clickable(onClick))
        content(composer, 0)
        composer.p(true)
    }

    fun progressBar(progress: Float, modifier: zr1, color: Long, track: Long, composer: m20, changed: Int, defaults: Int) {
        composer.l(z10.b)
        vn2.m(composer, z10.f, "Box")
        vn2.m(composer, z10.d, androidx.compose.foundation.a.b(modifier, ny.b(ny.c, 0.2f), jh2.a))
        // The filled part spans progress of the full width through fillMaxWidth, so 0.5 fills half
        // and 1 fills all of it.
        hr.a(androidx.compose.foundation.a.b(zr1.d.fillMaxWidth(progress), ny.c, jh2.a), composer, 0)
        composer.p(true)
    }
}
