/*
 * Draws the full-screen loading or load-failure view with its per-stage rows, and provides a
 * suspending helper that keeps retrying a focus request. LoadErrorScreen stacks a backdrop, logo,
 * title, body text, either a retry button or a progress bar, a row of InfoRow items built from the
 * stages, and an optional footnote. Each composable first folds its parameters into change bits
 * and skips its body when those bits and composer.D() allow. It then hands the scope from
 * composer.u() a restart object holding its arguments. The retry button shares its focus requester
 * with the FocusRetryEffect created alongside it.
 */
package com.evbetia.iptv.feature.home

import com.duplexplayer.tv.R
import com.evbetia.iptv.core.i18n.Strings
import com.evbetia.iptv.core.platform.LocalPlatform
import com.evbetia.iptv.core.platform.Platform
import com.evbetia.iptv.core.ui.AppColors
import com.evbetia.iptv.core.ui.ColorTokens
import com.evbetia.iptv.core.ui.UiComponents

import java.text.Format
import java.text.NumberFormat

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

import unnamed.a70
import unnamed.az
import unnamed.bl
import unnamed.d20
import unnamed.g32
import unnamed.hr
import unnamed.i20
import unnamed.i91
import unnamed.j53
import unnamed.jh2
import unnamed.k42
import unnamed.kl2
import unnamed.km2
import unnamed.l41
import unnamed.m20
import unnamed.ml2
import unnamed.np1
import unnamed.ny
import unnamed.pe2
import unnamed.pv0
import unnamed.ql3
import unnamed.rn2
import unnamed.t73
import unnamed.u33
import unnamed.ue2
import unnamed.ve
import unnamed.vn2
import unnamed.wm2
import unnamed.x63
import unnamed.xn2
import unnamed.yc1
import unnamed.z10
import unnamed.zk
import unnamed.zp1
import unnamed.zr1
import unnamed.zt0

// Tint of the check mark on finished stages.
val tintColor: Long = ql3.c(4284208762L)

/**
 * failed selects retry mode, firstLoad only affects the title, and a non-null message replaces the
 * default body text.
 */
fun LoadErrorScreen(
    progress: Float,
    stages: List<LoadStage>,
    footnote: String?,
    failed: Boolean,
    message: String?,
    onRetry: (() -> Unit)?,
    firstLoad: Boolean,
    composer: m20,
    changed: Int,
) {
    composer.Y(618963807)
    // Each parameter owns a three-bit field: progress at bits 0 to 2, stages at 3 to 5, and so on.
    // A check that returns true ORs the field's top bit (4, 32, ...) and a false one ORs its
    // middle bit (2, 16, ...).
    var dirty = changed or (if (composer.c(progress)) 4 else 2) or (if (composer.f(stages)) 32 else 16) or
        (if (composer.f(footnote)) 256 else 128) or (if (composer.g(failed)) 2048 else 1024) or
        (if (composer.f(message)) 16384 else 8192)
    // onRetry and firstLoad are checked only when changed has neither of the upper two bits of
    // their field set; the other five are checked every time.
    if ((changed and 0x30000) == 0) {
        dirty = dirty or (if (composer.h(onRetry)) 131072 else 65536)
    }
    val flags = if ((changed and 0x180000) == 0) dirty or (if (composer.g(firstLoad)) 1048576 else 524288) else dirty
    // 0x92493 is 599187, so the test needs bit 0 clear and the middle bit of all seven fields set,
    // meaning every check came out false. Only then, and if composer.D() is true, is Q called in
    // place of the body.
    if ((flags and 0x92493) == 599186 && composer.D()) {
        composer.Q()
    } else {
        val isTv = (composer.k(LocalPlatform.local) as Platform).isTv()
        // The NumberFormat is built once. When composer.M() returns the d20.a marker,
        // Strings.numberFormat() is called and stored with f0, and later passes read it back.
        var remembered = composer.M()
        val empty = d20.a
        if (remembered === empty) {
            remembered = Strings.numberFormat()
            composer.f0(remembered)
        }
        val format: Format = remembered as NumberFormat
        val boxPolicy = hr.d(u33.e, false)
        val rootHash = composer.P
        val rootLocals = composer.m()
        val rootModifier = np1.Q(composer, androidx.compose.foundation.layout.a.c)
        val factory = z10.b
        composer.a0()
        if (composer.O) {
            composer.l(factory)
        } else {
            composer.i0()
        }
        val setMeasurePolicy = z10.f
        vn2.m(composer, setMeasurePolicy, boxPolicy)
        val setLocals = z10.e
        vn2.m(composer, setLocals, rootLocals)
        val setHash = z10.g
        if (composer.O || !i91.k(composer.M(), rootHash)) {
            k42.o(rootHash, composer, rootHash, setHash)
        }
        val setModifier = z10.d
        vn2.m(composer, setModifier, rootModifier)
        val background = ColorTokens.Bg
        val boxScope = androidx.compose.foundation.layout.b.a
        UiComponents.backdrop(background, boxScope.b(), 0L, false, false, composer, 0, 28)
        val columnModifier = androidx.compose.foundation.layout.a.r(boxScope.a(u33.i), 32.0f, 0.0f, 2)
        val centerHorizontally = u33.r
        val columnPolicy = az.a(bl.b, centerHorizontally, composer, 48)
        val columnHash = composer.P
        val columnLocals = composer.m()
        val columnContent = np1.Q(composer, columnModifier)
        composer.a0()
        if (composer.O) {
            composer.l(factory)
        } else {
            composer.i0()
        }
        vn2.m(composer, setMeasurePolicy, columnPolicy)
        vn2.m(composer, setLocals, columnLocals)
        if (composer.O || !i91.k(composer.M(), columnHash)) {
            k42.o(columnHash, composer, columnHash, setHash)
        }
        vn2.m(composer, setModifier, columnContent)
        // Sizes follow the platform: TV gets a larger logo, title, gaps, bar and spacing
        // throughout.
        UiComponents.appLogo(if (isTv) 88.0f else 60.0f, composer, 0)
        val logoGap = if (isTv) 28.0f else 16.0f
        val modifier = zr1.d
        com.google.crypto.tink.shaded.protobuf.n.a(composer, androidx.compose.foundation.layout.a.i(modifier, logoGap))
        val titleSize = if (isTv) km2.n(32) else km2.n(24)
        // Example: failed true with firstLoad false picks reload_failed, failed with firstLoad
        // picks the first-load-failed title, and not failed picks the first-load title.
        val title = wm2.o(
            if (failed && firstLoad) R.string.home_first_load_failed_title
            else if (failed) R.string.reload_failed
            else R.string.home_first_load_title,
            composer
        )
        val white = ny.c
        km2.b(titleSize)
        val titleLineHeight = km2.u(titleSize and 0xff00000000L, t73.c(titleSize) * 1.15f)
        x63.b(
            title, null, white, titleSize, pv0.m, km2.g(-0.02), j53(3), titleLineHeight, 0, false, 0, 0, null, null,
            composer, 196992, 0, 129362
        )
        com.google.crypto.tink.shaded.protobuf.n.a(composer, androidx.compose.foundation.layout.a.i(modifier, 6.0f))
        val body: String
        // Only a null message falls back to a resource: the reload message when failed, the
        // first-load body otherwise. Each branch opens and closes a group with its own key.
        if (message == null) {
            composer.W(329976053)
            body = wm2.o(if (failed) R.string.reload_failed_message else R.string.home_first_load_body, composer)
            composer.p(false)
        } else {
            composer.W(329975712)
            composer.p(false)
            body = message
        }
        val bodyColor = AppColors.Dim
        val bodySize = km2.n(14)
        val bodyLineHeight = km2.n(19)
        x63.b(
            body, androidx.compose.foundation.layout.a.B(modifier, 0.0f, 460.0f, 1), bodyColor, bodySize, null, 0L,
            j53(3), bodyLineHeight, 0, false, 0, 0, null, null, composer, 3120, 6, 129520
        )
        com.google.crypto.tink.shaded.protobuf.n.a(
            composer,
            androidx.compose.foundation.layout.a.i(modifier, if (isTv) 26.0f else 16.0f)
        )
        // The retry button replaces the progress bar only when failed is true and onRetry is
        // non-null; failed without onRetry still shows the bar.
        if (failed && onRetry != null) {
            composer.W(1640291648)
            val cachedRequester = composer.M()
            // The requester comes from composer.M() or is made by i20.G. The effect holding it is
            // stored with f0 on the first pass, so later passes reuse the same one.
            val focusRequester = (if (cachedRequester === empty) i20.G(composer) else cachedRequester) as zt0
            var focusEffect = composer.M()
            if (focusEffect === empty) {
                focusEffect = FocusRetryEffect(23, null, focusRequester)
                composer.f0(focusEffect)
            }
            np1.f(composer, focusEffect as (Any?, Any?) -> Any?, Unit)
            // ((flags shr 15) and 0xe) moves onRetry's field bits down to the first argument's
            // field position.
            UiComponents.focusButton(
                onRetry,
                androidx.compose.ui.focus.a.b(androidx.compose.foundation.layout.a.A(modifier, 240.0f), focusRequester),
                false, false, 0.0f, HomeComposables.retryContent, composer, ((flags shr 15) and 0xe) or 0x30000, 28
            )
            composer.p(false)
        } else {
            composer.W(1640641545)
            // The bar is 420 by 7 on TV and 300 by 6 elsewhere, and flags and 0xe passes
            // progress's change bits on.
            UiComponents.progressBar(
                progress,
                androidx.compose.foundation.layout.a.i(
                    androidx.compose.foundation.layout.a.A(modifier, if (isTv) 420.0f else 300.0f),
                    if (isTv) 7.0f else 6.0f
                ),
                0L, 0L, composer, flags and 0xe, 12
            )
            composer.p(false)
        }
        val footnoteGap = 14.0f
        com.google.crypto.tink.shaded.protobuf.n.a(
            composer,
            androidx.compose.foundation.layout.a.i(modifier, if (isTv) 20.0f else 14.0f)
        )
        val rowPolicy = xn2.b(zk(10.0f, true, ve.o), u33.n, composer, 6)
        val rowHash = composer.P
        val rowLocals = composer.m()
        val rowContent = np1.Q(composer, modifier)
        composer.a0()
        if (composer.O) {
            composer.l(factory)
        } else {
            composer.i0()
        }
        vn2.m(composer, setMeasurePolicy, rowPolicy)
        vn2.m(composer, setLocals, rowLocals)
        if (composer.O || !i91.k(composer.M(), rowHash)) {
            k42.o(rowHash, composer, rowHash, setHash)
        }
        vn2.m(composer, setModifier, rowContent)
        composer.W(-1070855898)
        // Rows receive !failed as loading, so no spinner is shown once the screen is in the failed
        // state.
        for (stage in stages) {
            val label = wm2.o(stage.labelRes, composer)
            // Counts are shown only for finished stages.
            var count: Int? = stage.count
            val countText: String
            if (count != null) {
                if (!stage.done) {
                    count = null
                }
                // A null from format.format also falls back to the dash. Example: count 1200 with
                // done true gives the NumberFormat text, while done false gives the dash.
                countText = if (count != null) {
                    format.format(count) ?: "\u2014"
                } else {
                    "\u2014"
                }
            } else {
                countText = "\u2014"
            }
            InfoRow(label, countText, stage.done, stage.failed, !failed, composer, 0)
        }
        composer.p(false)
        composer.p(true)
        // Without a footnote, an empty keyed group is still opened and closed.
        if (footnote != null) {
            composer.W(1641449932)
            com.google.crypto.tink.shaded.protobuf.n.a(
                composer,
                androidx.compose.foundation.layout.a.i(modifier, if (isTv) 22.0f else footnoteGap)
            )
            val footnoteColor = ny.b(ny.c, 0.5f)
            val footnoteSize = km2.m(12.5)
            val footnoteLineHeight = km2.n(17)
            // (flags shr 6) and 0xe moves footnote's field bits to the first argument's position.
            x63.b(
                footnote, null, footnoteColor, footnoteSize, null, 0L, j53(3), footnoteLineHeight, 0, false, 0, 0, null,
                null, composer, ((flags shr 6) and 0xe) or 0xd80, 6, 129522
            )
            composer.p(false)
        } else {
            composer.W(1641775711)
            composer.p(false)
        }
        composer.p(true)
        composer.p(true)
    }
    // The restart object receives the original changed value, not the computed flags.
    val scope = composer.u()
    if (scope != null) {
        scope.d = LoadErrorScreenRestart(progress, stages, footnote, failed, message, onRetry, firstLoad, changed)
    }
}

fun InfoRow(
    label: String,
    value: String,
    done: Boolean,
    failed: Boolean,
    loading: Boolean,
    composer: m20,
    changed: Int,
) {
    composer.Y(458689426)
    // Five three-bit fields as in LoadErrorScreen, but here every check runs. 0x2493 is 9363, so
    // the skip test needs bit 0 clear and each field's middle bit set.
    val dirty = changed or (if (composer.f(label)) 4 else 2) or (if (composer.f(value)) 32 else 16) or
        (if (composer.g(done)) 256 else 128) or (if (composer.g(failed)) 2048 else 1024) or
        (if (composer.g(loading)) 16384 else 8192)
    if ((dirty and 0x2493) == 9362 && composer.D()) {
        composer.Q()
    } else {
        val shape = rn2.a(12.0f)
        val modifier = zr1.d
        val rowModifier = androidx.compose.foundation.layout.a.q(
            ue2.e(
                androidx.compose.foundation.a.b(zp1.v(modifier, shape), AppColors.Card, jh2.a),
                1.0f, AppColors.Line, shape
            ),
            16.0f, 10.0f
        )
        val centerVertically = u33.o
        val rowPolicy = xn2.b(zk(10.0f, true, ve.o), centerVertically, composer, 54)
        val hash = composer.P
        val locals = composer.m()
        val content = np1.Q(composer, rowModifier)
        val factory = z10.b
        composer.a0()
        if (composer.O) {
            composer.l(factory)
        } else {
            composer.i0()
        }
        vn2.m(composer, z10.f, rowPolicy)
        vn2.m(composer, z10.e, locals)
        val setHash = z10.g
        if (composer.O || !i91.k(composer.M(), hash)) {
            k42.o(hash, composer, hash, setHash)
        }
        vn2.m(composer, z10.d, content)
        // Icon precedence is done, then failed, then loading, then a plain outlined circle. For
        // example, done and failed both true shows the tinted check mark.
        if (done) {
            composer.W(-846991998)
            l41.a(i91.A(), null, androidx.compose.foundation.layout.a.w(modifier, 16.0f), tintColor, composer, 3504, 0)
            composer.p(false)
        } else if (failed) {
            composer.W(-846863875)
            val icon = g32.r()
            val iconColor = AppColors.Danger
            l41.a(icon, null, androidx.compose.foundation.layout.a.w(modifier, 16.0f), iconColor, composer, 432, 0)
            composer.p(false)
        } else if (loading) {
            composer.W(-846726483)
            val spinnerModifier = androidx.compose.foundation.layout.a.w(modifier, 14.0f)
            val white = ny.c
            pe2.a(spinnerModifier, white, 2.0f, ny.b(white, 0.3f), 0, composer, 3510, 16)
            composer.p(false)
        } else {
            composer.W(-1551324535)
            hr.a(
                ue2.e(androidx.compose.foundation.layout.a.w(modifier, 14.0f), 2.0f, ny.b(ny.c, 0.3f), rn2.a),
                composer, 0
            )
            composer.p(false)
        }
        // (dirty and 0xe) passes label's change bits to this text, and ((dirty shr 3) and 0xe)
        // below passes value's.
        x63.b(
            label, null, AppColors.Dim, km2.n(13), null, 0L, null, km2.n(17), 0, false, 1, 0, null, null, composer,
            (dirty and 0xe) or 0xc00, 3078, 121842
        )
        val white = ny.c
        val valueSize = km2.n(15)
        val valueLineHeight = km2.n(19)
        x63.b(
            value, null, white, valueSize, pv0.l, 0L, null, valueLineHeight, 0, false, 1, 0, null, null, composer,
            ((dirty shr 3) and 0xe) or 0x30d80, 3078, 121810
        )
        composer.p(true)
    }
    val scope = composer.u()
    if (scope != null) {
        scope.d = InfoRowRestart(label, value, done, failed, loading, changed)
    }
}

/** Requests focus up to 20 times, waiting 16 ms after each failed attempt. */
fun retryUntilSuccess(focusRequester: zt0, continuation: a70): Any? {
    // A frame whose label has the sign bit set is being resumed, so the bit is cleared and the
    // frame reused. Any other continuation gets a new FocusRetryContinuation wrapping it.
    val frame: FocusRetryContinuation =
        if (continuation is FocusRetryContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
            continuation.label -= Int.MIN_VALUE
            continuation
        } else {
            FocusRetryContinuation(continuation)
        }
    val result = frame.result
    val currentLabel = frame.label
    val maxAttempts: Int
    val requester: zt0
    var attempt: Int
    if (currentLabel != 0) {
        if (currentLabel != 1) {
            error("call to 'resume' before 'invoke' with coroutine")
        }
        // On resume the saved attempt is advanced by one, since the pause came after that attempt
        // failed.
        val previous = frame.attempt
        maxAttempts = frame.maxAttempts
        requester = frame.requester
        ml2.k(result)
        attempt = previous + 1
    } else {
        ml2.k(result)
        requester = focusRequester
        attempt = 0
        maxAttempts = 20
    }
    while (true) {
        // Example: if attempts 0 to 19 all fail, b() is called 20 times with 20 pauses. The next
        // attempt then reaches 20 and the function returns Unit without a 21st call.
        if (attempt >= maxAttempts) {
            return Unit
        }
        // A throw from requester.b() is wrapped in kl2 and counts as a failure; a normal return
        // ends the loop at once.
        val outcome: Any = try {
            requester.b()
            Unit
        } catch (e: Throwable) {
            kl2(e)
        }
        if (outcome !is kl2) {
            break
        }
        // The loop variables are saved in the frame and label set to 1 before yc1.D, and the
        // resume branch reads these back.
        frame.requester = requester
        frame.maxAttempts = maxAttempts
        frame.attempt = attempt
        frame.label = 1
        val delayed = yc1.D(16L, frame)
        if (delayed === COROUTINE_SUSPENDED) {
            return COROUTINE_SUSPENDED
        }
        // If yc1.D did not suspend, the attempt advances here, matching what the resume branch
        // does.
        attempt++
    }
    return Unit
}
