/*
 * Tests the home loading screen in two ways: through the running app, and by composing
 * LoadErrorScreen alone into a composer whose printed tree is matched as text. The last test runs
 * FocusRetryEffect with a requester that fails until a chosen try.
 */
package com.evbetia.iptv

import com.duplexplayer.tv.R
import com.evbetia.iptv.core.platform.LocalPlatform
import com.evbetia.iptv.core.platform.Platform
import com.evbetia.iptv.feature.home.FocusRetryEffect
import com.evbetia.iptv.feature.home.LoadErrorScreen
import com.evbetia.iptv.feature.home.LoadStage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.text.NumberFormat
import unnamed.m20
import unnamed.zt0

class HomeScreenTest : AppTest() {
    /**
     * The app starts with no link, so the first load fails and the focused Retry button shows.
     */
    @Test fun failedFirstLoadShowsRetryThatLoadsAgain() {
        val app = start()
        assertTrue(app.screen, "Text \"Couldn't load your channels\"" in app.screen)
        // With no provider, the provider row shows a close icon and a dash.
        assertTrue(app.screen, "Icon Close [size(16.0)] | Text \"Provider\" | Text \"\u2014\"" in flat(app.screen))
        assertTrue(app.screen, "Button [width(240.0)] [focused] | Text \"Retry\"" in flat(app.screen))
        // Saving and activating a line before the click lets Retry load channels this time.
        blocking { app.providers.connect("Home", "demo", "localhost:$PORT", null, "demo", "", true) }
        app.devices.activate("Home", "Home")
        app.click("Retry")
        settle { "Sky News" in app.screen }
    }

    /**
     * Joins each printed line and its indentation into " | ", so "Icon\n  Text" becomes "Icon |
     * Text" and a row's children match as one string.
     */
    private fun flat(screen: String) = screen.replace(Regex("\n\\s*"), " | ")

    private fun screen(stages: List<LoadStage>, failed: Boolean, message: String?, onRetry: (() -> Unit)?): String {
        val context = RuntimeEnvironment.getApplication()
        val composer = m20(context, mapOf(LocalPlatform.local to Platform(context)))
        // The 0.5f progress shows up in the printed tree as fillMaxWidth(0.5).
        LoadErrorScreen(0.5f, stages, null, failed, message, onRetry, true, composer, 0)
        return composer.print()
    }

    @Test fun stagesShowCountsOnlyWhenDoneAndBodyAndBarFollowTheState() {
        // Only the first stage is done, so only it shows its count. The second shows a spinner and
        // a dash.
        val stages = listOf(LoadStage(R.string.stage_categories, 1234, true, false), LoadStage(R.string.stage_channels, 56, false, false))
        val loading = screen(stages, false, "Almost there", null)
        // Formatted with the default locale, so 1234 may print as "1,234".
        val count = NumberFormat.getIntegerInstance().format(1234)
        assertTrue(loading, "Icon Check [size(16.0)] | Text \"Categories\" | Text \"$count\"" in flat(loading))
        assertTrue(loading, "Spinner [size(14.0)] | Text \"Channels\" | Text \"\u2014\"" in flat(loading))
        // A given message replaces the default body text while loading.
        assertTrue(loading, "Text \"Almost there\"" in loading && "fillMaxWidth(0.5)" in loading)
        assertFalse(loading, "The first load can take a moment." in loading)
        val failedNoRetry = screen(stages, true, null, null)
        // Failed without a retry handler: the bar stays, and neither a button nor a spinner shows.
        assertTrue(failedNoRetry, "fillMaxWidth(0.5)" in failedNoRetry && "Button" !in failedNoRetry && "Spinner" !in failedNoRetry)
        assertTrue(failedNoRetry, "Check your provider" in failedNoRetry)
        // Failed with a retry handler: the progress bar is gone.
        assertFalse(screen(stages, true, null) {}.contains("fillMaxWidth"))
    }

    @Test fun focusRetryStopsAtFirstSuccessAndGivesUpAfterTwentyTries() {
        fun tries(succeedAt: Int): Int {
            var n = 0
            // Throws on every call until the call count reaches succeedAt, then succeeds.
            val requester = object : zt0() { override fun b() { if (++n < succeedAt) throw IllegalStateException() } }
            // coroutineScope waits for the launched effect, so n is final when blocking returns.
            blocking { coroutineScope { launch(block = FocusRetryEffect(23, null, requester) as suspend CoroutineScope.() -> Unit) } }
            return n
        }
        assertEquals(3, tries(3))
        // A requester that never succeeds is tried 20 times before the effect gives up.
        assertEquals(20, tries(Int.MAX_VALUE))
    }
}
