// Stands in for AndroidX profile-installer, emoji2 and Compose draw/unit internals and Gson's
// instance allocator: the pieces SecureStore and ScrollFlinger call.
package unnamed

import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import java.io.Serializable
import java.lang.reflect.Constructor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.locks.ReadWriteLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import sun.misc.Unsafe

interface StartupHook {
    fun startInit(callback: LoaderCallback)
}

interface ResultListener {
    fun onResult(code: Int, data: Any?)
    fun logCompressed()
}

interface Toucher {
    fun createInstance(): Any?
}

typealias InstallDiagnostics = ResultListener

fun InstallDiagnostics.onCompressedAsset() = logCompressed()

// ART profile versions, as written in a profile header.
object ProfileVersions {
    @JvmField val V_O = version("005")
    @JvmField val V_O_MR1 = version("009")
    @JvmField val V_P = version("010")
    @JvmField val V_S = version("015")

    private fun version(digits: String) = byteArrayOf(*digits.toByteArray(), 0)
}

class ResultTask(private val flinger: ScrollFlinger, private val code: Int, private val data: Serializable) : Runnable {
    override fun run() = (flinger.listener as InstallDiagnostics).onResult(code, data)
}

class NamedThreadFactory(private val name: String) : ThreadFactory {
    override fun newThread(task: Runnable) = Thread(task, name)
}

interface LoaderCallback {
    fun onLoaded()
    fun onFailed(error: Throwable?)
}

// Runs the hook's loader (its target) on the executor's thread and reports to the callback.
class InitTask(private val hook: SecureStore, private val callback: LoaderCallback, val executor: ThreadPoolExecutor) : Runnable {
    override fun run() {
        val error = runCatching { (hook.target as Runnable).run() }.exceptionOrNull()
        if (error == null) callback.onLoaded() else callback.onFailed(error)
    }
}

// Load state: 0 loading, 1 loaded, 2 failed. Callbacks added while loading are told on the main thread.
class EmojiLoader private constructor() : LoaderCallback {
    @JvmField val lock: Any = ReentrantReadWriteLock()
    @JvmField var state = 0
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val callbacks = ArrayList<LoadCallback>()

    fun loadState(): Int {
        val read = (lock as ReadWriteLock).readLock()
        read.lock()
        try {
            return state
        } finally {
            read.unlock()
        }
    }

    override fun onLoaded() = finish(1, null)

    override fun onFailed(error: Throwable?) = finish(2, error)

    private fun finish(result: Int, error: Throwable?) {
        val write = (lock as ReadWriteLock).writeLock()
        write.lock()
        val waiting = try {
            state = result
            ArrayList(callbacks).also { callbacks.clear() }
        } finally {
            write.unlock()
        }
        mainHandler.post(ListenerDispatch(waiting, result, error))
    }

    companion object {
        private val instance by lazy { EmojiLoader() }

        /**
         * The loader is built on first use with no config; EmojiCompat.get throws until init has
         * run.
         */
        fun obtain() = instance
    }
}

class FixedBoolState(override val value: Boolean) : StateValue

object StateFactory {
    fun mutable(initial: Any?) = MutableStateRef(initial)
}

// Marks the state loaded and keeps the outcome as the store's fixed state.
class LoadCallback(private val state: MutableStateRef, private val store: SecureStore) {
    fun onInitialized() {
        state.value = true
        store.target = FixedBoolState(true)
    }

    fun onFailed(error: Throwable?) {
        store.target = FixedBoolState(false)
    }
}

class ListenerDispatch(private val callbacks: List<LoadCallback>, private val state: Int, private val error: Throwable?) : Runnable {
    override fun run() = callbacks.forEach { if (state == 1) it.onInitialized() else it.onFailed(error) }
}

// A pool of at most capacity objects; its callers only create it.
class ObjectPool(val capacity: Int)

class InstanceAllocator private constructor(private val unsafe: Unsafe) {
    /**
     * No check for abstract or interface types here; Gson's allocator rejects those before
     * allocating.
     */
    fun allocate(type: Class<*>): Any = unsafe.allocateInstance(type)

    companion object {
        val shared = InstanceAllocator(Unsafe::class.java.getDeclaredField("theUnsafe").run {
            isAccessible = true
            get(null) as Unsafe
        })
    }
}

object ReflectionText {
    fun describe(constructor: Constructor<*>) =
        constructor.declaringClass.name + constructor.parameterTypes.joinToString(", ", "(", ")") { it.simpleName }
}

// Size packs width and height float bits as SecureStore.setRect reads them.
class DrawingContext(private val canvas: Canvas, private var packedSize: Long) {
    fun transform() = canvas

    fun size() = packedSize

    fun setSize(size: Long) {
        packedSize = size
    }
}

object ArgumentChecks {
    fun fail(message: String) = Failures.argument(message)
}

// A text unit packs its type in bits 32-39 (0 none, 1 sp, 2 em) and its float value in the low 32.
object PackedUnit {
    fun type(packed: Long) = packed and 0xFF00000000L

    fun value(packed: Long) = Float.fromBits(packed.toInt())
}

object UnitType {
    fun same(a: Long, b: Long) = a == b
}
