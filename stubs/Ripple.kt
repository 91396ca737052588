// Stands in for Compose's interactions, ripple node and layer, and Animatable with its tween specs,
// under the shrunk names the ripple collectors use.
package unnamed

import java.util.concurrent.atomic.AtomicInteger

interface u90
class c00 : u90
class d00(@JvmField val a: c00) : u90
class o50 : u90
class p50(@JvmField val a: o50) : u90
class hv : u90
class iv(@JvmField val a: hv) : u90
class gv(@JvmField val a: hv) : u90

/** Pressed state. */
typealias gn0 = MutableStateRef

/** An interaction the ripple itself handles. */
class cy0 : u90

fun interface es {
    fun a(): Any?
}

/** The ripple node: [y0] takes interactions once ready ([z]), [A] keeps them until then; [w] is its layer. */
abstract class m8(@JvmField val s: Any?, @JvmField val v: es) {
    @JvmField var z = false
    @JvmField val A = ArrayList<cy0>()
    @JvmField var w: mh? = null
    @JvmField var r = false
    abstract fun y0(interaction: cy0)
}

fun ArrayList<cy0>.a(interaction: cy0) {
    add(interaction)
}

object n5 {
    /** Asks the node to redraw. */
    @JvmStatic fun H(node: m8) {
        node.r = true
    }
}

/** The state layer: a and b from the node, c its alpha, d the active interactions, e the shown one. */
class mh {
    @JvmField var a: Any? = null
    @JvmField var b: Any? = null
    @JvmField var c: p9? = null
    @JvmField var d: Any? = null
    @JvmField var e: Any? = null
}

/** A packed offset: x in the high 32 bits, y in the low. */
class dq0(@JvmField val a: Long)

/** Converts values to float vectors and back; [a] is the Float one. */
class bp1(@JvmField val f: (Any?) -> FloatArray, @JvmField val g: (FloatArray) -> Any?) {
    companion object {
        @JvmField val a = bp1({ floatArrayOf(it as Float) }, { it[0] })
    }
}

/** A tween: [a] ms with easing [b]. */
class tl1(@JvmField val a: Int, @JvmField val b: (Float) -> Float, flags: Int)

object mw {
    @JvmField val c: (Float) -> Float = { it }
}

object b31 {
    @JvmField val a = tl1(15, mw.c, 2)
}

/** An animatable: [d] its value, [e] a snap that stops a running animation. */
class p9(initial: Any?, private val converter: bp1, threshold: Float, flags: Int) {
    @Volatile private var value = initial
    private val run = AtomicInteger()

    fun d(): Any? = value

    fun e(target: Any?) {
        run.incrementAndGet()
        value = target
    }

    /** Runs the tween on the frame clock; a later snap or animation stops it. */
    suspend fun animateTo(target: Any?, spec: tl1) {
        val id = run.incrementAndGet()
        val from = value
        animate(0f, 1f, 0f, TweenSupport.tween(spec.a, spec.b, 2)) { t, _ ->
            if (run.get() == id) value = if (t == 1f) target else lerp(converter.f(from), converter.f(target), t)
            run.get() == id
        }
    }

    private fun lerp(x: FloatArray, y: FloatArray, t: Float) = converter.g(FloatArray(x.size) { x[it] + (y[it] - x[it]) * t })
}

/** Animates the layer's alpha to [target]. */
class le1(
    @JvmField val layer: mh,
    @JvmField val target: Float,
    @JvmField val spec: tl1,
    completion: ContinuationHandle?,
) : SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = le1(layer, target, spec, completion)
    override suspend fun body() = layer.c!!.animateTo(target, spec)
}

/** Variant 7 collects interaction source [a] into collector [b]; 19 fades layer [a] out with spec [b]. */
class h(@JvmField val a: Any?, @JvmField val b: Any?, completion: ContinuationHandle?, @JvmField val variant: Int) :
    SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = h(a, b, completion, variant)
    override suspend fun body() {
        if (variant == 19) (a as mh).c!!.animateTo(0F, b as tl1) else (a as hx0).collect(b as rz)
    }
}

/** Animates [animation] to the packed offset [target]. */
class n3(
    @JvmField val animation: p9,
    @JvmField val target: Long,
    completion: ContinuationHandle?,
    @JvmField val variant: Int,
) : SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = n3(animation, target, completion, variant)
    override suspend fun body() = animation.animateTo(dq0(target), b31.a)
}
