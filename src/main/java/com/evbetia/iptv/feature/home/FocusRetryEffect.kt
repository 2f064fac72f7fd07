package unnamed

import com.evbetia.iptv.feature.home.retryUntilSuccess
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * The app's merged lambda class, which R8 placed in `unnamed`. Variant 23 is the focus effect of
 * the retry button: it requests focus for the captured requester until that succeeds.
 */
class mm(@JvmField val variant: Int, completion: Continuation<Any?>?, @JvmField val captured: Any?) : h33(2, completion), (Any?, Any?) -> Any? {
    @JvmField var label = 0

    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?, o1: Any?): Any? = (n(o1 as Continuation<Any?>, o) as mm).q(Unit)

    override fun n(completion: Continuation<Any?>, value: Any?): Continuation<Any?> = mm(variant, completion, captured)

    override fun q(o: Any?): Any? {
        ml2.k(o)
        if (label == 0) {
            label = 1
            if (retryUntilSuccess(captured as zt0, this) === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        }
        return Unit
    }
}
