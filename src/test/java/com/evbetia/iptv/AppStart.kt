package com.evbetia.iptv

import org.junit.Test

/** The start, kept out of the normal run: `mvn -q test -Dtest=AppStart` prints the composed screen. */
class AppStart : AppTest() {
    @Test fun start() {
        val app = start(null)
        settle { app.channels.state.value.let { it.failed || it.done } }
        println(app.screen)
    }
}
