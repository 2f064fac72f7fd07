// Stand-in: the obfuscated Kotlin stdlib and kotlinx.coroutines internals that the decompiled code
// calls and that no public name reaches. Each hands on to the real kotlin and kotlinx.coroutines.
@file:Suppress("ClassName")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.delay

/** ContinuationImpl: runs [q] on resume and hands its outcome on to [completion]. */
abstract class a70(@JvmField val completion: Continuation<Any?>?) : Continuation<Any?> {
    override val context: CoroutineContext get() = completion!!.context
    abstract fun q(o: Any?): Any?
    override fun resumeWith(result: Result<Any?>) {
        val out = try { q(result.getOrElse { kl2(it) }) } catch (e: Throwable) { kl2(e) }
        if (out === COROUTINE_SUSPENDED) return
        completion!!.resumeWith(if (out is kl2) Result.failure(out.e) else Result.success(out))
    }
}

/** SuspendLambda. */
abstract class h33(arity: Int, completion: Continuation<Any?>?) : a70(completion) {
    abstract fun n(completion: Continuation<Any?>, value: Any?): Continuation<Any?>
}

class kl2(@JvmField val e: Throwable)
object ml2 { fun k(o: Any?) { if (o is kl2) throw o.e } }

object yc1 {
    @Suppress("UNCHECKED_CAST")
    fun D(ms: Long, c: Continuation<Any?>): Any? = (suspend { delay(ms) }).startCoroutineUninterceptedOrReturn(c as Continuation<Unit>)
}
