/*
 * Holds pieces LoadErrorScreen needs beyond its body. These are the retry button content, and
 * restart lambdas that compose a screen or row again from the arguments they captured. The saved
 * frame also lets retryUntilSuccess resume after a delay.
 */
package com.evbetia.iptv.feature.home

import com.duplexplayer.tv.R
import kotlin.coroutines.Continuation
import unnamed.a70
import unnamed.km2
import unnamed.m20
import unnamed.ny
import unnamed.pv0
import unnamed.wm2
import unnamed.x63
import unnamed.zt0

/** One step of the first load; [count] shows once the step is [done]. */
data class LoadStage(val labelRes: Int, val count: Int?, val done: Boolean, val failed: Boolean)

object HomeComposables {
    /**
     * One shared lambda, so the button content is the same object on each composition.
     */
    val retryContent: (m20, Int) -> Unit = { composer, _ ->
        x63.b(
            wm2.o(R.string.retry, composer), null, ny.c, km2.n(16), pv0.l, 0L, null, km2.n(20), 0, false, 1, 0, null,
            null, composer, 0, 0, 0
        )
    }
}

/** Composes [LoadErrorScreen] again with the same arguments. */
class LoadErrorScreenRestart(
    private val progress: Float, private val stages: List<LoadStage>, private val footnote: String?,
    private val failed: Boolean, private val message: String?, private val onRetry: (() -> Unit)?,
    private val firstLoad: Boolean, private val changed: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(o: Any?, o1: Any?): Any? {
        // The captured changed mask is passed back with its lowest bit set.
        LoadErrorScreen(progress, stages, footnote, failed, message, onRetry, firstLoad, o as m20, changed or 1)
        return Unit
    }
}

/** Composes [InfoRow] again with the same arguments. */
class InfoRowRestart(
    private val label: String, private val value: String, private val done: Boolean, private val failed: Boolean,
    private val loading: Boolean, private val changed: Int,
) : (Any?, Any?) -> Any? {
    override fun invoke(o: Any?, o1: Any?): Any? {
        InfoRow(label, value, done, failed, loading, o as m20, changed or 1)
        return Unit
    }
}

/** The suspended frame of [retryUntilSuccess]. */
class FocusRetryContinuation(continuation: Continuation<Any?>) : a70(continuation) {
    /**
     * Filled by retryUntilSuccess before each 16 ms delay and read back when it resumes at label
     * 1.
     */
    @JvmField var result: Any? = null
    @JvmField var label = 0
    @JvmField var attempt = 0
    @JvmField var maxAttempts = 0
    lateinit var requester: zt0

    override fun q(o: Any?): Any? {
        result = o
        // Setting the top bit tells retryUntilSuccess to reuse this frame, which clears it again,
        // e.g. label 1 becomes 1 or MIN_VALUE and then 1.
        label = label or Int.MIN_VALUE
        return retryUntilSuccess(requester, this)
    }
}
