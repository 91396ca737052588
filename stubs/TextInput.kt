// Stands in for the UI toolkit's text input pieces: input sessions, the text field's session and
// value, and the text layout that ChatRequestCoroutine variants 0, 2 and 3 use.
package unnamed

import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.TextPaint
import android.view.View
import android.view.inputmethod.InputMethodManager
import kotlin.math.ceil
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow

fun interface ValueCallback { fun accept(value: Any?) }

data class Bounds(val left: Float, val top: Float, val right: Float, val bottom: Float)

// Variant 0: an input session.
interface InputSessionHost {
    val view: View
    /** Shows the input method for the request until the session is cancelled. */
    fun startInputMethod(request: InputMethodRequest, continuation: ContinuationHandle): Any?
}

interface ImeOptionsSource
class RequestCallback(@JvmField val source: ImeOptionsSource)
class InputMethodRequest(@JvmField val view: View, @JvmField val callback: RequestCallback, @JvmField val manager: InputMethodManagerRef)

class InputMethodManagerRef(@JvmField val view: View) {
    fun startStylusHandwriting() = view.context.getSystemService(InputMethodManager::class.java)!!.startStylusHandwriting(view)
}

/** The running session's request, and the stylus handwriting requests served while it runs. */
class InputSessionOwner {
    @Volatile @JvmField var activeSession: InputMethodRequest? = null
    @JvmField val handwriting = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
}

object InputFeatures {
    /** Stylus handwriting, from API 34. */
    @JvmField val isEnabled = Build.VERSION.SDK_INT >= 34
}

class InputSessionLaunchBlock(private val owner: InputSessionOwner, private val manager: InputMethodManagerRef, completion: ContinuationHandle?, arity: Int) : SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = InputSessionLaunchBlock(owner, manager, completion, 2)
    override suspend fun body(): Any? = owner.handwriting.collect { manager.startStylusHandwriting() }
}

// Variant 2: the text field's input session.
class FieldValue(@JvmField val text: String, @JvmField val selection: Long)
typealias FieldValueSnapshot = FieldValue
class InputOptions(@JvmField val imeOptions: Int, @JvmField val inputType: Int)

/** The platform's text input: shows a value with the options until stopped. */
interface InputService {
    fun startInput(value: FieldValue, options: InputOptions)
    fun stopInput()
}

class TextFieldSession(@JvmField val measureSpec: TextMeasureSpec) {
    /** The service of the running input, null when none runs. */
    @JvmField var input: InputService? = null
}

fun CommonFunctions.endSession(session: TextFieldSession) {
    session.input?.stopInput()
    session.input = null
}

class StateReader(private val state: StateValue, arity: Int) : () -> Any? {
    override fun invoke() = state.value
}

/** Emits the reader's value and then each change of it, checked once a frame. */
class SnapshotFlowBlock(private val reader: StateReader, completion: ContinuationHandle?) : SuspendBlock(completion) {
    override fun copy(completion: ContinuationHandle) = SnapshotFlowBlock(reader, completion)

    @Suppress("UNCHECKED_CAST")
    override suspend fun body(): Any? {
        var last: Any? = this
        // This stub polls every 16 ms. Compose's snapshotFlow re-reads after each applied snapshot
        // that changes a state it read, so a change undone within one poll is never emitted here.
        while (true) {
            val value = reader()
            if (value != last) (receiver as FlowCollector<Any?>).emit(value)
            last = value
            delay(16)
        }
    }
}

/** A cold flow: its block runs with each collector. */
class FlowWrapper(kind: Int, private val block: BinaryFunction) {
    fun collect(collector: FlowCollector<Any?>, continuation: ContinuationHandle) = callSuspend(continuation) { block.invokeSuspending(collector) }
}

/** Starts input with the field's value while the flag it gets is true; ends the session when it turns false. */
class SessionCollector(
    private val session: TextFieldSession,
    private val service: InputService,
    private val value: FieldValue,
    private val options: InputOptions,
    arity: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value != true) return CommonFunctions.endSession(session)
        service.startInput(this.value, options)
        session.input = service
    }
}

// Variant 3: bringing the cursor into view.
interface BringIntoViewTarget { fun bringIntoView(rect: Bounds, continuation: ContinuationHandle): Any? }

fun interface OffsetTranslator { fun toTransformed(offset: Int): Int }

class TextStyle(@JvmField val fontSize: Float, @JvmField val fontFamily: String? = null, @JvmField val fontWeight: Int = 400)
class TextMeasureSpec(@JvmField val style: TextStyle, @JvmField val density: DensityInfo, @JvmField val fontResolver: (String?) -> Typeface)

class LayoutResultHolder(@JvmField var layout: TextLayout)
class StyledText(@JvmField val content: String)
class LayoutInput(@JvmField val text: StyledText)

class TextLayout(private val layout: Layout) {
    @JvmField val input = LayoutInput(StyledText(layout.text.toString()))

    /** The cursor before offset: its x on the line, from the line's top to its bottom. */
    fun cursorRect(offset: Int): Bounds {
        val line = layout.getLineForOffset(offset)
        val x = layout.getPrimaryHorizontal(offset)
        return Bounds(x, layout.getLineTop(line).toFloat(), x, layout.getLineBottom(line).toFloat())
    }
}

/** A packed range: start in the high 32 bits, end in the low. */
object TextRanges {
    fun rangeMax(range: Long) = max((range shr 32).toInt(), range.toInt())
}

object TextSizing {
    /** Packed (width, height) in pixels of one line of default text in the style. */
    fun defaultSize(style: TextStyle, density: DensityInfo, fonts: (String?) -> Typeface): Long {
        val paint = TextPaint()
        paint.textSize = style.fontSize * density.fontScale * density.density
        paint.typeface = fonts(style.fontFamily)
        val metrics = paint.fontMetrics
        return ceil(paint.measureText("H")).toLong() shl 32 or ceil(metrics.descent - metrics.ascent).toLong()
    }
}
