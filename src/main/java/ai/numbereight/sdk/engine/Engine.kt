package ai.numbereight.sdk.engine

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.BackgroundLooper
import ai.numbereight.sdk.common.QoSLevel
import ai.numbereight.sdk.common.annotations.NativeHandle
import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.common.exceptions.QoSError
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.event.Event
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Class that provides access to the inference engine.
 */
class Engine private constructor() : IEngine {
    /**
     * Kotlin code never assigns this field; only the external functions here use it.
     */
    @NativeHandle
    private var mHandle: Long = 0

    inner class Subscription : ISubscription {
        @NativeHandle
        private var mHandle: Long = 0

        /**
         * The getter is native: the initial value only fills the backing field, and each read
         * calls into native code.
         */
        override var topic: String = ""
            external get
            private set
        override var uuid: ByteArray = ByteArray(0)
            external get
            private set

        /**
         * ByteArray == compares references, so equality uses uuid content. Two wrappers around the
         * same subscription are then equal.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is Subscription) {
                return false
            }
            return uuid contentEquals other.uuid
        }

        /**
         * Kept consistent with equals so that hashed collections treat equal subscriptions as one
         * key.
         */
        override fun hashCode(): Int {
            return uuid.contentHashCode()
        }

        override external fun cancel()

        private external fun destroy()

        /**
         * Native resources are released when the collector finalizes this wrapper, which happens
         * at no predictable time.
         */
        protected fun finalize() {
            destroy()
        }

        @JvmName("getTopicDEPRECATED")
        @Deprecated(message = "Will be removed in 3.0", replaceWith = ReplaceWith("topic"))
        fun getTopic(): String {
            return topic
        }

        @JvmName("getUUIDDEPRECATED")
        @Deprecated(message = "Will be removed in 3.0", replaceWith = ReplaceWith("uuid"))
        fun getUUID(): String {
            val bytes = ByteBuffer.wrap(uuid)
            return UUID(bytes.long, bytes.long).toString()
        }
    }

    fun interface Callback {
        @NativeHandle
        fun call(topic: String, event: Event)
    }

    interface QoSCallback {
        @NativeHandle
        fun notifyQoSViolation(topic: String, error: QoSError)
    }

    inner class PublishChannel : IPublishChannel {
        @NativeHandle
        private var mHandle: Long = 0

        /**
         * Each of these getters is native. The Kotlin initial values only fill the backing fields
         * and are not what callers read.
         */
        override var id: Int = 0
            external get
            private set
        override var path: String = ""
            external get
            private set
        override var topic: String = ""
            external get
            private set
        override var uuid: ByteArray = ByteArray(0)
            external get
            private set
        override var isActive: Boolean = false
            external get
            private set
        override var isOpen: Boolean = false
            external get
            private set

        override external fun publish(event: Event)

        @Throws(ChannelClosed::class)
        override external fun close()

        private external fun destroy()

        protected fun finalize() {
            destroy()
        }

        /**
         * Same uuid-content equality as Subscription, so channels can be compared and hashed by
         * uuid.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is PublishChannel) return false
            return uuid contentEquals other.uuid
        }

        override fun hashCode(): Int {
            return uuid.contentHashCode()
        }

        @JvmName("getTopicDEPRECATED")
        @Deprecated(message = "Will be removed in 3.0", replaceWith = ReplaceWith("topic"))
        fun getTopic(): String {
            return topic
        }

        @JvmName("getIdDEPRECATED")
        @Deprecated(message = "Will be removed in 3.0", replaceWith = ReplaceWith("id"))
        fun getId(): Int {
            return id
        }

        @JvmName("getPathDEPRECATED")
        @Deprecated(message = "Will be removed in 3.0", replaceWith = ReplaceWith("path"))
        fun getPath(): String {
            return path
        }

        @JvmName("getUUIDDEPRECATED")
        @Deprecated(message = "Will be removed in 3.0", replaceWith = ReplaceWith("uuid"))
        fun getUUID(): String {
            val bytes = ByteBuffer.wrap(uuid)
            return UUID(bytes.long, bytes.long).toString()
        }

        @JvmName("isActiveDEPRECATED")
        @Deprecated(message = "Will be removed in 3.0", replaceWith = ReplaceWith("isActive"))
        fun isActive(): Boolean {
            return isActive
        }

        @JvmName("isOpenDEPRECATED")
        @Deprecated(message = "Will be removed in 3.0", replaceWith = ReplaceWith("isOpen"))
        fun isOpen(): Boolean {
            return isOpen
        }
    }

    interface RequestCallback {
        @NativeHandle
        fun call(event: Event)
    }

    interface EventHandler {
        @NativeHandle
        fun onRequest(callback: RequestCallback)

        @NativeHandle
        fun onSetQoS(qos: QoSLevel): QoSError?

        @NativeHandle
        fun onStart()

        @NativeHandle
        fun onStop()
    }

    private inner class NativeRequestCallback : RequestCallback {
        @NativeHandle
        private var mHandle: Long = 0

        override external fun call(event: Event)

        private external fun destroy()

        protected fun finalize() {
            destroy()
        }
    }

    companion object {
        val initTime: Long
        val deviceBootTime: Long

        @JvmStatic
        @get:JvmName("VERSION")
        val VERSION: String
            external get

        // Single instance of the engine (singleton)
        private val engine: Engine by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Engine() }

        /**
         * The SYNCHRONIZED lazy lets only one thread run the constructor, so create() runs once
         * and every caller gets the same instance.
         */
        @JvmStatic
        fun getInstance(): Engine {
            return engine
        }

        /**
         * Load the NumberEight native library.
         */
        init {
            // Must run before any external function, including the VERSION getter and create().
            // The companion initialiser runs on first use of the class, ahead of getInstance.
            NumberEight.load()

            // Wall-clock milliseconds when this class was first initialised.
            initTime = System.currentTimeMillis()
            // Boot time in wall-clock milliseconds is now minus the milliseconds elapsed since
            // boot. Example: now 1,700,000 and elapsedRealtime 200,000 give 1,500,000.
            deviceBootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        }
    }

    /**
     * Hidden constructor to implement singleton logic.
     */
    init {
        // Blocks the calling thread until create() has run on the background looper thread, so no
        // Engine is returned without its native part. This must not be called from that looper
        // thread: await() would block the very thread meant to run the posted task.
        val lock = ReentrantLock()
        val condition = lock.newCondition()
        var created = false

        // Create the native engine on the background looper thread and wait until it is done
        lock.withLock {
            val looper = BackgroundLooper.core()
            // 2 lies between Thread.MIN_PRIORITY (1) and NORM_PRIORITY (5), so all work on this
            // looper yields to normal-priority threads.
            looper.thread.priority = 2
            looper.handler.post {
                // The task takes the same lock, so it can only signal after await() below has
                // released it. A signal can therefore never arrive before the constructor is
                // waiting.
                lock.withLock {
                    create()
                    created = true

                    condition.signal()
                }
            }

            // Releases the lock while waiting, which lets the posted task enter. Waits again after a
            // spurious wakeup.
            while (!created) {
                condition.await()
            }
        }
    }

    private external fun create()

    private external fun destroy()

    /**
     * The companion keeps a strong reference to the singleton, so this does not run while the
     * class stays loaded.
     */
    protected fun finalize() {
        destroy()
    }

    /**
     * Enable add a group to the engine
     *
     * @param groupName The name of the group
     * @param topics A list of topics
     */
    override external fun addGroup(groupName: String, topics: List<String>)

    /**
     * Get the latest value of an event topic
     *
     * @param topic A specific topic, or path, to listen on (e.g mydata:myevent)
     * @return The latest event of the specified type or null if no event is available
     */
    override fun get(topic: String): Event? {
        return get(topic, null)
    }

    /**
     * Get the latest value of an event topic with a filter
     *
     * @param topic A specific topic, or path, to listen on (e.g mydata:myevent)
     * @param filter Apply templated filter to event data
     * @return The latest event of the specified type or null if no event is available
     */
    override external fun get(topic: String, filter: String?): Event?

    /**
     * Check whether a publisher exists for the given topic.
     *
     * @param topic The topic for which a publisher may exist. This must be a fully qualified topic
     *              (e.g "mypublisher:myevent").
     * @returns `true` if a publisher currently exists for the given topic, otherwise `false`.
     */
    override external fun publisherExists(topic: String): Boolean

    /**
     * Register an internal Publish Channel
     *
     * @param topic The topic to register
     * @returns The PublishChannel instance
     */
    override external fun registerPublisher(topic: String): PublishChannel

    /**
     * Register an external publisher with Publish Channel and an Event Handler
     *
     * @param topic The topic to register
     * @param eventHandler The methods to handle inference tasks
     * @returns PublishChannel instance
     */
    override external fun registerPublisher(topic: String, eventHandler: EventHandler): PublishChannel

    /**
     * Remove a group from the engine
     *
     * @param groupName The name of the group
     */
    override external fun removeGroup(groupName: String)

    /**
     * Request that the publisher for the given topic produce a new event.
     *
     * @param topic PublishChannel for the topic to request.
     * @param callback Callback function to run when the event has been created
     * @returns `true` if the publisher was available to be requested.
     */
    override fun request(topic: String, callback: Callback): Boolean {
        // Overloads without a filter, QoS or QoS callback pass null for each and end in the
        // external versions.
        return request(topic, null, callback)
    }

    /**
     * Request that the publisher for the given topic produce a new event.
     *
     * @param topic PublishChannel for the topic to request.
     * @param filter Apply templated filter to event data
     * @param callback Callback function to run when the event has been created
     * @returns `true` if the publisher was available to be requested.
     */
    override external fun request(topic: String, filter: String?, callback: Callback): Boolean

    /**
     * Lambda overloads wrap the lambda in a Callback, since the external functions take that
     * interface. The lambda accepts Event?, but Callback always hands it a non-null Event.
     */
    override fun request(topic: String, filter: String?, callback: (topic: String, event: Event?) -> Unit): Boolean {
        return request(topic, filter, object : Callback {
            override fun call(topic: String, event: Event) {
                callback(topic, event)
            }
        })
    }

    override fun request(topic: String, callback: (topic: String, event: Event?) -> Unit): Boolean {
        return request(topic, object : Callback {
            override fun call(topic: String, event: Event) {
                callback(topic, event)
            }
        })
    }

    /**
     * Start inference with a specific set of PlatformServices
     *
     * @param platformServices Custom PlatformServices to run against
     */
    override external fun startInference(platformServices: PlatformServicesBox)

    /**
     * Stop inference
     */
    override external fun stopInference()

    /**
     * Subscribe to an event topic
     *
     * @param topic A specific topic, or path, to listen on (e.g mydata:myevent)
     * @param callback Callback function to run when event is received
     * @return Subscription
     */
    override fun subscribe(topic: String, callback: Callback): Subscription {
        return subscribe(topic, null, null, null, callback)
    }

    /**
     * Subscribe to an event topic with a filter and QoS Strategy
     *
     * @param topic A specific topic, or path, to listen on (e.g mydata:myevent)
     * @param filter Apply templated filter to event data
     * @param qos Custom QoS Level to set for inference
     * @param qosCallback Callback function to run when there is a QoS violation
     * @param callback Callback function to run when event is received
     * @return Subscription
     */
    override external fun subscribe(
        topic: String,
        filter: String?,
        qos: QoSLevel?,
        qosCallback: QoSCallback?,
        callback: Callback
    ): Subscription

    override fun subscribe(
        topic: String,
        filter: String?,
        qos: QoSLevel?,
        qosCallback: (topic: String, error: QoSError) -> Unit,
        callback: (topic: String, event: Event?) -> Unit
    ): Subscription {
        // Unlike the interface overload, qosCallback here is non-null, so a QoSCallback is always
        // passed on.
        return subscribe(topic, filter, qos, object : QoSCallback {
            override fun notifyQoSViolation(topic: String, error: QoSError) {
                qosCallback(topic, error)
            }
        }, object : Callback {
            override fun call(topic: String, event: Event) {
                callback(topic, event)
            }
        })
    }

    override fun subscribe(topic: String, filter: String?, callback: Callback): Subscription {
        return subscribe(topic, filter, null, null, callback)
    }

    override fun subscribe(topic: String, filter: String?, callback: (topic: String, event: Event?) -> Unit): Subscription {
        return subscribe(topic, filter, object : Callback {
            override fun call(topic: String, event: Event) {
                callback(topic, event)
            }
        })
    }

    override fun subscribe(topic: String, callback: (topic: String, event: Event?) -> Unit): Subscription {
        return subscribe(topic, object : Callback {
            override fun call(topic: String, event: Event) {
                callback(topic, event)
            }
        })
    }
}
