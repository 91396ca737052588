// Stands in for the UI toolkit's node tree: nodes, their layout node and view, traversal keys, the
// styled node NodeElement builds, intrinsic measuring, and the hash and unit helpers it calls.
package unnamed

import android.os.Build
import android.view.View

open class UiNode {
    @JvmField var parent: UiNode? = null
    @JvmField var traverseKey: Any? = null
}

/** The node laying out its subtree in a view at a density. */
class LayoutNode(@JvmField var view: View, @JvmField var density: DensityInfo) : UiNode()

data class DensityInfo(val density: Float, val fontScale: Float)

object NodeTree {
    @JvmStatic
    fun requireLayoutNode(node: UiNode): LayoutNode =
        generateSequence(node) { it.parent }.firstNotNullOfOrNull { it as? LayoutNode } ?: throw IllegalStateException("Node is not attached")
}

object NodeViews {
    @JvmStatic fun requireView(node: UiNode): View = NodeTree.requireLayoutNode(node).view
}
typealias ViewLookup = NodeViews

class SemanticsKey(@JvmField val name: String)
object NodeKeys { @JvmField val POSITION = SemanticsKey("Position") }
object TraversalKeys { @JvmField val scrollContainerKey = Any() }

object NodeTraversal {
    /** Calls visitor with each ancestor carrying key, nearest first, until it returns false. */
    fun traverseAncestors(node: UiNode, key: Any, visitor: OneArgFunction) {
        var n = node.parent
        while (n != null && (n.traverseKey != key || visitor(n) != false)) n = n.parent
    }
}

class FlagHolder { @JvmField var flag = false }

/** Records that a node was found and stops the walk. */
class TraversalVisitor(private val found: FlagHolder, kind: Int) : OneArgFunction {
    override fun invoke(p1: Any?): Any? {
        found.flag = true
        return false
    }
}

abstract class NodeElementBase {
    abstract fun create(): UiNode
    abstract fun update(node: UiNode)
    abstract override fun equals(other: Any?): Boolean
    abstract override fun hashCode(): Int
}

data class NodeStyle(val elevation: Float, val cornerRadius: Float) {
    /** Styled handles are shown from API 28. */
    val isSupported: Boolean get() = Build.VERSION.SDK_INT >= 28
}

/** What a styled node shows in its view: its style at the density, between start and end. */
class NodeHandle(@JvmField val view: View, @JvmField val style: NodeStyle, @JvmField val density: DensityInfo) {
    @JvmField var start: Any? = null
    @JvmField var end: Any? = null
}

/** start and end give the handle's positions for a density. */
class StyledNode(@JvmField var start: OneArgFunction, @JvmField var end: OneArgFunction, @JvmField var spec: NodeStyle) : UiNode() {
    @JvmField var view: View? = null
    @JvmField var density: DensityInfo? = null
    @JvmField var handle: NodeHandle? = null

    /** Builds the handle anew for the current view and density. */
    fun recreateHandle() {
        val layout = NodeTree.requireLayoutNode(this)
        view = layout.view
        density = layout.density
        handle = NodeHandle(layout.view, spec, layout.density)
    }

    /** Moves the handle to the current positions, building it if there is none. */
    fun refreshHandle() {
        if (handle == null) recreateHandle()
        val h = handle!!
        h.start = start(h.density)
        h.end = end(h.density)
    }
}

/** Folds a field's hash into a running hash: (hash + field's hash) * multiplier. */
object HashUtil {
    @JvmStatic fun mixFloat(value: Float, hash: Int, multiplier: Int) = (hash + value.hashCode()) * multiplier
    @JvmStatic fun mixBoolean(hash: Int, multiplier: Int, value: Boolean) = (hash + value.hashCode()) * multiplier
    @JvmStatic fun mixLong(hash: Int, multiplier: Int, value: Long) = (hash + value.hashCode()) * multiplier
}

object DpUtils {
    /** Dp equality: a NaN equals a NaN. */
    @JvmStatic fun equal(a: Float, b: Float) = a.compareTo(b) == 0
}

/** A measurable's four intrinsic sizes, each for the given size of the other axis. */
interface IntrinsicMeasure {
    fun c0(size: Int): Int
    fun b0(size: Int): Int
    fun f(size: Int): Int
    fun U(size: Int): Int
}
