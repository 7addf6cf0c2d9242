package ai.numbereight.sdk

import ai.numbereight.sdk.types.NEActivity
import ai.numbereight.sdk.types.NEDevicePosition
import ai.numbereight.sdk.types.NEIndoorOutdoor
import ai.numbereight.sdk.types.NELockStatus
import ai.numbereight.sdk.types.NEMovement
import ai.numbereight.sdk.types.NEPlace
import ai.numbereight.sdk.types.NEReachability
import ai.numbereight.sdk.types.NESituation
import ai.numbereight.sdk.types.NETime
import ai.numbereight.sdk.types.NEType
import ai.numbereight.sdk.types.NEWeather
import ai.numbereight.sdk.types.event.Glimpse

/**
 * Each topic has three subscribe forms: a SubscriptionCallback alone, Parameters plus a
 * SubscriptionCallback, and a Kotlin lambda whose Parameters default to SENSITIVITY_REAL_TIME. In
 * the lambda form neither parameters nor callback is nullable. Every subscribe
 * method returns the NumberEight instance so calls can be chained. Implementations inherit these
 * default arguments and may not restate them, so a default changed here changes it for every
 * implementation. Each named topic has a matching unsubscribeFrom method. The string-based
 * unsubscribeFrom does not remove those named topics, while unsubscribeFromAll removes them as
 * well. A new topic should follow the same pattern: three subscribe overloads and one dedicated
 * unsubscribe.
 */
interface INumberEight {
    /**
     * Subscribe to Activity detection updates.
     *
     *
     * Adds the given callback to be invoked when an updates to Activity detection is available.
     *
     *
     * The subscription will be removed whenever `unsubscribeFromActivity()` is called.
     *
     * @param callback Callback that will be called when an updates to Activity detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .unsubscribeFromActivity
     */
    fun onActivityUpdated(callback: NumberEight.SubscriptionCallback<NEActivity>): NumberEight

    /**
     * Subscribe to the Activity detection updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the Activity detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onActivityUpdated
     */
    fun onActivityUpdated(parameters: Parameters,
                          callback: NumberEight.SubscriptionCallback<NEActivity>): NumberEight

    /**
     * Subscribe to the Activity detection updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the Activity detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onActivityUpdated
     */
    /* default */ /**
     * Subscribe to the Activity detection updates (if updates are available) using the predefined
     * at [Parameters.SENSITIVITY_REAL_TIME]; this includes a 'real time' sensitivity.
     *
     * @param callback Callback that will be called when an updates to the Activity detection is available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onActivityUpdated
     * @see Parameters.SENSITIVITY_REAL_TIME
     */
    fun onActivityUpdated(parameters: Parameters = Parameters.SENSITIVITY_REAL_TIME,
                          callback: (Glimpse<NEActivity>) -> Unit): NumberEight

    /**
     * Subscribe to device movement updates.
     *
     *
     * Adds the given callback to be invoked when an updates to device movement is available.
     *
     *
     * The subscription will be removed whenever `unsubscribeFromDeviceMovement()` is called.
     *
     * @param callback Callback that will be called when an updates to device movement is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .unsubscribeFromDeviceMovement
     */
    fun onDeviceMovementUpdated(callback: NumberEight.SubscriptionCallback<NEMovement>): NumberEight

    /**
     * Overloaded method allowing a Kotlin lambda to be used as the callback for [NEMovement]
     * glimpses.
     *
     * @param callback Kotlin lambda to be invoked when a glimpse is provided.
     *
     * @return The current [NumberEight] instance, enabling method chaining.
     *
     * @see .onDeviceMovementUpdated
     */
    /* default */   /**
     * Subscribe to the device movement updates (if updates are available) using the predefined
     * in [Parameters.SENSITIVITY_REAL_TIME]; this includes a 'real time' sensitivity.
     *
     * @param callback Callback that will be called when an updates to the device movement is available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onDeviceMovementUpdated
     * @see Parameters.SENSITIVITY_REAL_TIME
     */
    fun onDeviceMovementUpdated(parameters: Parameters = Parameters.SENSITIVITY_REAL_TIME,
                                callback: (Glimpse<NEMovement>) -> Unit): NumberEight

    /**
     * Subscribe to the device movement updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the device movement is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onDeviceMovementUpdated
     */
    fun onDeviceMovementUpdated(parameters: Parameters,
                                callback: NumberEight.SubscriptionCallback<NEMovement>): NumberEight

    /**
     * Subscribe to device position updates if they are available.
     *
     *
     * Adds the given callback to be invoked when an updates to device position is available.
     *
     *
     * The subscription will be removed whenever `unsubscribeFromDevicePosition()` is called.
     *
     * @param callback Callback that will be called when an updates to device position is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .unsubscribeFromDevicePosition
     */
    fun onDevicePositionUpdated(callback: NumberEight.SubscriptionCallback<NEDevicePosition>): NumberEight

    /**
     * Subscribe to the device position updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the device position is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onDevicePositionUpdated
     */
    fun onDevicePositionUpdated(parameters: Parameters,
                                callback: NumberEight.SubscriptionCallback<NEDevicePosition>): NumberEight

    /**
     * Subscribe to the device position updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the device position is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onDevicePositionUpdated
     */
    /* default */ /**
     * Subscribe to the device position updates (if updates are available) using the predefined
     * at [Parameters.SENSITIVITY_REAL_TIME]; this includes a 'real time' sensitivity.
     *
     * @param callback Callback that will be called when an updates to the device position is available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onDevicePositionUpdated
     * @see Parameters.SENSITIVITY_REAL_TIME
     */
    fun onDevicePositionUpdated(parameters: Parameters = Parameters.SENSITIVITY_REAL_TIME,
                                callback: (Glimpse<NEDevicePosition>) -> Unit): NumberEight

    /**
     * Subscribe to Indoor/Outdoor detection updates.
     *
     *
     * Adds the given callback to be invoked when an updates to Indoor/Outdoor detection is available.
     *
     *
     * The subscription will be removed whenever `unsubscribeFromIndoorOutdoor()` is called.
     *
     * @param callback Callback that will be called when an updates to Indoor/Outdoor detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .unsubscribeFromIndoorOutdoor
     */
    fun onIndoorOutdoorUpdated(callback: NumberEight.SubscriptionCallback<NEIndoorOutdoor>): NumberEight

    /**
     * Subscribe to the Indoor/Outdoor detection updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the Indoor/Outdoor detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onIndoorOutdoorUpdated
     */
    fun onIndoorOutdoorUpdated(parameters: Parameters,
                               callback: NumberEight.SubscriptionCallback<NEIndoorOutdoor>): NumberEight

    /**
     * Subscribe to the Indoor/Outdoor detection updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the Indoor/Outdoor detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onIndoorOutdoorUpdated
     */
    /* default */ /**
     * Subscribe to the Indoor/Outdoor detection updates (if updates are available) using the predefined
     * at [Parameters.SENSITIVITY_REAL_TIME]; this includes a 'real time' sensitivity.
     *
     * @param callback Callback that will be called when an updates to the Indoor/Outdoor detection is available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onIndoorOutdoorUpdated
     * @see Parameters.SENSITIVITY_REAL_TIME
     */
    fun onIndoorOutdoorUpdated(parameters: Parameters = Parameters.SENSITIVITY_REAL_TIME,
                               callback: (Glimpse<NEIndoorOutdoor>) -> Unit): NumberEight

    /**
     * Subscribe to LockStatus detection updates.
     *
     *
     * Adds the given callback to be invoked when an updates to LockStatus detection is available.
     *
     *
     * The subscription will be removed whenever `unsubscribeFromLockStatus()` is called.
     *
     * @param callback Callback that will be called when an updates to LockStatus detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .unsubscribeFromLockStatus
     */
    fun onLockStatusUpdated(callback: NumberEight.SubscriptionCallback<NELockStatus>): NumberEight

    /**
     * Subscribe to the LockStatus detection updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the LockStatus detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onLockStatusUpdated
     */
    fun onLockStatusUpdated(parameters: Parameters,
                            callback: NumberEight.SubscriptionCallback<NELockStatus>): NumberEight

    /**
     * Subscribe to the LockStatus detection updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the LockStatus detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onLockStatusUpdated
     */
    /* default */ /**
     * Subscribe to the LockStatus detection updates (if updates are available) using the predefined
     * at [Parameters.SENSITIVITY_REAL_TIME]; this includes a 'real time' sensitivity.
     *
     * @param callback Callback that will be called when an updates to the LockStatus detection is available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onLockStatusUpdated
     * @see Parameters.SENSITIVITY_REAL_TIME
     */
    fun onLockStatusUpdated(parameters: Parameters = Parameters.SENSITIVITY_REAL_TIME,
                            callback: (Glimpse<NELockStatus>) -> Unit): NumberEight

    /**
     * Subscribe to Place detection updates.
     *
     *
     * Adds the given callback to be invoked when an updates to Place detection is available.
     *
     *
     * The subscription will be removed whenever `unsubscribeFromPlace()` is called.
     *
     * @param callback Callback that will be called when an updates to Place detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .unsubscribeFromPlace
     */
    fun onPlaceUpdated(callback: NumberEight.SubscriptionCallback<NEPlace>): NumberEight

    /**
     * Subscribe to the Place detection updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the Place detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onPlaceUpdated
     */
    fun onPlaceUpdated(parameters: Parameters,
                       callback: NumberEight.SubscriptionCallback<NEPlace>): NumberEight

    /**
     * Subscribe to the Place detection updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the Place detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onPlaceUpdated
     */
    /* default */ /**
     * Subscribe to the Place detection updates (if updates are available) using the predefined
     * at [Parameters.SENSITIVITY_REAL_TIME]; this includes a 'real time' sensitivity.
     *
     * @param callback Callback that will be called when an updates to the Place detection is available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onPlaceUpdated
     * @see Parameters.SENSITIVITY_REAL_TIME
     */
    fun onPlaceUpdated(parameters: Parameters = Parameters.SENSITIVITY_REAL_TIME,
                       callback: (Glimpse<NEPlace>) -> Unit): NumberEight

    /**
     * Subscribe to Reachability detection updates.
     *
     *
     * Adds the given callback to be invoked when an updates to Reachability detection is available.
     *
     *
     * The subscription will be removed whenever `unsubscribeFromReachability()` is called.
     *
     * @param callback Callback that will be called when an updates to Reachability detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .unsubscribeFromReachability
     */
    fun onReachabilityUpdated(callback: NumberEight.SubscriptionCallback<NEReachability>): NumberEight

    /**
     * Subscribe to the Reachability detection updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the Reachability detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onReachabilityUpdated
     */
    fun onReachabilityUpdated(parameters: Parameters,
                              callback: NumberEight.SubscriptionCallback<NEReachability>): NumberEight

    /**
     * Subscribe to the Reachability detection updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the Reachability detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onReachabilityUpdated
     */
    /* default */ /**
     * Subscribe to the Reachability detection updates (if updates are available) using the predefined
     * in [Parameters.SENSITIVITY_REAL_TIME]; this includes a 'real time' sensitivity.
     *
     * @param callback Callback that will be called when an updates to the Reachability detection is available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onReachabilityUpdated
     * @see Parameters.SENSITIVITY_REAL_TIME
     */
    fun onReachabilityUpdated(parameters: Parameters = Parameters.SENSITIVITY_REAL_TIME,
                              callback: (Glimpse<NEReachability>) -> Unit): NumberEight

    /**
     * Subscribe to Situation detection updates.
     *
     *
     * Adds the given callback to be invoked when an updates to Situation detection is available.
     *
     *
     * The subscription will be removed whenever `unsubscribeFromSituation()` is called.
     *
     * @param callback Callback that will be called when an updates to Situation detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .unsubscribeFromSituation
     */
    fun onSituationUpdated(callback: NumberEight.SubscriptionCallback<NESituation>): NumberEight

    /**
     * Subscribe to the Situation detection updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the Situation detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onSituationUpdated
     */
    fun onSituationUpdated(parameters: Parameters,
                           callback: NumberEight.SubscriptionCallback<NESituation>): NumberEight

    /**
     * Subscribe to the Situation detection updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the Situation detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onSituationUpdated
     */
    /* default */ /**
     * Subscribe to the Situation detection updates (if updates are available) using the predefined
     * at [Parameters.SENSITIVITY_REAL_TIME]; this includes a 'real time' sensitivity.
     *
     * @param callback Callback that will be called when an updates to the Situation detection is available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onSituationUpdated
     * @see Parameters.SENSITIVITY_REAL_TIME
     */
    fun onSituationUpdated(parameters: Parameters = Parameters.SENSITIVITY_REAL_TIME,
                           callback: (Glimpse<NESituation>) -> Unit): NumberEight

    /**
     * Subscribe to Time detection updates.
     *
     *
     * Adds the given callback to be invoked when an updates to Time detection is available.
     *
     *
     * The subscription will be removed whenever `unsubscribeFromTime()` is called.
     *
     * @param callback Callback that will be called when an updates to Time detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .unsubscribeFromTime
     */
    fun onTimeUpdated(callback: NumberEight.SubscriptionCallback<NETime>): NumberEight

    /**
     * Subscribe to the Time detection updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the Time detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onTimeUpdated
     */
    fun onTimeUpdated(parameters: Parameters,
                      callback: NumberEight.SubscriptionCallback<NETime>): NumberEight

    /**
     * Subscribe to the Time detection updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the Time detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onTimeUpdated
     */
    /* default */ /**
     * Subscribe to the Time detection updates (if updates are available) using the predefined
     * at [Parameters.SENSITIVITY_REAL_TIME]; this includes a 'real time' sensitivity.
     *
     * @param callback Callback that will be called when an updates to the Time detection is available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onTimeUpdated
     * @see Parameters.SENSITIVITY_REAL_TIME
     */
    fun onTimeUpdated(parameters: Parameters = Parameters.SENSITIVITY_REAL_TIME,
                      callback: (Glimpse<NETime>) -> Unit): NumberEight

    /**
     * Subscribe to Weather detection updates.
     *
     *
     * Adds the given callback to be invoked when an updates to Weather detection is available.
     *
     *
     * The subscription will be removed whenever `unsubscribeFromWeather()` is called.
     *
     * @param callback Callback that will be called when an updates to Weather detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .unsubscribeFromWeather
     */
    fun onWeatherUpdated(callback: NumberEight.SubscriptionCallback<NEWeather>): NumberEight

    /**
     * Subscribe to the Weather detection updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the Weather detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onWeatherUpdated
     */
    fun onWeatherUpdated(parameters: Parameters,
                         callback: NumberEight.SubscriptionCallback<NEWeather>): NumberEight

    /**
     * Subscribe to the Weather detection updates (if updates are available) using the provided
     * parameters.
     *
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback that will be called when an updates to the Weather detection is
     * available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onWeatherUpdated
     */
    /* default */ /**
     * Subscribe to the Weather detection updates (if updates are available) using the predefined
     * in [Parameters.SENSITIVITY_REAL_TIME]; this includes a 'real time' sensitivity.
     *
     * @param callback Callback that will be called when an updates to the Weather detection is available.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onWeatherUpdated
     * @see Parameters.SENSITIVITY_REAL_TIME
     */
    fun onWeatherUpdated(parameters: Parameters = Parameters.SENSITIVITY_REAL_TIME,
                         callback: (Glimpse<NEWeather>) -> Unit): NumberEight

    /**
     * Subscribe to a different typed topic, registering the given callback to be invoked when the
     * topic provides an value.
     *
     *
     * The subscription can be removed by calling [.unsubscribeFrom].
     *
     * @param topic Name of a NumberEight topic that is supported by the NumberEight library.
     * @param callback Callback will be invoked when data from the topic is available.
     * @param <T> Any type that classifies as [NEType]. The NumberEight library uses type-safe
     * classes for every topic to which the user can subscribe.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onActivityUpdated
     */
    fun <T : NEType> subscribeTo(topic: String,
                                  callback: NumberEight.SubscriptionCallback<T>): NumberEight

    /**
     * Subscribe to a topic, registering the given callback to be invoked when the
     * topic provides an value.
     *
     *
     * The subscription can be removed by calling [.unsubscribeFrom].
     *
     * @param topic Name of a NumberEight topic that is supported by the NumberEight library.
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback will be invoked when data from the topic is available.
     * @param <T> Any type that classifies as [NEType]. The NumberEight library uses type-safe
     * classes for every topic to which the user can subscribe.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onActivityUpdated
     */
    fun <T : NEType> subscribeTo(topic: String,
                                  parameters: Parameters,
                                  callback: NumberEight.SubscriptionCallback<T>): NumberEight

    /**
     * Subscribe to a different typed topic, registering the given callback to be invoked when the
     * topic provides an value.
     *
     *
     * The subscription can be removed by calling [.unsubscribeFrom].
     *
     * @param topic Name of a NumberEight topic that is supported by the NumberEight library.
     * @param parameters Parameters that tweak the configuration of this subscription.
     * @param callback Callback will be invoked when data from the topic is available.
     * @param <T> Any type that classifies as [NEType]. The NumberEight library uses type-safe
     * classes for every topic to which the user can subscribe.
     * @return The current [NumberEight] instance, enabling method chaining.
     * @see .onActivityUpdated
     */
    /* default */ /**
     * Subscribe to a different typed topic, registering the given callback to be invoked when the
     * topic provides an value.
     *
     *
     * The subscription can be removed by calling [.unsubscribeFrom].
     *
     * @param topic Name of a NumberEight topic that is supported by the NumberEight library.
     * @param callback Callback that will be called when an updates to the topic is available.
     * @param <T> Any type that classifies as [NEType]. The NumberEight library uses type-safe
     * classes for every topic to which the user can subscribe.
     * @see .subscribeTo
     * @see Parameters.SENSITIVITY_REAL_TIME
     */
    fun <T : NEType> subscribeTo(topic: String,
                                  parameters: Parameters = Parameters.SENSITIVITY_REAL_TIME,
                                  callback: (Glimpse<T>) -> Unit): NumberEight

    /**
     * Cancel a specific topic subscription.
     *
     *
     * This will also remove the callback for this `topic` subscription.
     *
     *
     * System topics including Activity cannot be removed using this method. To remove a system
     * topic use the dedicated `unsubscribeFrom` methods as listed in 'See Also'.
     *
     * @param topic Name of a NumberEight topic that is supported by the NumberEight library.
     * (excluding system topics).
     *
     * @see .unsubscribeFromActivity
     */
    fun unsubscribeFrom(topic: String)

    /**
     * Cancel all topic subscriptions.
     *
     *
     * This will also remove the callbacks for those `topic` subscriptions (including system
     * topics).
     */
    fun unsubscribeFromAll()

    /**
     * Cancel the activity subscription.
     *
     * @see .unsubscribeFromActivity
     */
    fun unsubscribeFromActivity()

    /**
     * Cancel the device movement subscription.
     *
     * @see .unsubscribeFromDeviceMovement
     */
    fun unsubscribeFromDeviceMovement()

    /**
     * Cancel the device position subscription.
     *
     * @see .unsubscribeFromDevicePosition
     */
    fun unsubscribeFromDevicePosition()

    /**
     * Cancel the Indoor/Outdoor subscription.
     *
     * @see .unsubscribeFromIndoorOutdoor
     */
    fun unsubscribeFromIndoorOutdoor()

    /**
     * Cancel the LockStatus subscription.
     *
     * @see .unsubscribeFromLockStatus
     */
    fun unsubscribeFromLockStatus()

    /**
     * Cancel the Place subscription.
     *
     * @see .unsubscribeFromPlace
     */
    fun unsubscribeFromPlace()

    /**
     * Cancel the Reachability subscription.
     *
     * @see .unsubscribeFromReachability
     */
    fun unsubscribeFromReachability()

    /**
     * Cancel the Situation subscription.
     *
     * @see .unsubscribeFromSituation
     */
    fun unsubscribeFromSituation()

    /**
     * Cancel the Time subscription.
     *
     * @see .unsubscribeFromTime
     */
    fun unsubscribeFromTime()

    /**
     * Cancel the Weather subscription.
     *
     * @see .unsubscribeFromWeather
     */
    fun unsubscribeFromWeather()
}
