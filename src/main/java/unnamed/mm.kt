package unnamed

import com.evbetia.iptv.feature.home.retryUntilSuccess

/**
 * The app's merged lambda class, which R8 placed in `unnamed`. Variant 23 is the focus effect of
 * the retry button: it requests focus for the captured requester until that succeeds.
 */
class mm(@JvmField val variant: Int, completion: y60?, @JvmField val captured: Any?) : h33(2, completion), rx0 {
    @JvmField var label = 0

    override fun m(o: Any?, o1: Any?): Any? = (n(o1 as y60, o) as mm).q(od3.a)

    override fun n(completion: y60, value: Any?): y60 = mm(variant, completion, captured)

    override fun q(o: Any?): Any? {
        ml2.k(o)
        if (label == 0) {
            label = 1
            if (retryUntilSuccess(captured as zt0, this) === k80.COROUTINE_SUSPENDED) return k80.COROUTINE_SUSPENDED
        }
        return od3.a
    }
}
