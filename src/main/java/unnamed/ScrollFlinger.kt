/*
 * Serves two unrelated roles through two constructors, with fields typed Any holding different
 * objects depending on which constructor ran. In the scroll role, flingAndSettle folds queued
 * wheel events into one and runs a FlingStepper under runAnimation. It then launches a
 * FlingRelease in the nested-scroll scope, using the tracked velocity or one derived from the
 * remaining delta. In the asset role, the second constructor stores an Executor, a diagnostics
 * listener, a path and a file, and picks a profile version from the SDK level. Each method casts
 * fields to the types from the constructor it expects.
 */
package unnamed

import android.content.res.AssetManager
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

class ScrollFlinger {
    var isRunning = false
    /**
     * Holds a ScrollController from the first constructor or an Executor from the second.
     */
    val executor: Any
    val listener: Any
    var assetPath: Any? = null
    /**
     * Holds an unlimited Channel of pending wheel events, or a File in the asset role.
     */
    val cacheFile: Any
    /**
     * Holds a DispatcherRef in the scroll role, or a ProfileVersions value, possibly null, in the
     * asset role.
     */
    val keyBytes: Any?
    var config: Any? = null
    var velocityTracker: Any? = null

    constructor(controller: ScrollController, callbacks: ScrollCallbacks, dispatcherRef: DispatcherRef, config: ScrollConfig) {
        executor = controller
        listener = callbacks
        keyBytes = dispatcherRef
        this.config = config
        cacheFile = Channel<Any?>(Channel.UNLIMITED)
        // Only this constructor creates the tracker, which applyVelocity and flingAndSettle rely
        // on.
        velocityTracker = PairedVelocityTracker(15)
    }

    constructor(manager: AssetManager, executor: Executor, listener: InstallDiagnostics, assetPath: String, cacheFile: File) {
        this.isRunning = false
        this.executor = executor
        this.listener = listener
        this.assetPath = assetPath
        this.cacheFile = cacheFile

        // S and above map to V_S. O and O_MR1 each get their own value. Levels between O_MR1 and S
        // map to V_P, so SDK 29 gets V_P. Levels below O give null.
        this.keyBytes = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> ProfileVersions.V_S
            Build.VERSION.SDK_INT == Build.VERSION_CODES.O -> ProfileVersions.V_O
            Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1 -> ProfileVersions.V_O_MR1
            Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 -> ProfileVersions.V_P
            else -> null
        }
    }

    @Throws(IOException::class)
    fun openAssetStream(manager: AssetManager, path: String): FileInputStream? =
        try {
            // A FileNotFoundException whose message mentions "compressed" is also reported to the
            // listener. Every FileNotFoundException yields null, while other IOExceptions
            // propagate.
            manager.openFd(path).createInputStream()
        } catch (e: FileNotFoundException) {
            val message = e.message
            if (message != null && message.contains("compressed")) {
                (listener as InstallDiagnostics).onCompressedAsset()
            }
            null
        }

    fun postEvent(type: Int, payload: Serializable) {
        (executor as Executor).execute(ResultTask(this, type, payload))
    }

    fun applyVelocity(velocity: WheelEvent) {
        val tracker = velocityTracker as PairedVelocityTracker
        val ts = velocity.timeMillis
        val packed = velocity.delta
        // the delta packs x in the high and y in the low 32 bits
        tracker.horizontal.addPoint(java.lang.Float.intBitsToFloat((packed shr 32).toInt()), ts)
        tracker.vertical.addPoint(java.lang.Float.intBitsToFloat((packed and 0xFFFFFFFFL).toInt()), ts)
    }

    suspend fun runAnimation(anim: ScrollController, stepper: FlingStepper) {
        // The flag stays true only while the scoped animation runs and is reset in finally, even
        // on failure.
        isRunning = true
        try {
            RuntimeSupport.runScoped(ScopedScroll(anim, stepper, null, 13))
        } finally {
            isRunning = false
        }
    }

    companion object {
        fun flingDelta(flinger: ScrollFlinger, session: ScrollSession, delta: Float): Float {
            val anim = flinger.executor as ScrollController
            // The reversal is applied both to the delta going in and to the offset that comes
            // back, so the caller gets the consumed amount in its own sign.
            val offset = anim.floatToOffset(anim.reverseIfNeeded(delta))
            val target = session.controller
            return anim.offsetToFloat(anim.reverseOffsetIfNeeded(ScrollController.performScroll(target, target.scrollScope, offset, 1)))
        }

        suspend fun flingAndSettle(flinger: ScrollFlinger, controller: ScrollController, initial: WheelEvent, threshold: Float, speed: Float) {
            val event = ObjectHolder(0)
            event.value = initial
            flinger.applyVelocity(initial)

            // Events already waiting in the channel are merged into the first event, and they also
            // feed the velocity tracker.
            val pending = consumeSequence(flinger.cacheFile as Channel<Any?>)
            if (pending != null) {
                flinger.applyVelocity(pending)
                event.value = (event.value as WheelEvent).merge(pending)
            }

            val targetDelta = FloatHolder()
            targetDelta.value = controller.offsetToFloat(controller.reverseOffsetIfNeeded((event.value as WheelEvent).delta))
            // A negligible total ends the fling with no animation and no release.
            if (CoreSupport.isNegligible(targetDelta.value)) return

            val animation = ObjectHolder(0)
            animation.value = AnimationSupport.newAnimation(0.0f, 0.0f, 30)

            val stepper = FlingStepper(targetDelta, animation, event, threshold, flinger, speed, controller)
            flinger.runAnimation(controller, stepper)

            val tracker = flinger.velocityTracker as PairedVelocityTracker
            var velocity = OffsetPacking.pack(tracker.horizontal.velocity(Float.MAX_VALUE), tracker.vertical.velocity(Float.MAX_VALUE))
            if (velocity == 0L) {
                // no tracked velocity: derive one from the remaining delta
                val limit = Math.min(Math.abs(targetDelta.value) / 100.0f, speed)
                val v = controller.reverseIfNeeded(Math.signum(targetDelta.value)) * limit * 1000.0f
                velocity = if (v == 0.0f) {
                    0L
                } else if (controller.orientation == ScrollAxis.Horizontal) {
                    OffsetPacking.pack(v, 0.0f)
                } else {
                    OffsetPacking.pack(0.0f, v)
                }
            }

            val dispatcher = (flinger.keyBytes as DispatcherRef).dispatcher as ScrollDispatcher
            // Without an attached dispatcher, the factory gives null and this throws.
            val scope = (dispatcher.attachment.scopeFactory as ScopeFactory).create() as CoroutineScope?
                ?: throw IllegalStateException("in order to access nested coroutine scope you need to attach dispatcher to the `Modifier.nestedScroll` first.")
            CoroutineBuilders.launch(scope, null, FlingRelease(dispatcher, velocity, null, 2), 3)
        }

        suspend fun checkSettled(
            flinger: ScrollFlinger,
            event: ObjectHolder,
            targetDelta: FloatHolder,
            controller: ScrollController,
            animation: ObjectHolder,
            timeout: Long
        ): Boolean {
            // A negative timeout returns false without waiting for an event.
            if (timeout < 0L) return false
            val next = RuntimeSupport.timeoutOrNull(timeout, NextEventReceiver(flinger, null, 5)) as WheelEvent?
            if (next == null) return false

            val immediate = (event.value as WheelEvent).immediate
            val delta = next.delta
            val timeMillis = next.timeMillis
            // The new event replaces the delta and time but keeps the earlier immediate flag.
            event.value = WheelEvent(delta, timeMillis, immediate)
            targetDelta.value = controller.offsetToFloat(controller.reverseOffsetIfNeeded(delta))
            // The animation restarts from zero because the new target is measured from this event
            // alone.
            animation.value = AnimationSupport.newAnimation(0.0f, 0.0f, 30)
            flinger.applyVelocity(next)
            // True sends FlingStepper through another pass.
            return !CoreSupport.isNegligible(targetDelta.value)
        }

        fun consumeSequence(channel: Channel<Any?>): WheelEvent? {
            val source = PollFunction(19, channel)
            var merged: WheelEvent? = null
            val iterator = SequenceSupport.iterator(PollingGenerator(source, null, 2))
            while (iterator.hasNext()) {
                var event = iterator.next() as WheelEvent
                // Polled events are merged in arrival order onto the running result, and an empty
                // channel returns null.
                if (merged != null) {
                    event = merged.merge(event)
                }
                merged = event
            }
            return merged
        }
    }
}
