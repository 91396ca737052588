/*
 * Holds one target object whose type is chosen by an integer kind, and each method casts that
 * target to the type it needs, so a method called on an instance built for another kind fails with
 * a ClassCastException. The secondary constructors pick the kind and the target, and only the
 * single-integer constructor fills the target through initTarget. The password methods pair a
 * SharedPreferences target with an AES key from the Android keystore: setPassword stores a Base64
 * IV and ciphertext, and getPassword reverses that. Other methods adjust a DrawingContext's
 * canvas, track pointer state across calls, create instances reflectively or through an allocator,
 * and log install results.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Parcel
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.autofill.AutofillManager
import androidx.profileinstaller.ProfileInstallReceiver
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.security.Key
import java.security.KeyStore
import java.util.Arrays
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReadWriteLock
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.coroutines.coroutineContext

/**
 * The kind is fixed at construction and decides which methods are usable; target is mutable and is
 * replaced by the constructors that take a Context, an Application or model arguments.
 */
class SecureStore private constructor(
    val kind: Int,
    var target: Any?,
    initialize: Boolean,
) : StartupHook, SuspendRunner, ResultListener, NodeSetOwner, Toucher {

    /**
     * Only this constructor passes initialize = true, so it is the only one whose target is built
     * by initTarget from the kind.
     */
    constructor(kind: Int) : this(kind, target = null, initialize = true)
    constructor(kind: Int, flag: Boolean) : this(kind, target = null, initialize = false)
    constructor(kind: Int, value: Any?) : this(kind, target = value, initialize = false)

    /**
     * Keeps the application context rather than the given one, so the instance does not hold an
     * Activity-scoped context.
     */
    constructor(context: Context) : this(13, target = null, initialize = false) {
        target = context.applicationContext
    }

    /**
     * The preferences opened here are the storage that getPassword and setPassword read and write.
     */
    constructor(application: Application) : this(8, target = null, initialize = false) {
        val context = application.applicationContext
        target = context.getSharedPreferences("qagent-credentials", Context.MODE_PRIVATE)
    }

    /**
     * Wraps the store, factory and extras in one provider, which createViewModel later uses to
     * look up or create models.
     */
    constructor(store: ModelStore, factory: ModelFactory, extras: ModelExtras) : this(1, target = null, initialize = false) {
        target = ModelProviderCore(store, factory, extras)
    }

    init {
        if (initialize) {
            initTarget()
        }
    }

    /**
     * Any kind not listed falls to the else branch, which builds a PoolState over the shared
     * TaskScheduler instance.
     */
    private fun initTarget() {
        when (kind) {
            10 -> target = NodeTreeSet(DepthOrder.comparator)
            19 -> {
                val values = ManagedValues()
                target = values
                // Entering is guarded, so the store is entered at most once here; the error is
                // reported if the values already claim to be in a composition.
                if (!values.entered) {
                    if (values.inComposition) {
                        Diagnostics.error("ManagedValuesStore tried to enter composition twice. Did you attempt to install the same store multiple times or into two compositions?")
                    }
                    values.enter()
                    values.inComposition = true
                }
            }

            20 -> {
                target = CopyOnWriteArrayList<Any>()
                HashMap<Any, Any>()
            }

            23 -> target = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ObjectPool(1)
            } else {
                ObjectPool(2)
            }

            24 -> target = LongKeyedArray()
            28 -> target = LinkedHashSet<Any>()
            else -> {
                val state = PoolState(TaskScheduler.instance)
                target = state
            }
        }
    }

    /**
     * The pool has zero core threads and at most one thread, and allowCoreThreadTimeOut lets that
     * thread end after 15 idle seconds, so initialisation work runs in the background one task at
     * a time.
     */
    override fun startInit(callback: LoaderCallback) {
        val threadFactory = NamedThreadFactory("EmojiCompatInitializer")
        val deque = LinkedBlockingDeque<Runnable>()
        val unit = TimeUnit.SECONDS
        val executor = ThreadPoolExecutor(0, 1, 15L, unit, deque, threadFactory)
        executor.allowCoreThreadTimeOut(true)
        // The executor is passed to the task along with the callback and this instance.
        executor.execute(InitTask(this, callback, executor))
    }

    /**
     * Target must be a suspend function taking a CheckedCollector; the collector is wrapped with
     * the caller's coroutine context.
     */
    override suspend fun runSuspend(collector: ValueCollector) {
        val safeCollector = CheckedCollector(collector, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            (target as suspend (CheckedCollector) -> Unit).invoke(safeCollector)
        } finally {
            // Runs in finally so the wrapper is released whether the target completes, throws or
            // is cancelled.
            safeCollector.releaseIntercepted()
        }
    }

    override fun logCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    /**
     * Codes outside the listed ones log an empty message.
     */
    override fun onResult(code: Int, data: Any?) {
        val message = when (code) {
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            8 -> "RESULT_PARSE_EXCEPTION"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            1 -> "RESULT_INSTALL_SUCCESS"
            7 -> "RESULT_IO_EXCEPTION"
            4 -> "RESULT_NOT_WRITABLE"
            else -> ""
        }
        when (code) {
            // Only codes 6, 7 and 8 are logged as errors, and for those data must be a Throwable
            // or null; every other code is logged at debug level.
            6, 7, 8 -> Log.e("ProfileInstaller", message, data as Throwable?)
            else -> Log.d("ProfileInstaller", message)
        }
        (target as ProfileInstallReceiver).setResultCode(code)
    }

    /**
     * Precondition: the node must be attached, otherwise StateChecks.fail is called before the
     * insert.
     */
    fun add2(node: DepthSortedNode) {
        if (!node.isAttached()) {
            StateChecks.fail("DepthSortedSet.add called on an unattached node")
        }
        (target as NodeTreeSet).add(node)
    }

    fun touch() {
        target as Touchable
    }

    fun writeByte2(value: Byte) {
        (target as Parcel).writeByte(value)
    }

    fun writeFloat2(value: Float) {
        (target as Parcel).writeFloat(value)
    }

    // Writes the unit type as a byte, followed by the value unless the type is zero.
    fun writeLong(packed: Long) {
        val type = PackedUnit.type(packed)
        val isZeroType = UnitType.same(type, 0L)
        var code = 0
        if (!isZeroType) {
            if (UnitType.same(type, 4294967296L)) {
                code = 1
            } else if (UnitType.same(type, 8589934592L)) {
                code = 2
            }
        }
        writeByte2(code.toByte())
        if (!UnitType.same(PackedUnit.type(packed), 0L)) {
            writeFloat2(PackedUnit.value(packed))
        }
    }

    /**
     * The model key is the fixed DefaultKey prefix plus a class name, so the same class always
     * maps to the same entry in the provider's store.
     */
    fun createViewModel(modelClass: ClassRef): StoredModel? {
        val provider = target as ModelProviderCore
        val name: String? = if (modelClass.jClass.isAnonymousClass || modelClass.jClass.isLocalClass) {
            null
        } else if (modelClass.jClass.isArray) {
            val componentType = modelClass.jClass.componentType
            val primitiveName = if (componentType.isPrimitive) ClassNames.kotlinName(componentType.name) else null
            primitiveName?.plus("Array") ?: "kotlin.Array"
        } else {
            // Non-array classes use the mapped Kotlin name when ClassNames has one, else the Java
            // canonical name.
            ClassNames.kotlinName(modelClass.jClass.name) ?: modelClass.jClass.canonicalName
        }
        return if (name != null) {
            provider.getModel(modelClass, "androidx.lifecycle.ViewModelProvider.DefaultKey:".plus(name))
        } else {
            Failures.argument("Local and anonymous classes can not be ViewModels")
            null
        }
    }

    override fun createInstance(): Any? {
        return when (kind) {
            // Kind 6 holds a Class and creates the instance through the shared allocator without
            // calling a constructor; any failure is rethrown with a message naming the type.
            6 -> {
                val type = target as Class<*>
                try {
                    InstanceAllocator.shared.allocate(type)
                } catch (ex: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of $type. Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        ex,
                    )
                }
            }

            else -> {
                // Every other kind holds a no-argument Constructor.
                val constructor = target as Constructor<*>
                try {
                    constructor.newInstance()
                } catch (ex: InstantiationException) {
                    throw RuntimeException("Failed to invoke constructor '" + ReflectionText.describe(constructor) + "' with no args", ex)
                } catch (ex: InvocationTargetException) {
                    // The InvocationTargetException itself is dropped and its cause is attached,
                    // so the exception thrown by the constructor body is what appears in the
                    // trace.
                    throw RuntimeException(
                        "Failed to invoke constructor '" + ReflectionText.describe(constructor) + "' with no args",
                        ex.cause,
                    )
                } catch (ex: IllegalAccessException) {
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.11.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        ex,
                    )
                }
            }
        }
    }

    /**
     * A load state of 1 returns a fixed true state at once; otherwise a mutable false state is
     * returned, and the registered callback updates it later.
     */
    fun acquireAsync(): StateValue {
        val loader = EmojiLoader.obtain()
        return if (loader.loadState() == 1) {
            FixedBoolState(true)
        } else {
            val state = StateFactory.mutable(java.lang.Boolean.FALSE)
            val callback = LoadCallback(state, this)
            (loader.lock as ReadWriteLock).writeLock().lock()
            try {
                // When the state is already 1 or 2, no later notification will come, so the
                // callback is posted to the main handler directly with the current state.
                if (loader.state == 1 || loader.state == 2) {
                    val handler: Handler = loader.mainHandler
                    val currentState = loader.state
                    val list = Arrays.asList(callback)
                    handler.post(ListenerDispatch(list, currentState, null))
                } else {
                    loader.callbacks.add(callback)
                }
            } finally {
                (loader.lock as ReadWriteLock).writeLock().unlock()
            }
            state
        }
    }

    /**
     * The arguments are insets: size packs width in the high 32 bits and height in the low 32 bits
     * as float bits, and left plus right is taken from the width and top plus bottom from the
     * height. With a size of 100 by 50, left 10, right 10, top 5 and bottom 5, the new size is 80
     * by 40 and the canvas moves by (10, 5).
     */
    fun setRect(left: Float, top: Float, right: Float, bottom: Float) {
        val context = target as DrawingContext
        val canvas = context.transform()
        val width = java.lang.Float.intBitsToFloat((context.size() shr 32).toInt()) - (right + left)
        val height = java.lang.Float.intBitsToFloat((context.size() and 0xffffffffL).toInt()) - (bottom + top)
        val widthBits = java.lang.Float.floatToRawIntBits(width).toLong() shl 32
        val newSize = widthBits or (java.lang.Float.floatToRawIntBits(height).toLong() and 0xffffffffL)
        // The comparison is written as not greater-or-equal, so both a negative and a NaN
        // dimension reach the failure.
        if (!(java.lang.Float.intBitsToFloat((newSize shr 32).toInt()) >= 0.0f) || !(java.lang.Float.intBitsToFloat((newSize and 0xffffffffL).toInt()) >= 0.0f)) {
            ArgumentChecks.fail("Width and height must be greater than or equal to zero")
        }
        context.setSize(newSize)
        canvas.translate(left, top)
    }

    /**
     * A missing IV or ciphertext returns an empty string, and so does any failure during decoding
     * or decryption, including a GCM tag mismatch or a missing key, because runCatching maps it to
     * the default.
     */
    fun getPassword(): String {
        val prefs = target as SharedPreferences
        val iv = prefs.getString("password_iv", null)
        return if (iv != null) {
            val ciphertext = prefs.getString("password_ciphertext", null)
            if (ciphertext != null) {
                runCatching {
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(
                        Cipher.DECRYPT_MODE,
                        getOrCreateKey(),
                        GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)),
                    )
                    val bytes = cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP))
                    String(bytes, Charsets.UTF_8)
                }.getOrDefault("")
            } else {
                ""
            }
        } else {
            ""
        }
    }

    fun notifyVisibility(view: View, virtualId: Int, isVisible: Boolean) {
        // notifyViewVisibilityChanged exists only from API 27, so on older devices the call does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            (target as AutofillManager).notifyViewVisibilityChanged(view, virtualId, isVisible)
        }
    }

    /**
     * The previous-pointer array in target persists between calls, so events must be passed in the
     * order they occur. Each sample is paired with its last recorded state, and only pointers that
     * are down stay recorded for the next event.
     */
    fun copyWithDelta(event: TaggedPair, mapper: PositionMapper): TaggedPair {
        val previous = target as LongKeyedArray

        @Suppress("UNCHECKED_CAST")
        val samples = event.first as List<PointerSample>
        val changes = LongKeyedArray(samples.size)
        val size = samples.size

        var i = 0
        while (i < size) {
            val sample = samples[i]
            val id = sample.id
            // A deleted slot can still hold the REMOVED marker, which is treated the same as no
            // entry.
            val index = SortedKeys.binarySearch(previous.keys, previous.count, id)
            var found: Any? = null
            if (index >= 0) {
                found = previous.values[index]
                if (found === SortedKeys.REMOVED) {
                    found = null
                }
            }
            val last = found as PreviousPointer?
            val uptime: Long
            val position: Long
            val down: Boolean
            // A pointer with no earlier record uses its own uptime and position as its previous
            // values, and its previous down flag is false.
            if (last == null) {
                uptime = sample.uptime
                position = sample.position
                down = false
            } else {
                uptime = last.uptime
                down = last.down
                // The stored position is in screen coordinates and is mapped to local coordinates
                // for the current layout.
                position = mapper.screenToLocal(last.screenPosition)
            }

            val changeId = sample.id
            changes.put(
                changeId,
                PointerChangeRecord(
                    changeId,
                    sample.uptime,
                    sample.position,
                    sample.down,
                    sample.pressure,
                    uptime,
                    position,
                    down,
                    sample.type,
                    sample.history,
                    sample.scrollDelta,
                    sample.originalPosition,
                ),
            )
            val isDown = sample.down
            // A pointer that is down is recorded for the next event, and a pointer that is up is
            // removed, so a later down with the same id starts fresh.
            if (isDown) {
                previous.put(id, PreviousPointer(sample.uptime, sample.screenPosition, isDown))
            } else {
                previous.remove(id)
            }

            i++
        }

        // The result keeps the original event next to the computed changes under tag 11.
        return TaggedPair(11, changes, event)
    }

    /**
     * Has the same attached-node precondition as add2, and returns whether the set held the node.
     */
    fun remove2(node: DepthSortedNode): Boolean {
        if (!node.isAttached()) {
            StateChecks.fail("DepthSortedSet.remove called on an unattached node")
        }
        return (target as NodeTreeSet).remove(node)
    }

    /**
     * An empty password removes the stored ciphertext, so a later getPassword returns an empty
     * string.
     */
    fun setPassword(password: String) {
        val prefs = target as SharedPreferences
        if (password.length == 0) {
            prefs.edit().remove("password_ciphertext").apply()
            return
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed in, so the cipher produces a fresh random one, which the keystore
        // requires by default for encryption keys; it must be saved for decryption.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val bytes = password.toByteArray(Charsets.UTF_8)
        val encrypted = cipher.doFinal(bytes)
        // apply writes asynchronously; the IV and ciphertext go in one edit so they are committed
        // together.
        prefs.edit().putString("password_iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString("password_ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP)).apply()
    }

    override fun toString(): String {
        return when (kind) {
            0 -> "Bradford"
            10 -> (target as NodeTreeSet).toString()
            else -> super.toString()
        }
    }

    /**
     * Scales about the pivot, which packs x in the high 32 bits and y in the low 32 bits as float
     * bits. With pivot (50, 20) and scale 2, the point (50, 20) stays fixed and (60, 20) maps to
     * (70, 20).
     */
    fun transform(scaleX: Float, scaleY: Float, pivot: Long) {
        val canvas = (target as DrawingContext).transform()
        val pivotX = java.lang.Float.intBitsToFloat((pivot shr 32).toInt())
        val pivotY = java.lang.Float.intBitsToFloat((pivot and 0xffffffffL).toInt())
        canvas.translate(pivotX, pivotY)
        canvas.scale(scaleX, scaleY)
        canvas.translate(-pivotX, -pivotY)
    }

    fun translate(dx: Float, dy: Float) {
        (target as DrawingContext).transform().translate(dx, dy)
    }

    companion object {
        /**
         * A kind-0 instance whose target is a nine-element float array; toString returns its fixed
         * label.
         */
        @JvmField
        val bradford = SecureStore(
            0,
            floatArrayOf(
                0.8951f,
                -0.7502f,
                0.0389f,
                0.2664f,
                1.7135f,
                -0.0685f,
                -0.1614f,
                0.0367f,
                1.0296f,
            ),
        )

        @JvmField
        val sharedPool = ObjectPool(29)

        @JvmStatic
        fun getOrCreateKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // An AndroidKeyStore must be loaded before use, and it takes a null parameter.
            keyStore.load(null)
            val stored: Key? = keyStore.getKey("qagent-mobile-basic-auth", null)
            val key = if (stored is SecretKey) stored else null

            key?.let { return it }

            val keyGenerator =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            // The key allows only encryption and decryption in GCM mode with no padding, which
            // matches the cipher string used by getPassword and setPassword.
            val parameters =
                KeyGenParameterSpec.Builder(
                    "qagent-mobile-basic-auth",
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build()
            keyGenerator.init(parameters)
            val newKey = keyGenerator.generateKey()

            return newKey
        }
    }
}
