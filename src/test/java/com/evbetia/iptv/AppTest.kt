package com.evbetia.iptv

import android.os.Looper
import com.evbetia.iptv.app.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import server.StubServer
import java.time.Duration

/** Starts the stand-in server on the panel's port and the app as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: StubServer
    private val started = ArrayList<ActivityController<MainActivity>>()
    val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("iptv", 0)

    @Before fun startServer() { server = StubServer(PORT) }

    @After fun stop() {
        started.forEach { it.pause().stop().destroy() }
        server.stop()
    }

    /** Starts MainActivity, with the seed's device MAC unless [mac] is null. */
    fun start(mac: String? = MAC): MainActivity {
        mac?.let { prefs.edit().putString("mac", it).commit() }
        return Robolectric.buildActivity(MainActivity::class.java).also { started += it }.setup().get().also { settle() }
    }

    /** Runs the main looper, its clock and the IO threads until [done] holds. */
    fun settle(done: () -> Boolean = { true }) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            Thread.sleep(10)
        }
        fail("never settled")
    }

    fun <T> blocking(block: suspend () -> T) = runBlocking { block() }

    /** Saves and activates the seed's demo line as "Home". */
    fun MainActivity.addHome() = blocking {
        providers.connect("Home", "demo", "localhost:$PORT", null, "demo", "", true)
        providers.activateLink("Home", "Home")
    }

    companion object {
        const val PORT = 8089
        const val MAC = "02:00:00:00:00:01"
    }
}
