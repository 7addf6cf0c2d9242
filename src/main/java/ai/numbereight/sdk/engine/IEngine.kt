package ai.numbereight.sdk.engine

import ai.numbereight.sdk.common.QoSLevel
import ai.numbereight.sdk.common.exceptions.QoSError
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.event.Event

/**
 * Interface definition for an Inference Engine object.
 */
interface IEngine {
    /**
     * Enable add a group to the engine
     *
     * @param groupName The name of the group
     * @param topics A list of topics
     */
    fun addGroup(groupName: String, topics: List<String>)

    /**
     * Get the latest value of an event topic
     *
     * @param topic A specific topic, or path, to listen on (e.g mydata:myevent)
     * @return The latest event of the specified type or null if no event is available
     */
    operator fun get(topic: String): Event?

    /**
     * Get the latest value of an event topic with a filter
     *
     * @param topic A specific topic, or path, to listen on (e.g mydata:myevent)
     * @param filter Apply templated filter to event data
     * @return The latest event of the specified type or null if no event is available
     */
    operator fun get(topic: String, filter: String?): Event?

    /**
     * Check whether a publisher exists for the given topic.
     *
     * @param topic The topic for which a publisher may exist. This must be a fully qualified topic
     *              (e.g "mypublisher:myevent").
     * @returns `true` if a publisher currently exists for the given topic, otherwise `false`.
     */
    fun publisherExists(topic: String): Boolean

    /**
     * Register an internal Publish Channel
     *
     * @param topic The topic to register
     * @returns The PublishChannel instance
     */
    fun registerPublisher(topic: String): Engine.PublishChannel

    /**
     * Register an external publisher with Publish Channel and an Event Handler
     *
     * @param topic The topic to register
     * @param eventHandler The methods to handle inference tasks
     * @returns PublishChannel instance
     */
    fun registerPublisher(topic: String, eventHandler: Engine.EventHandler): Engine.PublishChannel

    /**
     * Remove a group from the engine
     *
     * @param groupName The name of the group
     */
    fun removeGroup(groupName: String)

    /**
     * Request that the publisher for the given topic produce a new event.
     *
     * @param topic PublishChannel for the topic to request.
     * @param callback Callback function to run when the event has been created
     * @returns `true` if the publisher was available to be requested.
     */
    fun request(topic: String, callback: Engine.Callback): Boolean

    /**
     * Request that the publisher for the given topic produce a new event.
     *
     * @param topic PublishChannel for the topic to request.
     * @param filter Apply templated filter to event data
     * @param callback Callback function to run when the event has been created
     * @returns `true` if the publisher was available to be requested.
     */
    fun request(topic: String, filter: String?, callback: Engine.Callback): Boolean

    /**
     * Request that the publisher for the given topic produce a new event.
     *
     * @param topic PublishChannel for the topic to request.
     * @param filter Apply templated filter to event data
     * @param callback Callback function to run when the event has been created
     * @returns `true` if the publisher was available to be requested.
     */
    fun request(topic: String, filter: String?, callback: (topic: String, event: Event?) -> Unit): Boolean

    /**
     * Request that the publisher for the given topic produce a new event.
     *
     * @param topic PublishChannel for the topic to request.
     * @param callback Callback function to run when the event has been created
     * @returns `true` if the publisher was available to be requested.
     */
    fun request(topic: String, callback: (topic: String, event: Event?) -> Unit): Boolean

    /**
     * Start inference with a specific set of PlatformServices
     *
     * @param platformServices Custom PlatformServices to run against
     */
    fun startInference(platformServices: PlatformServicesBox)

    /**
     * Stop inference
     */
    fun stopInference()

    /**
     * Subscribe to an event topic
     *
     * @param topic A specific topic, or path, to listen on (e.g mydata:myevent)
     * @param callback Callback function to run when event is received
     * @return Subscription
     */
    fun subscribe(topic: String, callback: Engine.Callback): Engine.Subscription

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
    fun subscribe(
        topic: String,
        filter: String?,
        qos: QoSLevel?,
        qosCallback: Engine.QoSCallback?,
        callback: Engine.Callback
    ): Engine.Subscription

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
    fun subscribe(
        topic: String,
        filter: String?,
        qos: QoSLevel?,
        qosCallback: (topic: String, error: QoSError) -> Unit,
        callback: (topic: String, event: Event?) -> Unit
    ): Engine.Subscription

    /**
     * Subscribe to an event topic with a filter
     *
     * @param topic A specific topic, or path, to listen on (e.g mydata:myevent)
     * @param filter Apply templated filter to event data
     * @param callback Callback function to run when event is received
     * @return Subscription
     */
    fun subscribe(topic: String, filter: String?, callback: Engine.Callback): Engine.Subscription

    /**
     * Subscribe to an event topic with a filter
     *
     * @param topic A specific topic, or path, to listen on (e.g mydata:myevent)
     * @param filter Apply templated filter to event data
     * @param callback Callback function to run when event is received
     * @return Subscription
     */
    fun subscribe(topic: String, filter: String?, callback: (topic: String, event: Event?) -> Unit): Engine.Subscription

    /**
     * Subscribe to an event topic
     *
     * @param topic A specific topic, or path, to listen on (e.g mydata:myevent)
     * @param callback Callback function to run when event is received
     * @return Subscription
     */
    fun subscribe(topic: String, callback: (topic: String, event: Event?) -> Unit): Engine.Subscription
}
