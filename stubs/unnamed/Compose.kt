// Stand-in for Jetpack Compose under its obfuscated names: a recorder, not a renderer. One
// composition runs the composable once from scratch, builds a tree of nodes and can print it.
@file:Suppress("ClassName", "UNUSED_PARAMETER")

package unnamed

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The composer. */
class m20(@JvmField val context: Context, private val locals: Map<Any, Any?>) {
    class Node(@JvmField var name: String) {
        @JvmField val kids = ArrayList<Node>()
        @JvmField var mod = zr1.d
        @JvmField var focused = false
        fun all(): Sequence<Node> = sequenceOf(this) + kids.asSequence().flatMap { it.all() }
        fun print(sb: StringBuilder, depth: Int) {
            sb.append("  ".repeat(depth)).append(name)
            if (mod.toString().isNotEmpty()) sb.append(" [").append(mod).append(']')
            if (focused) sb.append(" [focused]")
            sb.append('\n')
            kids.forEach { it.print(sb, depth + 1) }
        }
    }

    class RecomposeScope { @JvmField var d: ((Any?, Any?) -> Any?)? = null }

    /** Where LaunchedEffect runs; [dispose] ends what this composition launched. */
    @JvmField val scope: CoroutineScope = MainScope()
    @JvmField var O = true
    @JvmField var P = 0
    private val root = Node("")
    private val stack = arrayListOf(root)

    fun Y(key: Int) {}
    fun W(key: Int) {}
    fun c(v: Float) = true
    fun f(v: Any?) = true
    fun g(v: Boolean) = true
    fun h(v: Any?) = true
    fun D() = false
    fun Q() {}
    fun k(local: Any): Any? = locals[local]
    fun M(): Any? = d20.a
    fun f0(v: Any?) {}
    fun m(): Any? = locals
    fun a0() {}
    fun i0() {}
    fun l(factory: Any) = Node("").let { stack.last().kids += it; stack += it }
    fun p(node: Boolean) { if (node) stack.removeAt(stack.size - 1) }
    fun u(): RecomposeScope? = RecomposeScope()

    fun set(what: String, v: Any?) {
        val n = stack.last()
        if (what == z10.f) n.name = v as String
        if (what == z10.d) n.mod = (v as zr1).also { m -> m.items.forEach { if (it is zt0) it.node = n } }
    }

    fun leaf(name: String, mod: zr1?) { l(z10.b); set(z10.f, name); set(z10.d, mod ?: zr1.d); p(true) }

    fun print() = StringBuilder().also { sb -> root.kids.forEach { it.print(sb, 0) } }.toString()

    /** Runs the onClick of the clickable node whose content shows [text]. */
    @Suppress("UNCHECKED_CAST")
    fun click(text: String) = (root.all().first { n -> n.mod.items.any { it is Function0<*> } && n.all().any { it.name == "Text \"$text\"" } }
        .mod.items.first { it is Function0<*> } as () -> Unit)()

    fun dispose() = scope.cancel()
}

object d20 { @JvmField val a = Any() }
object z10 { const val b = "factory"; const val d = "modifier"; const val e = "locals"; const val f = "policy"; const val g = "hash" }
object vn2 { fun m(c: m20, what: String, v: Any?) = c.set(what, v) }
object k42 { fun o(hash: Int, c: m20, key: Int, setter: String) {} }
object i91 { fun k(a: Any?, b: Any?) = a == b; fun A() = "Check" }
object g32 { fun r() = "Close" }
object np1 {
    fun Q(c: m20, m: zr1) = m
    /** LaunchedEffect. */
    @Suppress("UNCHECKED_CAST")
    fun f(c: m20, effect: (Any?, Any?) -> Any?, key: Any?) { c.scope.launch(block = effect as suspend CoroutineScope.() -> Unit) }
}
object i20 { fun G(c: m20) = zt0().also { c.f0(it) } }

/** FocusRequester: requestFocus fails until a composed node holds it. */
open class zt0 {
    @JvmField var node: m20.Node? = null
    /**
     * This only sets a flag on the holding node and never clears it on other nodes. In Compose,
     * moving focus takes it away from the previously focused node.
     */
    open fun b() { (node ?: throw IllegalStateException("FocusRequester is not initialized")).focused = true }
}

interface b03 { val value: Any? }
class vu1(v: Any?) : b03 { override var value: Any? = v }
class r62(private var n: Int) { fun e() = n; fun i(v: Int) { n = v } }

/** Modifier: a chain of items; strings print, others (focus requester, onClick) act. */
class zr1(@JvmField val items: List<Any>) {
    operator fun plus(o: Any) = zr1(items + o)
    override fun toString() = items.filterIsInstance<String>().joinToString(" ")
    companion object { @JvmField val d = zr1(emptyList()) }
}

object u33 { const val e = "TopStart"; const val i = "Center"; const val n = "Top"; const val o = "CenterVertically"; const val r = "CenterHorizontally" }
object bl { const val b = "Top" }
object ve { const val o = "Start" }
class zk(space: Float, rtl: Boolean, align: Any)
object hr { fun d(align: Any, propagate: Boolean) = "Box"; fun a(m: zr1, c: m20, changed: Int) = c.leaf("Box", m) }
object az { fun a(arrangement: Any, align: Any, c: m20, changed: Int) = "Column" }
object xn2 { fun b(arrangement: Any, align: Any, c: m20, changed: Int) = "Row" }
object ue2 { fun e(m: zr1, width: Float, color: Long, shape: Any) = m + "border" }
object zp1 { fun v(m: zr1, shape: Any) = m + "clip" }
object jh2 { @JvmField val a: Any = "RectangleShape" }
object rn2 { @JvmField val a: Any = "CircleShape"; fun a(radius: Float): Any = "RoundedCornerShape($radius)" }

/** Colours are plain ARGB longs. */
object ql3 { fun c(argb: Long) = argb }
object ny { @JvmField val c = 0xFFFFFFFFL; fun b(color: Long, alpha: Float) = (color and 0xFFFFFFL) or ((alpha * 255).toLong() shl 24) }

/** TextUnit: the unit in the high bits, the float value in the low 32. */
object km2 {
    fun u(type: Long, v: Float) = type or (v.toRawBits().toLong() and 0xFFFFFFFFL)
    fun n(v: Int) = u(0x100000000L, v.toFloat())
    fun m(v: Double) = u(0x100000000L, v.toFloat())
    fun g(v: Double) = u(0x200000000L, v.toFloat())
    fun b(v: Long) {}
}
object t73 { fun c(v: Long) = Float.fromBits(v.toInt()) }
object pv0 { const val l = "SemiBold"; const val m = "Bold" }
class j53(@JvmField val value: Int)
object wm2 { fun o(id: Int, c: m20): String = c.context.getString(id) }

/** Text. */
object x63 {
    /**
     * Only the text and modifier are recorded. Colour, size, weight, alignment, line limits and
     * style are ignored, whereas Compose's Text uses them to draw.
     */
    fun b(
        text: String, m: zr1?, color: Long, size: Long, weight: Any?, spacing: Long, align: j53?, lineHeight: Long,
        overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, onLayout: Any?, style: Any?, c: m20,
        changed: Int, changed1: Int, defaults: Int,
    ) = c.leaf("Text \"$text\"", m)
}
object l41 { fun a(icon: String, desc: String?, m: zr1, tint: Long, c: m20, changed: Int, defaults: Int) = c.leaf("Icon $icon", m) }
object pe2 { fun a(m: zr1, color: Long, stroke: Float, track: Long, cap: Int, c: m20, changed: Int, defaults: Int) = c.leaf("Spinner", m) }
