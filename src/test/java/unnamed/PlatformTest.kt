/*
 * Runs platform-facing pieces under Robolectric and checks them against fixed results: the
 * profile-installer broadcast with its newest ProfileInstaller log entry, the profile version
 * ScrollFlinger picks per SDK level, emoji loading, reflective construction through
 * createInstance, and SecureStore's drawing and parcel kinds. sdk() overwrites a JVM-wide static,
 * so the test puts the old level back in a finally block. Log checks read only the newest entry,
 * so each must come right after the call it checks.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Build
import android.os.Parcel
import android.util.Log
import androidx.profileinstaller.ProfileInstallReceiver
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.Executor
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.util.ReflectionHelpers.setStaticField

/**
 * n's initializer runs only inside a constructor, so create(6, ...) giving 0 shows that kind
 * builds the object without a constructor call, while kind 7 calls it and gets 1.
 */
class Counted { val n = 1 }

/**
 * Every construction throws IllegalStateException("boom"), which kind 7 must wrap as the cause of
 * its RuntimeException.
 */
class Boom { init { error("boom") } }

/**
 * Keeps translate and scale in m by pre-concatenating, so mapping a point through m applies the
 * last call first, as the canvas itself would.
 */
class RecordingCanvas : Canvas() {
    val m = Matrix()
    override fun translate(dx: Float, dy: Float) { m.preTranslate(dx, dy) }
    override fun scale(sx: Float, sy: Float) { m.preScale(sx, sy) }
}

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Writes Build.VERSION.SDK_INT by reflection; the change outlives the test unless it is
     * written back.
     */
    private fun sdk(level: Int) = setStaticField(Build.VERSION::class.java, "SDK_INT", level)

    /**
     * Takes the newest ProfileInstaller entry as type, message and throwable class; last() throws
     * if nothing was logged under that tag.
     */
    private fun lastLog() = ShadowLog.getLogsForTag("ProfileInstaller").last().run { listOf(type, msg, throwable?.javaClass) }

    private val store = SecureStore(2, null)

    /**
     * The Executor drops every task it is given, so nothing is ever run on it.
     */
    private fun flinger() = ScrollFlinger(app.assets, Executor {}, store, "", File(""))

    /**
     * The final receiver copies the broadcast's result code; -1 stays only if it never ran.
     */
    private fun install(): Int {
        var code = -1
        app.sendOrderedBroadcast(Intent(ProfileInstallReceiver.ACTION_INSTALL), null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) { code = resultCode }
        }, null, 0, null, null)
        // Robolectric delivers the ordered broadcast on the main looper, so without idling it code
        // would still be -1.
        idleMainLooper()
        return code
    }

    /**
     * a's raw bits go in the high 32 bits and b's in the low 32; the mask stops a negative b's
     * sign extension from overwriting a, e.g. pack(1f, 1f) is 0x3F8000003F800000.
     */
    private fun pack(a: Float, b: Float) = a.toRawBits().toLong() shl 32 or (b.toRawBits().toLong() and 0xffffffffL)

    @Test
    fun profileInstallReportsResults() {
        assertEquals(6, install())
        assertEquals(listOf(Log.ERROR, "RESULT_BASELINE_PROFILE_NOT_FOUND", FileNotFoundException::class.java), lastLog())
        val level = Build.VERSION.SDK_INT
        try {
            // Each flinger is built right after its sdk() call, so 26, 27, 30, 31 and 25 give V_O,
            // V_O_MR1, V_P, V_S and null, and the last level, 25, stays in force for the install
            // below.
            val versions = listOf(26, 27, 30, 31, 25).map { sdk(it); flinger().keyBytes }
            with(ProfileVersions) { assertEquals(listOf(V_O, V_O_MR1, V_P, V_S, null), versions) }
            assertEquals(3, install())
            assertEquals(listOf(Log.DEBUG, "RESULT_UNSUPPORTED_ART_VERSION", null), lastLog())
        } finally {
            sdk(level)
        }
        // The test expects null here, with the compressed-profile diagnostic as the newest log.
        assertNull(flinger().openAssetStream(app.assets, "geoid_map/README.md"))
        assertEquals(listOf(Log.DEBUG, "DIAGNOSTIC_PROFILE_IS_COMPRESSED", null), lastLog())
    }

    @Test
    fun emojiLoadsOnItsThread() {
        val loader = EmojiLoader.obtain()
        val pending = store.acquireAsync()
        assertEquals(false, pending.value)
        var thread = ""
        // The Runnable records the thread it runs on, expected to be EmojiCompatInitializer;
        // pending comes from the other store yet turns true, so the state it reads is not held per
        // instance.
        SecureStore(2, Runnable { thread = Thread.currentThread().name }).startInit(loader)
        // The loader sets its state, then posts to the main looper: wait until that post has run.
        waitFor { pending.value == true }
        assertEquals(listOf("EmojiCompatInitializer", true, true), listOf(thread, pending.value, store.acquireAsync().value))
    }

    private fun create(kind: Int, target: Any) = SecureStore(kind, target).createInstance()

    @Test
    fun createsInstances() {
        // Kind 7 takes a Constructor and calls it; kind 6 takes a Class and allocates it.
        assertEquals(1 to 0, (create(7, Counted::class.java.getDeclaredConstructor()) as Counted).n to (create(6, Counted::class.java) as Counted).n)
        val failed = assertThrows(RuntimeException::class.java) { create(7, Boom::class.java.getDeclaredConstructor()) }
        // The wrapper's message names the constructor, and the constructor's own exception is kept
        // as its cause.
        assertEquals("Failed to invoke constructor 'unnamed.Boom()' with no args" to "boom", failed.message to failed.cause?.message)
        val refused = assertThrows(RuntimeException::class.java) { create(6, Runnable::class.java) }
        assertTrue(refused.message!!.startsWith("Unable to create instance of interface java.lang.Runnable. Registering"))
    }

    @Test
    fun drawingAndUnits() {
        val canvas = RecordingCanvas()
        // The drawing area starts at 100 wide and 50 high.
        val context = DrawingContext(canvas, pack(100f, 50f))
        val drawing = SecureStore(3, context)
        drawing.setRect(10f, 5f, 10f, 5f)
        // Insets of 10+10 and 5+5 leave 100-20 by 50-10, that is 80 by 40.
        assertEquals(pack(80f, 40f), context.size())
        // Insets of 50 on each side leave no positive width, from the 80 left or the first 100,
        // and are rejected.
        assertThrows(IllegalArgumentException::class.java) { drawing.setRect(50f, 0f, 50f, 0f) }
        drawing.transform(2f, 3f, pack(1f, 1f))
        // The points fit the translate of 10, 5 from setRect, then a scale of 2 and 3 about the
        // pivot 1, 1: x 1 gives 10+1+2·0 = 11, y 2 gives 5+1+3·1 = 9.
        assertEquals(listOf(11f, 6f, 13f, 9f), floatArrayOf(1f, 1f, 2f, 2f).also { canvas.m.mapPoints(it) }.toList())

        val parcel = Parcel.obtain()
        // Read back, the first long gives byte 1 then 12f; the second, whose high half is 0, gives
        // byte 0 and no float, so 3f never reaches the parcel and dataAvail() is 0.
        SecureStore(4, parcel).run { writeLong((1L shl 32) or 12f.toRawBits().toLong()); writeLong(3f.toRawBits().toLong()) }
        parcel.setDataPosition(0)
        assertEquals(listOf<Any>(1.toByte(), 12f, 0.toByte(), 0), listOf(parcel.readByte(), parcel.readFloat(), parcel.readByte(), parcel.dataAvail()))
    }
}
