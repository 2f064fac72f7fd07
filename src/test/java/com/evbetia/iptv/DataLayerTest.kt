/*
 * Checks the data layer against the stub server: saving provider links through connect, reading
 * back their details, and registering the device. Each test starts MainActivity and then calls the
 * repositories directly inside blocking.
 */
package com.evbetia.iptv

import com.evbetia.iptv.domain.repo.BadCredentialsReason
import com.evbetia.iptv.domain.repo.LineError
import com.evbetia.iptv.domain.repo.LinkFailure
import com.evbetia.iptv.domain.repo.LinkOk
import com.evbetia.iptv.domain.repo.LinkRedirect
import com.evbetia.iptv.feature.providers.LinkDetails
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class DataLayerTest : AppTest() {
    @Test fun connectVerifiesSavesAndKeepsRedirects() {
        val app = start()
        val url = "localhost:$PORT"
        blocking {
            // A wrong password fails with BadCredentialsReason, and the next line shows that no
            // link is saved under that name.
            assertEquals(LinkFailure(BadCredentialsReason), app.providers.connect("Bad", "demo", url, null, "wrong", "", true))
            assertNull(app.devices.findLink("Bad"))
            // A line the server marks "Disabled" comes back as a LineError that carries that
            // status text.
            assertEquals(LinkFailure(LineError("Disabled")), app.providers.connect("Paused", "paused", url, null, "paused", "", true))
            assertEquals(LinkRedirect("http://$url/v2"), app.providers.connect("Moved", "moved", "$url/", null, "moved", "", true))
            // The redirect target is also kept in shared preferences under "redirect".
            assertEquals("http://$url/v2", prefs.getString("redirect", null))
            assertEquals(LinkOk, app.providers.connect("Home", "demo", " $url// ", null, "demo", "", true))
            assertEquals(LinkOk, app.providers.connect("Plain", "demo", url, "", "demo", "", false))
        }
        assertEquals("http://$url", app.devices.findLink("Home")!!.url)
        // A null agent with the last flag true is saved as the default agent. "Plain", saved with
        // an empty agent and the flag false, keeps it empty.
        assertEquals("IPTV/1.0.0-beta.12", app.devices.findLink("Home")!!.userAgent)
        assertEquals("", app.devices.findLink("Plain")!!.userAgent)
    }

    @Test fun loadLinkDetailsFindsSavedLinksOnly() {
        val app = start()
        blocking { app.providers.connect("Home", "demo", "localhost:$PORT", "Box/1", "demo", "http://epg", false) }
        assertNull(blocking { app.providers.loadLinkDetails("Away") })
        // Saved fields come back as given, with the server reduced to the host.
        assertEquals(LinkDetails("Home", "localhost", "demo", "xtream", "demo", "http://epg", "Box/1"), blocking { app.providers.loadLinkDetails("Home") })
    }

    @Test fun deviceRegistrationSendsTheCutPinUnlessSkippedAndIgnoresFailures() {
        val app = start()
        // A 200-character pincode; the server must receive only its first 180 characters.
        prefs.edit().putString("pincode", "7".repeat(200)).commit()
        blocking { app.devices.registerDevice("me@home.tv", MAC, false) }
        assertEquals("7".repeat(180), server.devices.getJSONObject(MAC).getString("pin"))
        // With the skip flag true, the record sent to the server has no pin at all.
        blocking { app.devices.registerDevice("me@home.tv", MAC, true) }
        assertFalse(server.devices.getJSONObject(MAC).has("pin"))
        server.stop()
        // With the server stopped, registration still returns normally instead of throwing.
        assertEquals(Unit, blocking { app.devices.registerDevice("me@home.tv", MAC, false) })
    }
}
