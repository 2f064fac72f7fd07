/*
 * Tests the providers view model against the stub server and the seeded panel device: the combined
 * state, the refresh that syncs panel links and clears stale names, loading content when a link is
 * activated, registering and submitting lines, and the jobs that start with the app. Each test
 * starts the app from the AppTest base and reads the stub server's device record under MAC to
 * check what reached the panel. Some calls are wrapped in settle or blocking before their results
 * are asserted.
 */
package com.evbetia.iptv

import android.database.DatabaseUtils
import com.evbetia.iptv.data.remote.panel.objects
import com.evbetia.iptv.data.repo.Channel
import com.evbetia.iptv.data.search.SearchDatabase
import com.evbetia.iptv.feature.providers.FormState
import com.evbetia.iptv.feature.providers.ProviderViewModel.Companion.normalizeUrl
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class ProvidersTest : AppTest() {
    @Test fun stateCombinesLinksConnectionAndVersion() {
        val app = start()
        app.addHome()
        val scope = MainScope()
        // A collector is kept running while the state is read, and it is cancelled at the end of
        // the test.
        scope.launch { app.providers.state.collect {} }
        settle { app.providers.state.value.connection?.id == "Home" }
        // The expected providers mix the two panel links, "home" and "backup", with the "Home"
        // link that addHome adds.
        assertEquals(setOf("home", "backup", "Home"), app.providers.state.value.providers.map { it.id }.toSet())
        assertEquals("current", app.providers.state.value.versionStatus["status"])
        assertEquals(false, app.providers.state.value.showAdminMode)
        scope.cancel()
    }

    @Test fun checkAndRefreshSavesPanelLinksAndClearsStaleNames() {
        val first = start()
        settle { first.devices.findLink("home") != null }
        // Clearing the prefs and starting with a second MAC makes the next app act as a different
        // device.
        prefs.edit().clear().commit()
        val app = start("02:00:00:00:00:09")
        val names = SearchDatabase(RuntimeEnvironment.getApplication())
        names.write("gone", "live", listOf(Channel("1", "Old", false)))
        // The names written for "gone" belong to no current link, so the refresh should leave the
        // names table empty.
        blocking { app.providers.checkAndRefresh() }
        assertEquals(0L, DatabaseUtils.queryNumEntries(names.readableDatabase, "names"))
        names.close()
    }

    @Test fun activateLinkLoadsItsContent() {
        val app = start()
        app.addHome()
        assertEquals("Home", prefs.getString("field3", null))
        // Each of the three loading stages is done; the first has no count, and the others count 3
        // and 6.
        assertEquals(listOf(null to true, 3 to true, 6 to true), app.channels.state.value.stages.map { it.count to it.done })
        settle { "Text \"Sky News\"" in app.screen }
        app.providers.startLoading()
        assertTrue(app.channels.state.value.done)
    }

    @Test fun registerAndSubmitLinesThroughThePanel() {
        val app = start()
        val p = app.providers
        settle { p.form.value.planId == "month" && p.form.value.panelToken.isNotEmpty() }
        fun lines() = server.devices.getJSONObject(MAC).getJSONArray("lines").objects()
            .map { it.getString("username") + " " + it.getString("url") + " " + it.getBoolean("active") }
        blocking { p.registerLine("ann", "pw", "tv.example/") }
        blocking { p.checkAndRefresh() }
        blocking { p.submitLine("bob", "pw", "tv.example") }
        assertEquals(listOf("ann http://tv.example true", "bob http://tv.example false"), lines())
        blocking { p.submitLine(" ANN ", "pw", "tv.example") }
        // The padded, upper-case " ANN " is not matched to the existing "ann" line, so a third
        // line is added.
        assertEquals(3, lines().size)
        p.reset()
        assertEquals(FormState(), p.form.value)
        blocking { p.registerLine("cat", "pw", "tv.example") }
        // After reset the form is back to its defaults, so registering "cat" adds no line.
        assertEquals(3, lines().size)
        assertEquals("http://a.tv", normalizeUrl(" a.tv// "))
        assertEquals("https://a.tv", normalizeUrl("https://a.tv"))
    }

    @Test fun groupRefreshAndKeyRedeemAtStart() {
        val p = start().providers
        settle { p.groupRefresh.isCompleted && p.keyRedeem.isCompleted }
        assertEquals("family", blocking { p.groupRefresh.await() })
        assertEquals(listOf("backup"), blocking { p.keyRedeem.await() }.map { it.id })
        server.devices.getJSONObject(MAC).put("group", "work")
        val again = start().providers
        settle { again.groupRefresh.isCompleted && again.keyRedeem.isCompleted }
        // This still gives "family" even though the server now says "work". The second start also
        // redeems no links.
        assertEquals("family", blocking { again.groupRefresh.await() })
        assertEquals(emptyList<Any>(), blocking { again.keyRedeem.await() })
    }
}
