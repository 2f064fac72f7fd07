/*
 * Tests live search ranking, limits and adult filtering, and the back flow, all through the
 * running app with the Home line added.
 */
package com.evbetia.iptv

import android.os.Looper
import com.evbetia.iptv.data.search.SearchResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class LiveTest : AppTest() {
    @Test fun searchRanksLimitsAndHidesAdultNames() {
        val app = start()
        app.addHome()
        // Five names match "NEWS" but the limit is three, and the flag is true. With a single
        // match under a limit of nine, the next line's flag is false.
        assertEquals(SearchResult(listOf("102", "101", "104"), true), blocking { app.live.search("NEWS", 3) })
        assertEquals(SearchResult(listOf("103"), false), blocking { app.live.search("français news", 9) })
        // A blank query returns no ids.
        assertEquals(SearchResult(emptyList(), false), blocking { app.live.search(" ", 9) })
        assertEquals(listOf("102", "101", "104", "301", "103"), blocking { app.live.search("news", 9) }.ids)
        prefs.edit().putString("pincode", "1234").commit()
        // Any set pincode drops "301" from the results.
        assertEquals(listOf("102", "101", "104", "103"), blocking { app.live.search("news", 9) }.ids)
    }

    @Test fun backDuringPlaybackShowsTheListAgain() {
        val app = start()
        app.addHome()
        // Back before anything plays; two seconds later the counter is still 0.
        app.live.back(app.listVisible, app.backCounter)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0, app.backCounter.e())
        settle { "Text \"Sky News\"" in app.screen }
        app.click("Sky News")
        settle { "Playing Sky News" in app.screen }
        // Back during playback shows the list again and raises the counter to 1.
        @Suppress("DEPRECATION") app.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(app.screen, "Text \"Sky News\"" in app.screen && app.listVisible.value == true)
        assertEquals(1, app.backCounter.e())
    }
}
