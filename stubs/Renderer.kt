// Stands in for Compose's composer, composition locals, Text and Icon composables and vector icons:
// composables become plain Android Views in the composer's current ViewGroup.
package unnamed

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Imitates Compose's composer, composition locals, Text, Icon and vector icons by building plain
 * Android Views under the composer's current ViewGroup on each render. Locals live in a map,
 * groups serve only to build text-field keys, and icons are path lists drawn onto a 24 by 24
 * canvas.
 */
class Local(val default: () -> Any?)

object OwnerLocals {
    @JvmField val LOCAL_OWNER = Local { null }
}

object AndroidLocals {
    @JvmField val LOCAL_VIEW = Local { null }
}

object TypographyLocals {
    @JvmField val LOCAL_TYPOGRAPHY = Local { AppTypography() }
}

class AppTypography {
    @JvmField val titleStyle = TextStyle(22f, fontWeight = FontWeights.BOLD)
}

object FontWeights {
    const val BOLD = 700
}

object ChangeFlags {
    // Only the force bit carries into a call made from another scope.
    @JvmStatic fun update(flags: Int) = flags and 1
}

/** An EditText that reports each change of its text to the current [onChange]. */
class InputField(context: Context) : EditText(context) {
    var last: String? = null
    var onChange: ((String) -> Unit)? = null

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, after: Int) {
        onChange?.invoke(text.toString())
    }
}

/** Each [render] rebuilds the views under root; text fields are kept by key while they are rendered. */
class UiComposer(val root: ViewGroup) {
    val context: Context get() = root.context
    var parent = root
    private val locals = hashMapOf<Local, Any?>(AndroidLocals.LOCAL_VIEW to root)
    private val groups = ArrayList<Int>()
    private val fields = HashMap<String, InputField>()
    private val used = HashSet<String>()

    fun provide(local: Local, value: Any?) {
        locals[local] = value
    }

    /**
     * Here an unprovided local calls its default factory on every read, so each read of the
     * typography local makes a new object, while Compose computes the default once and reuses it.
     */
    fun consume(local: Local) = if (local in locals) locals[local] else local.default()

    // Views are rebuilt on every run, so there is never an earlier group to keep.
    fun shouldRender(force: Int, changed: Boolean) = true

    /**
     * Does nothing here, unlike Compose's composer, which skips over the rest of the current
     * group.
     */
    fun skipToGroupEnd() {}

    fun startReplaceGroup(key: Int) {
        groups.add(key)
    }

    fun endReplaceGroup(changed: Boolean) {
        groups.removeAt(groups.size - 1)
    }

    fun render(content: (UiComposer) -> Unit) {
        val focused = root.findFocus()
        root.removeAllViews()
        parent = root
        used.clear()
        content(this)
        fields.keys.retainAll(used)
        if (focused is InputField && focused in fields.values) focused.requestFocus()
    }

    fun <V : View> add(view: V, weight: Float = 0f): V {
        val p = parent
        if (weight > 0f && p is LinearLayout) {
            view.layoutParams = if (p.orientation == LinearLayout.VERTICAL) LinearLayout.LayoutParams(-1, 0, weight)
            else LinearLayout.LayoutParams(0, -2, weight)
        }
        p.addView(view)
        return view
    }

    fun <V : ViewGroup> group(view: V, weight: Float = 0f, content: () -> Unit): V {
        add(view, weight)
        val outer = parent
        parent = view
        content()
        parent = outer
        return view
    }

    fun column(weight: Float = 0f, content: () -> Unit) =
        group(LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }, weight, content)

    fun row(content: () -> Unit) = group(LinearLayout(context), 0f, content)

    fun clickable(onClick: () -> Unit, content: () -> Unit) =
        group(FrameLayout(context).apply { setOnClickListener { onClick() } }, 0f, content)

    /** The text follows [value] only when the value changed since the last run; typing is reported to [onChange]. */
    fun textField(key: String, value: String, hint: String = "", type: Int = InputType.TYPE_CLASS_TEXT, weight: Float = 0f, onChange: (String) -> Unit = {}): EditText {
        val k = groups.joinToString("/", postfix = key)
        used.add(k)
        val field = fields.getOrPut(k) { InputField(context).apply { this.hint = hint; inputType = type } }
        (field.parent as? ViewGroup)?.removeView(field)
        field.onChange = null
        if (value != field.last && value != field.text.toString()) field.setText(value)
        field.last = value
        field.onChange = onChange
        return add(field, weight)
    }
}

open class UiModifier(val width: Float, val height: Float)

object EmptyModifier : UiModifier(Float.NaN, Float.NaN)

object UiHelpers {
    /**
     * Drops the incoming modifier and keeps only the size, whereas Compose's size modifier adds
     * onto the chain it is given.
     */
    @JvmStatic fun withSize(modifier: UiModifier, width: Float, height: Float) = UiModifier(width, height)

    @JvmStatic fun areEqual(a: Any?, b: Any?) = a == b
}

private fun View.sized(modifier: UiModifier?) {
    val density = resources.displayMetrics.density
    // Sets only a minimum size in pixels, whereas Compose's size modifier fixes both dimensions.
    modifier?.let { minimumWidth = (it.width * density).toInt(); minimumHeight = (it.height * density).toInt() }
}

object TextLabel {
    // Zero and null arguments keep the defaults.
    @JvmStatic
    fun render(
        text: String, modifier: UiModifier?, color: Long, fontSize: Long, fontWeight: Int?, letterSpacing: Long,
        lineHeight: Long, overflow: Int, softWrap: Boolean, maxLines: Int, minLines: Int, style: TextStyle?,
        composer: UiComposer, changed: Int, changed1: Int, defaults: Int,
    ): TextView = composer.add(TextView(composer.context).apply {
        // Here fontSize, letterSpacing, lineHeight, overflow, softWrap and minLines are ignored,
        // while Compose's Text applies them.
        this.text = text
        sized(modifier)
        if (color != 0L) setTextColor(color.toInt())
        style?.let { textSize = it.fontSize }
        if ((fontWeight ?: style?.fontWeight ?: 400) >= FontWeights.BOLD) setTypeface(typeface, Typeface.BOLD)
        if (maxLines > 0) this.maxLines = maxLines
    })
}

object Colors {
    const val BLACK = -0x1000000
}

object PathDefaults {
    const val FILL_TYPE = 0
}

class SolidBrush(val color: Int)

sealed class PathNode
class MoveToNode(val x: Float, val y: Float) : PathNode()
class LineToNode(val x: Float, val y: Float) : PathNode()
class RelativeHorizontalNode(val dx: Float) : PathNode()
class RelativeVerticalNode(val dy: Float) : PathNode()
class HorizontalToNode(val x: Float) : PathNode()
object CloseNode : PathNode()

class PathBuilder(defaults: Int) {
    @JvmField val nodes = ArrayList<PathNode>()

    fun moveTo(x: Float, y: Float) = nodes.add(MoveToNode(x, y))
    fun lineTo(x: Float, y: Float) = nodes.add(LineToNode(x, y))
    fun horizontalLineToRelative(dx: Float) = nodes.add(RelativeHorizontalNode(dx))
    fun verticalLineToRelative(dy: Float) = nodes.add(RelativeVerticalNode(dy))
    fun close() = nodes.add(CloseNode)
}

/** Paths in a 24 by 24 viewport. */
class IconVector(val name: String, val paths: List<Pair<List<PathNode>, SolidBrush>>)

class VectorBuilder(private val name: String, autoMirror: Boolean) {
    private val paths = ArrayList<Pair<List<PathNode>, SolidBrush>>()

    fun build() = IconVector(name, paths)

    companion object {
        @JvmStatic fun addPath(builder: VectorBuilder, nodes: List<PathNode>, brush: SolidBrush) {
            builder.paths.add(nodes to brush)
        }
    }
}

private fun pathOf(nodes: List<PathNode>): Path {
    val path = Path()
    var x = 0f
    var y = 0f
    var startX = 0f
    var startY = 0f
    for (node in nodes) {
        when (node) {
            is MoveToNode -> { x = node.x; y = node.y; startX = x; startY = y; path.moveTo(x, y); continue }
            CloseNode -> { x = startX; y = startY; path.close(); continue }
            is LineToNode -> { x = node.x; y = node.y }
            is RelativeHorizontalNode -> x += node.dx
            is RelativeVerticalNode -> y += node.dy
            is HorizontalToNode -> x = node.x
        }
        path.lineTo(x, y)
    }
    return path
}

class IconDrawable(icon: IconVector) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val paths = icon.paths.map { pathOf(it.first) to it.second.color }

    override fun draw(canvas: Canvas) {
        canvas.save()
        canvas.translate(bounds.left.toFloat(), bounds.top.toFloat())
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f)
        for ((path, color) in paths) {
            paint.color = color
            canvas.drawPath(path, paint)
        }
        canvas.restore()
    }

    override fun getIntrinsicWidth() = (24 * Resources.getSystem().displayMetrics.density).toInt()
    override fun getIntrinsicHeight() = intrinsicWidth
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(filter: ColorFilter?) { paint.colorFilter = filter }
    @Deprecated("Drawable API")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}

object IconView {
    @JvmStatic
    fun render(icon: IconVector, description: String?, modifier: UiModifier?, tint: Long, composer: UiComposer, changed: Int): ImageView =
        composer.add(ImageView(composer.context).apply {
            // The tint is ignored and paths draw in their own brush colour, whereas Compose's Icon
            // tints the vector.
            setImageDrawable(IconDrawable(icon))
            contentDescription = description
            sized(modifier)
        })
}

private fun icon(name: String, draw: PathBuilder.() -> Unit): IconVector {
    val builder = VectorBuilder(name, false)
    VectorBuilder.addPath(builder, PathBuilder(1).apply(draw).nodes, SolidBrush(Colors.BLACK))
    return builder.build()
}

object MenuIconHolder {
    @JvmField var cached: IconVector? = null
}

object IconSet {
    @JvmField var stopIcon: IconVector? = null
    private val settings by lazy {
        // A gear: eight teeth round a square hole drawn the other way round.
        icon("Filled.Settings") {
            for (i in 0 until 32) {
                val r = if (i % 4 < 2) 10.0 else 7.5
                val x = (12 + r * cos(i * PI / 16)).toFloat()
                val y = (12 + r * sin(i * PI / 16)).toFloat()
                if (i == 0) moveTo(x, y) else lineTo(x, y)
            }
            close()
            moveTo(10f, 10f)
            verticalLineToRelative(4f)
            horizontalLineToRelative(4f)
            verticalLineToRelative(-4f)
            close()
        }
    }

    @JvmStatic fun settingsIcon() = settings
}

object ComposeUtils {
    private val add by lazy {
        icon("Filled.Add") {
            moveTo(11f, 5f)
            horizontalLineToRelative(2f)
            verticalLineToRelative(6f)
            horizontalLineToRelative(6f)
            verticalLineToRelative(2f)
            horizontalLineToRelative(-6f)
            verticalLineToRelative(6f)
            horizontalLineToRelative(-2f)
            verticalLineToRelative(-6f)
            lineTo(5f, 13f)
            verticalLineToRelative(-2f)
            horizontalLineToRelative(6f)
            close()
        }
    }

    @JvmStatic fun addIcon() = add

    @JvmStatic fun listOf(items: Array<out Any?>): List<Any?> = items.toList()
}
