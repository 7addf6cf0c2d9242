package ai.numbereight.sdk.engine.sensor

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.QoSLevel
import ai.numbereight.sdk.common.annotations.NativeHandle
import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.common.exceptions.QoSError
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.event.Event

import java.util.concurrent.TimeUnit

/**
 * A Sensor is a basic on-device widget that produces events.
 * For example, this could be a wrapper around the platform location APIs
 * of a platform
 *
 * Sensors MUST NOT take any dependencies - these should be implemented using
 * @see [CompoundSensor]
 */
abstract class Sensor : ISensor {
    companion object {
        const val LOG_TAG = "Sensor"

        /**
         * Runs when Sensor is first loaded, so the native library is loaded before any external
         * call such as create.
         */
        init {
            NumberEight.load()
        }
    }

    constructor(engine: Engine, platformServices: PlatformServicesBox, topic: String) {
        this.engine = engine
        create(engine, platformServices, topic)
    }

    /** Only creates the native sensor when [create] is true. */
    constructor(engine: Engine, platformServices: PlatformServicesBox, topic: String, create: Boolean) {
        this.engine = engine
        // CompoundSensor passes false and runs its own native create, so only one native object is
        // created.
        if (create) {
            this.create(engine, platformServices, topic)
        }
    }

    private external fun create(engine: Engine, platformServices: PlatformServicesBox, topic: String)

    @NativeHandle
    protected open fun onStart() {
    }

    @NativeHandle
    protected open fun onStop() {
    }

    /**
     * Called when a request for a sensor's last published event is received.
     *
     * If the sensor does not have an event of its own, it should just let the
     * system handle it
     */
    @NativeHandle
    protected open fun onRequest(callback: Engine.RequestCallback) {
        // If the engine holds no event for this topic, the callback is never called.
        val event = engine.get(topic)
        if (event != null)
            callback.call(event)
    }

    @NativeHandle
    @Suppress("UNUSED_PARAMETER")
    protected open fun onSetQoS(qos: QoSLevel): QoSError? {
        // The level is ignored, and null is returned, so no QoS error is reported.
        Log.d(LOG_TAG, "Sensor does not implement onSetQoS for topic $path")
        return null
    }

    /**
     * onStop runs before destroy releases the native sensor.
     */
    protected open fun finalize() {
        onStop()
        destroy()
    }

    private external fun destroy()

    @Throws(ChannelClosed::class)
    protected external fun publish(event: Event)

    @Throws(ChannelClosed::class)
    protected fun publish(value: NEType) {
        // Wraps the value in an Event with the fixed name "Sensor.publish".
        publish(Event("Sensor.publish", value))
    }

    private external fun everyMicros(interval: Long, task: Runnable): ByteArray

    protected fun every(interval: Long, timeUnit: TimeUnit, task: Runnable): ByteArray {
        // Converts to microseconds, so 2 SECONDS becomes 2_000_000. TimeUnit.toMicros saturates at
        // Long.MAX_VALUE on overflow. The returned bytes identify the task for cancelTask.
        return everyMicros(timeUnit.toMicros(interval), task)
    }

    protected fun every(interval: Long, timeUnit: TimeUnit, task: () -> Unit): ByteArray {
        return everyMicros(timeUnit.toMicros(interval), Runnable { task() })
    }

    protected external fun cancelTask(taskId: ByteArray)

    protected val engine: Engine

    override external fun close()

    override external fun request(callback: Engine.Callback)
    override external fun init()
    override val path: String
        external get

    override val id: Int
        external get

    override val topic: String
        external get

    override val isActive: Boolean
        external get

    override val isInitialized: Boolean
        external get

    @NativeHandle
    protected var mHandle = 0L
}
