/*
 * Tests the email linking flow against the stub server. The first test maps each way the start
 * request can fail to the error key left in state. The second test starts linking, enters a wrong
 * code and then the server's code, and checks where the email is stored.
 */
package com.evbetia.iptv

import android.database.DatabaseUtils
import com.evbetia.iptv.data.search.SearchDatabase
import com.evbetia.iptv.feature.link.LinkState
import com.evbetia.iptv.feature.link.LinkStep
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class LinkTest : AppTest() {
    @Test fun registerStartSendsACodeOrReportsWhyNot() {
        val app = start()
        // With no saved link, start leaves the state at its defaults.
        app.link.start()
        settle()
        assertEquals(LinkState(), app.link.state.value)
        app.addHome()
        app.link.setEmail(" me@home.tv ")
        app.link.start()
        settle { app.link.state.value.step == LinkStep.CODE }
        // The email stays untrimmed in state, and one attempt sets a 60-second wait.
        assertEquals(LinkState(" me@home.tv ", false, null, LinkStep.CODE, 60, 1), app.link.state.value)
        for ((user, url, key) in listOf(
            Triple("demo", "localhost:$PORT", "email_required"), Triple("paused", "localhost:$PORT", "line_Disabled"),
            Triple("nobody", "localhost:$PORT", "bad_credentials"), Triple("demo", "localhost:$PORT/panel/bootstrap?", "malformed"),
            Triple("demo", "localhost:1", "device_unreachable"),
        )) {
            // Each case replaces the "Home" link with another user or url before starting. The
            // empty email is what makes the demo case fail with email_required.
            app.link.setEmail("")
            blocking { app.providers.connect("Home", user, url, null, user, "", false) }
            app.link.start()
            settle { app.link.state.value.error == key }
        }
    }

    @Test fun verifyCodeRegistersTheDevice() {
        val app = start()
        app.addHome()
        app.link.setEmail("me@home.tv ")
        app.link.start()
        settle { app.link.state.value.step == LinkStep.CODE }
        app.link.verify("wrong")
        settle { app.link.state.value.error == "invalid_code" }
        // The stub server keeps the code it issued for each email.
        app.link.verify(server.codes.getValue("me@home.tv"))
        // Waits for the server record too, since registration runs after DONE is set in the same
        // coroutine.
        settle { app.link.state.value.step == LinkStep.DONE && server.devices.getJSONObject(MAC).has("email") }
        assertEquals("me@home.tv", server.devices.getJSONObject(MAC).getString("email"))
        assertEquals("me@home.tv", app.devices.findLink("Home")!!.email)
        assertEquals("me@home.tv", prefs.getString("field3", null))
        // The names table must be empty after linking.
        SearchDatabase(RuntimeEnvironment.getApplication()).use { assertEquals(0L, DatabaseUtils.queryNumEntries(it.readableDatabase, "names")) }
    }
}
