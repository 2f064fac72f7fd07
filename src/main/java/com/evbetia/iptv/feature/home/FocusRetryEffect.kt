/*
 * A suspend block that runs retryUntilSuccess on the captured focus requester. invoke builds a new
 * copy bound to its completion and starts it. q moves label from 0 to 1 before the call, so a
 * resume returns Unit without retrying again.
 */
package com.evbetia.iptv.feature.home

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import unnamed.h33
import unnamed.ml2
import unnamed.zt0

/**
 * The focus effect of the retry button, [variant] 23: it requests focus for the captured requester
 * until that succeeds.
 */
class FocusRetryEffect(@JvmField val variant: Int, completion: Continuation<Any?>?, @JvmField val captured: Any?) : h33(2, completion), (Any?, Any?) -> Any? {
    @JvmField var label = 0

    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?, o1: Any?): Any? = (n(o1 as Continuation<Any?>, o) as FocusRetryEffect).q(Unit)

    override fun n(completion: Continuation<Any?>, value: Any?): Continuation<Any?> = FocusRetryEffect(variant, completion, captured)

    override fun q(o: Any?): Any? {
        ml2.k(o)
        if (label == 0) {
            label = 1
            if (retryUntilSuccess(captured as zt0, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        }
        return Unit
    }
}
