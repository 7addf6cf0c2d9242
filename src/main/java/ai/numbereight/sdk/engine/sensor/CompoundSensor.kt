/*
 * Extends Sensor with native dependency handling. A subclass registers handlers on other topics
 * through optional, require or subscribe, and every overload funnels into the three external
 * methods that take a topic, a nullable filter and an Engine.Callback. Construction calls this
 * class's own native create. Per-topic subscriptions can be removed, paused, resumed or queried
 * through further native calls. init is native and may throw RequirementNotFound.
 */
package ai.numbereight.sdk.engine.sensor

import ai.numbereight.sdk.common.annotations.NativeHandle
import ai.numbereight.sdk.common.exceptions.QoSError
import ai.numbereight.sdk.common.exceptions.RequirementNotFound
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.event.Event

/**
 * Passing false makes Sensor's constructor skip its own create, so only the create in the init
 * block below builds the native object.
 */
abstract class CompoundSensor(engine: Engine, platformServices: PlatformServicesBox, topic: String)
    : Sensor(engine, platformServices, topic, false), ICompoundSensor {
    @NativeHandle
    @Throws(RequirementNotFound::class)
    protected abstract fun prepareDependencies()

    /**
     * Overloads without a filter pass null, and optional hands back the native Boolean unchanged.
     */
    protected fun optional(topic: String, handler: Engine.Callback): Boolean {
        return optional(topic, null, handler)
    }

    @Throws(RequirementNotFound::class)
    protected fun require(topic: String, handler: Engine.Callback) {
        require(topic, null, handler)
    }

    protected fun subscribe(topic: String, handler: Engine.Callback) {
        subscribe(topic, null, handler)
    }

    /**
     * Wraps the lambda in an Engine.Callback that forwards the topic and event as received.
     */
    protected fun optional(topic: String, handler: (String, Event) -> Unit): Boolean {
        return optional(topic, Engine.Callback { t, event -> handler(t, event) })
    }

    @Throws(RequirementNotFound::class)
    protected fun require(topic: String, handler: (String, Event) -> Unit) {
        require(topic, Engine.Callback { t, event -> handler(t, event) })
    }

    protected fun subscribe(topic: String, handler: (String, Event) -> Unit) {
        subscribe(topic, Engine.Callback { t, event -> handler(t, event) })
    }

    protected external fun optional(topic: String, filter: String?, handler: Engine.Callback): Boolean

    @Throws(RequirementNotFound::class)
    protected external fun require(topic: String, filter: String?, handler: Engine.Callback)

    protected external fun subscribe(topic: String, filter: String?, handler: Engine.Callback)

    protected fun optional(topic: String, filter: String?, handler: (String, Event) -> Unit): Boolean {
        return optional(topic, filter, Engine.Callback { t, event -> handler(t, event) })
    }

    @Throws(RequirementNotFound::class)
    protected fun require(topic: String, filter: String?, handler: (String, Event) -> Unit) {
        require(topic, filter, Engine.Callback { t, event -> handler(t, event) })
    }

    protected fun subscribe(topic: String, filter: String?, handler: (String, Event) -> Unit) {
        subscribe(topic, filter, Engine.Callback { t, event -> handler(t, event) })
    }

    private external fun create(engine: Engine, platformServices: PlatformServicesBox, topic: String)

    private external fun destroy()

    protected external fun removeSubscriptions(topic: String)

    protected external fun pauseSubscriptions(topic: String)

    protected external fun resumeSubscriptions(topic: String)

    protected external fun areSubscriptionsEnabled(topic: String): Boolean

    @NativeHandle
    protected open fun notifyQoSViolation(topic: String, error: QoSError) {
    }

    /**
     * Runs after the Sensor constructor, so the engine field is already set when create is called.
     */
    init {
        create(engine, platformServices, topic)
    }

    @Throws(RequirementNotFound::class)
    override external fun init()

    /**
     * onStop runs first, while the native object still exists; destroy follows.
     */
    override fun finalize() {
        onStop()
        destroy()
    }
}
