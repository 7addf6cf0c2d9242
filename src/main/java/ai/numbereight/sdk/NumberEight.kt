package ai.numbereight.sdk

import ai.numbereight.sdk.common.BackgroundLooper
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.authorization.AuthorizationChallengeHandler
import ai.numbereight.sdk.common.authorization.DelayedAuthorizationHandler
import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.platform.AuthService
import ai.numbereight.sdk.platform.ConsentService
import ai.numbereight.sdk.platform.InferenceDaemon
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.platform.ServiceManager
import ai.numbereight.sdk.platform.deleteUserDataImpl
import ai.numbereight.sdk.platform.startDaemon
import ai.numbereight.sdk.platform.startLogging
import ai.numbereight.sdk.platform.stopLogging
import ai.numbereight.sdk.types.ConsentOptionsProperty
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
import ai.numbereight.sdk.types.event.Event
import ai.numbereight.sdk.types.event.Glimpse

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler

/**
 * Interface to NumberEight's Kotlin/Java SDK.
 *
 * To start the SDK, call [NumberEight.start].
 *
 * To see other methods, refer to [NumberEight.Companion] and [INumberEight].
 */
class NumberEight : INumberEight {

    /**
     * The active subscriptions, grouped by topic.
     */
    val subscriptions: MutableMap<String, MutableList<Engine.Subscription>> = mutableMapOf()

    /**
     * The type filter comes first and the caller's parameters are joined to it with and, so the
     * NEActivity restriction always applies. Every onXUpdated method taking a lambda follows this
     * pattern with its own type and topic.
     */
    override fun onActivityUpdated(
        parameters: Parameters,
        callback: (Glimpse<NEActivity>) -> Unit
    ): NumberEight {
        val engineParameters = Parameters.withFilter("type:NEActivity").and(parameters)
        subscribeTo<NEActivity>(
            kNETopicActivity,
            engineParameters,
            callback
        )
        return this
    }

    override fun onDeviceMovementUpdated(
        parameters: Parameters,
        callback: (Glimpse<NEMovement>) -> Unit
    ): NumberEight {
        val engineParameters = Parameters.withFilter("type:NEMovement").and(parameters)
        subscribeTo<NEMovement>(
            kNETopicDeviceMovement,
            engineParameters,
            callback
        )
        return this
    }

    override fun onDevicePositionUpdated(
        parameters: Parameters,
        callback: (Glimpse<NEDevicePosition>) -> Unit
    ): NumberEight {
        val engineParameters = Parameters.withFilter("type:NEDevicePosition").and(parameters)
        subscribeTo<NEDevicePosition>(
            kNETopicDevicePosition,
            engineParameters,
            callback
        )
        return this
    }

    override fun onIndoorOutdoorUpdated(
        parameters: Parameters,
        callback: (Glimpse<NEIndoorOutdoor>) -> Unit
    ): NumberEight {
        val engineParameters = Parameters.withFilter("type:NEIndoorOutdoor").and(parameters)
        subscribeTo<NEIndoorOutdoor>(
            kNETopicIndoorOutdoor,
            engineParameters,
            callback
        )
        return this
    }

    override fun onLockStatusUpdated(
        parameters: Parameters,
        callback: (Glimpse<NELockStatus>) -> Unit
    ): NumberEight {
        val engineParameters = Parameters.withFilter("type:NELockStatus").and(parameters)
        subscribeTo<NELockStatus>(
            kNETopicLockStatus,
            engineParameters,
            callback
        )
        return this
    }

    override fun onPlaceUpdated(parameters: Parameters, callback: (Glimpse<NEPlace>) -> Unit): NumberEight {
        val engineParameters = Parameters.withFilter("type:NEPlace").and(parameters)
        subscribeTo<NEPlace>(
            kNETopicPlace,
            engineParameters,
            callback
        )
        return this
    }

    override fun onReachabilityUpdated(
        parameters: Parameters,
        callback: (Glimpse<NEReachability>) -> Unit
    ): NumberEight {
        val engineParameters = Parameters.withFilter("type:NEReachability").and(parameters)
        subscribeTo<NEReachability>(
            kNETopicReachability,
            engineParameters,
            callback
        )
        return this
    }

    override fun onSituationUpdated(
        parameters: Parameters,
        callback: (Glimpse<NESituation>) -> Unit
    ): NumberEight {
        val engineParameters = Parameters.withFilter("type:NESituation").and(parameters)
        subscribeTo<NESituation>(
            kNETopicSituation,
            engineParameters,
            callback
        )
        return this
    }

    override fun onTimeUpdated(parameters: Parameters, callback: (Glimpse<NETime>) -> Unit): NumberEight {
        val engineParameters = Parameters.withFilter("type:NETime").and(parameters)
        subscribeTo<NETime>(
            kNETopicTime,
            engineParameters,
            callback
        )
        return this
    }

    override fun onWeatherUpdated(parameters: Parameters, callback: (Glimpse<NEWeather>) -> Unit): NumberEight {
        val engineParameters = Parameters.withFilter("type:NEWeather").and(parameters)
        subscribeTo<NEWeather>(
            kNETopicWeather,
            engineParameters,
            callback
        )
        return this
    }

    /**
     * Each call registers a new engine subscription. Subscribing twice to one topic gives two live
     * subscriptions, so the callback runs twice per event. Each subscription is stored under its
     * topic so the unsubscribe methods can cancel it.
     */
    override fun <T : NEType> subscribeTo(
        topic: String,
        parameters: Parameters,
        callback: (Glimpse<T>) -> Unit
    ): NumberEight {
        // Make sure we can keep track of this subscription if we want to cancel it later:
        val subscriptionsList = subscriptions.getOrPut(topic) { ArrayList() }

        // The cast to T is unchecked because generics are erased. A value of another type is not
        // caught here; it fails with ClassCastException where the caller uses it as T. Every value
        // keeps its confidence and the engine's order.
        @Suppress("UNCHECKED_CAST")
        val subscription = engine.subscribe(
            topic,
            parameters.filter
        ) { eventTopic: String, event: Event ->

            // Convert the Event to a Glimpse:
            val glimpse = Glimpse(event.values()
                .map { valuePair ->
                    Glimpse.ValuePair<T>(
                        valuePair.value as T,
                        valuePair.confidence
                    )
                }, eventTopic)

            callback(glimpse)
        }

        // This is added only after engine.subscribe returns. If subscribe throws, the topic's list
        // stays in the map empty, which the unsubscribe methods treat as nothing to cancel.
        subscriptionsList.add(subscription)

        return this
    }

    /**
     * Cancels every subscription for the topic, then empties its list; the topic key itself stays
     * in the map. A topic never subscribed to is a no-op. Only subscriptions made through this
     * instance are affected.
     */
    override fun unsubscribeFrom(topic: String) {
        subscriptions[topic]?.let {
            it.forEach { it.cancel() }
            it.clear()
        }
    }

    /**
     * Same as unsubscribeFrom(kNETopicActivity); the per-topic unsubscribe methods below work the
     * same way on their own topics.
     */
    override fun unsubscribeFromActivity() {
        subscriptions[kNETopicActivity]?.let {
            it.forEach { it.cancel() }
            it.clear()
        }
    }

    /**
     * Lists are cleared in place rather than removed, so the map is not structurally modified
     * while it is being iterated.
     */
    override fun unsubscribeFromAll() {
        subscriptions.forEach {
            it.value.forEach { it.cancel() }
            it.value.clear()
        }
    }

    override fun unsubscribeFromDeviceMovement() {
        subscriptions[kNETopicDeviceMovement]?.let {
            it.forEach { it.cancel() }
            it.clear()
        }
    }

    override fun unsubscribeFromDevicePosition() {
        subscriptions[kNETopicDevicePosition]?.let {
            it.forEach { it.cancel() }
            it.clear()
        }
    }

    override fun unsubscribeFromIndoorOutdoor() {
        subscriptions[kNETopicIndoorOutdoor]?.let {
            it.forEach { it.cancel() }
            it.clear()
        }
    }

    override fun unsubscribeFromLockStatus() {
        subscriptions[kNETopicLockStatus]?.let {
            it.forEach { it.cancel() }
            it.clear()
        }
    }

    override fun unsubscribeFromPlace() {
        subscriptions[kNETopicPlace]?.let {
            it.forEach { it.cancel() }
            it.clear()
        }
    }

    override fun unsubscribeFromReachability() {
        subscriptions[kNETopicReachability]?.let {
            it.forEach { it.cancel() }
            it.clear()
        }
    }

    override fun unsubscribeFromSituation() {
        subscriptions[kNETopicSituation]?.let {
            it.forEach { it.cancel() }
            it.clear()
        }
    }

    override fun unsubscribeFromTime() {
        subscriptions[kNETopicTime]?.let {
            it.forEach { it.cancel() }
            it.clear()
        }
    }

    override fun unsubscribeFromWeather() {
        subscriptions[kNETopicWeather]?.let {
            it.forEach { it.cancel() }
            it.clear()
        }
    }

    /**
     * Subscribe to activity updates with parameters indicating sensitivity for real-time updates.
     *
     * @param callback The callback function to be called on an update.
     * @return the NumberEight object for chaining.
     */
    override fun onActivityUpdated(callback: NumberEight.SubscriptionCallback<NEActivity>) =
        onActivityUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    /**
     * Like the activity overload above, this defaults to SENSITIVITY_REAL_TIME, as do the
     * callback-only overloads below.
     */
    override fun onDeviceMovementUpdated(callback: NumberEight.SubscriptionCallback<NEMovement>) =
        onDeviceMovementUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    override fun onDevicePositionUpdated(callback: NumberEight.SubscriptionCallback<NEDevicePosition>) =
        onDevicePositionUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    override fun onIndoorOutdoorUpdated(callback: NumberEight.SubscriptionCallback<NEIndoorOutdoor>) =
        onIndoorOutdoorUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    override fun onLockStatusUpdated(callback: NumberEight.SubscriptionCallback<NELockStatus>) =
        onLockStatusUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    override fun onPlaceUpdated(callback: NumberEight.SubscriptionCallback<NEPlace>) =
        onPlaceUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    override fun onReachabilityUpdated(callback: NumberEight.SubscriptionCallback<NEReachability>) =
        onReachabilityUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    override fun onSituationUpdated(callback: NumberEight.SubscriptionCallback<NESituation>) =
        onSituationUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    override fun onTimeUpdated(callback: NumberEight.SubscriptionCallback<NETime>) =
        onTimeUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    override fun onWeatherUpdated(callback: NumberEight.SubscriptionCallback<NEWeather>) =
        onWeatherUpdated(Parameters.SENSITIVITY_REAL_TIME, callback)

    /**
     * Subscribe to activity updates with parameters indicating sensitivity and optional filters.
     *
     * @param parameters An object indicating the filters as well as the sensitivity for updates.
     * @param callback The callback function to be called on an update.
     * @return the NumberEight object for chaining.
     */
    override fun onActivityUpdated(
        parameters: Parameters,
        callback: NumberEight.SubscriptionCallback<NEActivity>
    ) = onActivityUpdated(parameters) { callback.onUpdated(it) }

    /**
     * Wraps the SubscriptionCallback in a lambda, so Java callers go through the same subscription
     * path. The stored subscription holds that lambda, which holds the callback.
     */
    override fun onDeviceMovementUpdated(
        parameters: Parameters,
        callback: NumberEight.SubscriptionCallback<NEMovement>
    ) = onDeviceMovementUpdated(parameters) { callback.onUpdated(it) }

    override fun onDevicePositionUpdated(
        parameters: Parameters,
        callback: NumberEight.SubscriptionCallback<NEDevicePosition>
    ) = onDevicePositionUpdated(parameters) { callback.onUpdated(it) }

    override fun onIndoorOutdoorUpdated(
        parameters: Parameters,
        callback: NumberEight.SubscriptionCallback<NEIndoorOutdoor>
    ) = onIndoorOutdoorUpdated(parameters) { callback.onUpdated(it) }

    override fun onLockStatusUpdated(
        parameters: Parameters,
        callback: NumberEight.SubscriptionCallback<NELockStatus>
    ) = onLockStatusUpdated(parameters) { callback.onUpdated(it) }

    override fun onPlaceUpdated(
        parameters: Parameters,
        callback: NumberEight.SubscriptionCallback<NEPlace>
    ) = onPlaceUpdated(parameters) { callback.onUpdated(it) }

    override fun onReachabilityUpdated(
        parameters: Parameters,
        callback: NumberEight.SubscriptionCallback<NEReachability>
    ) = onReachabilityUpdated(parameters) { callback.onUpdated(it) }

    override fun onSituationUpdated(
        parameters: Parameters,
        callback: NumberEight.SubscriptionCallback<NESituation>
    ) = onSituationUpdated(parameters) { callback.onUpdated(it) }

    override fun onTimeUpdated(
        parameters: Parameters,
        callback: NumberEight.SubscriptionCallback<NETime>
    ) = onTimeUpdated(parameters) { callback.onUpdated(it) }

    override fun onWeatherUpdated(
        parameters: Parameters,
        callback: NumberEight.SubscriptionCallback<NEWeather>
    ) = onWeatherUpdated(parameters) { callback.onUpdated(it) }

    override fun <T : NEType> subscribeTo(
        topic: String,
        callback: NumberEight.SubscriptionCallback<T>
    ) = subscribeTo(topic, Parameters.SENSITIVITY_REAL_TIME, callback)

    /**
     * SubscriptionCallback is not a fun interface, so the lambda matches only the function-type
     * overload and this call does not recurse into itself.
     */
    override fun <T : NEType> subscribeTo(
        topic: String,
        parameters: Parameters,
        callback: NumberEight.SubscriptionCallback<T>
    ) = subscribeTo<T>(topic, parameters, { callback.onUpdated(it) })

    /**
     * An interface to be implemented when requiring updates on SDK operation, for example, to
     * validate consent options have been accepted.
     */
    interface OnStartListener {

        /**
         * Called when the SDK has failed to start up.
         *
         * @param ex The exception that caused the failure.
         */
        fun onFailure(ex: Exception)

        /**
         * Called when the SDK has successfully started.
         */
        fun onSuccess()

    }

    /**
     * The interface to be implemented in order to listen to consent changes.
     */
    interface OnConsentChangeListener {

        /**
         * Called when the consent changes.
         *
         * @param consentOptions the new consent options.
         */
        fun consentChanged(consentOptions: ConsentOptions)

    }

    /**
     * An interface to be implemented when subscribing to SDK events.
     *
     * @see .subscribeTo
     */
    interface SubscriptionCallback<T : NEType> {
        /**
         * The callback function to be called when the SDK has an update.
         * @param glimpse The resulting engine event, already converted to a [Glimpse].
         */
        fun onUpdated(glimpse: Glimpse<T>)
    }

    /**
     * Some NumberEight modules may require to strip away personal data they create upon user
     * request. The SDK will call [performDataRemoval] as part of the data deletion process. Gateway
     * apps can implement their own [DataProvider] and manage the ones they might require.
     */
    interface DataProvider {
        /**
         * Perform data removal of the data provided by this [DataProvider].
         *
         * @param context The current context.
         */
        fun performDataRemoval(context: Context)
    }

    /**
     * A token given when the SDK is started by a 3rd party app.
     *
     * @property key The API key for this SDK.
     * @property context A reference to the android application's current context.
     * @property consentOptions The consent options from the upstream app.
     * @property daemonHandler The handler of the thread that runs our daemon.
     */
    data class APIToken internal constructor(val key: String,
                                             val context: Context,
                                             val consentOptions: ConsentOptions,
                                             val daemonHandler: Handler,
                                             val platformServicesFactory: PlatformServicesBox.Factory)

    /*
     * Implementation
     */
    companion object : INumberEightStatic, IConsentManagement, IConsentable {

        /**
         * The SDK version.
         */
        const val VERSION = "2.6.6"

        /**
         * A [String] tag useful to use when printing debug information.
         */
        const val LOG_TAG = "NumberEight"

        /**
         * The name of the object that allows for buffered logging.
         */
        internal const val BUFFER_NAME = "numbereight/logs"

        /**
         * The extension of the buffered logs.
         */
        internal const val BUFFER_EXT = "txt"

        // Topic names:
        const val kNETopicAcceleration = "motion/acceleration"
        /**
         * These strings are the topic keys passed to engine.subscribe and the keys of the
         * subscriptions map. The onXUpdated and unsubscribeFromX methods rely on the same
         * constants, so a changed value affects both.
         */
        const val kNETopicAccelerometer = "motion/accelerometer"
        const val kNETopicActivity = "activity"
        const val kNETopicAmbientHumidity = "ambient/humidity"
        const val kNETopicAmbientLight = "ambient/light"
        const val kNETopicAmbientLightDetected = "ambient/light/detected"
        const val kNETopicAmbientLightInferred = "ambient/light/inferred"
        const val kNETopicAmbientPressure = "ambient/pressure"
        const val kNETopicAmbientTemperature = "ambient/temperature"
        const val kNETopicBatteryLevel = "battery/level"
        const val kNETopicBatteryTemperature = "battery/temperature"
        const val kNETopicBluetoothClassicScanner = "signal/bluetooth/classic/scanner"
        const val kNETopicBluetoothLEScanner = "signal/bluetooth/le/scanner"
        const val kNETopicCLBackgroundLocation = "location/background_location"
        const val kNETopicCLRegions = "location/regions"
        const val kNETopicCalibratedMagnetometer = "magnetism/calibrated_magnetometer"
        const val kNETopicCellularConnection = "signal/cellular/connection"
        const val kNETopicDeviceMovement = "motion/device_movement"
        const val kNETopicDevicePosition = "device_position"
        const val kNETopicGPSLocation = "location/gps"
        const val kNETopicGPSSpeed = "motion/speed_gps"
        const val kNETopicGyroscope = "motion/gyroscope"
        const val kNETopicHeadphones = "devices/audio/headphones"
        const val kNETopicHeadphonesBluetooth = "devices/audio/headphones/bluetooth"
        const val kNETopicHeadphonesWired = "devices/audio/headphones/wired"
        const val kNETopicIndoorOutdoor = "indoor_outdoor"
        const val kNETopicJogging = "extended/jogging"
        const val kNETopicLSTMCluster = "location_cluster_lstm"
        const val kNETopicLazyGPS = "gps/lazy"
        const val kNETopicLocation = "location"
        const val kNETopicLocationCluster = "location_cluster"
        const val kNETopicLockStatus = "lock_status"
        const val kNETopicLowPowerIPLocation = "location/low_power/ip"
        const val kNETopicLowPowerLocation = "location/low_power"
        const val kNETopicLowPowerSpeed = "motion/speed_low_power"
        const val kNETopicMagneticVariance = "magnetism/magnetic_variance"
        const val kNETopicMagnetometer = "magnetism/magnetometer"
        const val kNETopicNaivePlace = "_/place_naive"
        const val kNETopicNativeActivity = "motion/native/activity"
        const val kNETopicNativeDeviceMotion = "motion/native/device_motion"
        const val kNETopicNativeSignificantMotion = "motion/native/significant"
        const val kNETopicNativeStepCounter = "motion/native/step_counter"
        const val kNETopicNativeStepDetector = "motion/native/step"
        const val kNETopicPlace = "place"
        const val kNETopicPlaceContextInternal = "_/place_context"
        const val kNETopicPlaceInternal = "_/place"
        const val kNETopicProximity = "proximity"
        const val kNETopicReachability = "reachability"
        const val kNETopicRelativeAltitude = "ambient/relative_altitude"
        const val kNETopicScreenBrightness = "screen_brightness"
        const val kNETopicSituation = "situation"
        const val kNETopicSpeed = "motion/speed"
        const val kNETopicSunlight = "sunlight"
        const val kNETopicTime = "time"
        const val kNETopicUserMovement = "motion/user_movement"
        const val kNETopicWeather = "weather"
        const val kNETopicWifiConnection = "signal/wifi/connection"
        const val kNETopicWifiScanner = "signal/wifi/scanner"

        /**
         * Lazy, so load() runs before ConsentService is first queried; the value is then cached
         * for the life of the process.
         */
        private val iabVendorId: Int by lazy {

            load()

            ConsentService.getIABVendorId()

        }

        /**
         * A set, so adding the same provider twice keeps a single entry.
         */
        internal val dataProviders: MutableSet<DataProvider> = mutableSetOf()

        /**
         * Listeners wait here for the outcome of a start or restart. DaemonRestarter notifies them
         * and then clears the set, so each one is called at most once per registration. A listener
         * added twice is called once.
         */
        internal val startListeners: MutableSet<OnStartListener> = mutableSetOf()

        /**
         * Guards started and startListeners between caller threads and the runnables posted to the
         * background looper.
         */
        internal val lock = Any()

        /**
         * Add a [DataProvider] to be called when the data deletion process is started.
         *
         * @param provider The data provider.
         */
        @JvmStatic
        override fun addDataProvider(provider: DataProvider) {
            dataProviders.add(provider)
        }

        /**
         * Add the given listener to the consent change listeners.
         *
         * @param listener The listener to add.
         */
        @JvmStatic
        override fun addOnConsentChangeListener(listener: OnConsentChangeListener) {
            ConsentService.addListener(listener)
        }

        /**
         * Add a listener for when the SDK has started.
         *
         * If called after start up, the callback will be called on the caller's thread.
         *
         * @param listener The listener to add.
         */
        @JvmStatic
        override fun addOnStartListener(listener: OnStartListener) {

            // This may be called from another thread, so synchronize:
            synchronized(lock) {
                // Checked and added under the same lock, so a listener cannot be added after
                // DaemonRestarter has notified and cleared the set and then wait forever.
                if (isStarted) {
                    listener.onSuccess()
                } else {
                    startListeners.add(listener)
                }
            }

        }

        /**
         * Try to delete any personal data created by the user.
         *
         * If the SDK is running, it is stopped during the deletion and started again afterwards.
         *
         * @param context The context.
         */
        @JvmStatic
        override fun deleteUserData(context: Context) {

            Log.d(LOG_TAG, "NumberEight is deleting its data.")

            // Hold the lock so the SDK cannot be restarted or stopped meanwhile:
            synchronized(lock) {

                // Captured before stopping, because stopping sets started to false and the restart
                // below depends on the earlier state.
                val shouldReboot = isStarted

                if (isStarted) {
                    Log.d(LOG_TAG, "NumberEight will now stop to delete data.")
                    // Stops synchronously on the caller's thread while holding the lock, unlike
                    // stop(), which posts the work to the background looper.
                    daemon?.stop()
                    stopLogging()
                    started = false
                }

                // Call the data deletion logic:
                deleteUserDataImpl(context)

                Log.d(LOG_TAG, "Data deleted.")

                if (shouldReboot) {
                    Log.d(LOG_TAG, "NumberEight will now restart.")
                    try {
                        // Restarts only when a daemon exists. A ConsentException is swallowed and
                        // leaves started false. Start listeners are not notified on this path.
                        daemon?.let { daemon ->
                            startLogging(daemon.context)
                            daemon.start()
                            started = true
                        }
                    } catch (ignored: ConsentException) { }
                }

            }

        }

        /**
         * The current [ConsentOptions], i.e. whether this user has consented to these options.
         */
        @JvmStatic
        override var consentOptions: ConsentOptions
            get() = ConsentService.consent
            set(value) {
                ConsentService.consent = value
            }

        /**
         * The IAB vendor ID.
         *
         * Reading it loads the native libraries if needed.
         */
        @JvmStatic
        val IABVendorId: Int
            @JvmName("getIABVendorId")
            get() = iabVendorId

        /**
         * Get an identifier of this device.
         */
        @JvmStatic
        fun getDeviceId(context: Context): String {
            return AuthService.getDeviceId(context)
        }

        /**
         * Whether the SDK has started successfully.
         *
         * @return True if started.
         */
        @JvmStatic
        val isStarted: Boolean
            get() = synchronized(lock) {
                // Read under lock, so a value written by the looper's runnables is visible on the
                // calling thread.
                started
            }

        /**
         * The internal engine that manages this SDK.
         */
        @JvmStatic
        val engine: Engine by lazy { Engine.getInstance() }

        /**
         * Load the `c++_shared` and `necore-jni` libraries, and [initialize][ServiceManager.initAll]
         * all available services.
         */
        @Synchronized
        internal fun load() {
            // This method is synchronized on the companion and guarded by loaded, so concurrent
            // callers load the libraries only once. loaded is set before initAll, so initAll is
            // not run again even if it throws.
            if (!loaded) {
                System.loadLibrary("c++_shared")
                System.loadLibrary("necore-jni")
                loaded = true

                ServiceManager.INSTANCE.initAll()
            }
        }

        /**
         * Returns null until a supplier is assigned.
         */
        internal var currentContext: () -> Context? = { null }

        /**
         * The consent options the SDK requires.
         */
        override val requiredConsentOptions: List<ConsentOptionsProperty> = listOf(
            ConsentOptionsProperty.ALLOW_PROCESSING,
            ConsentOptionsProperty.ALLOW_STORAGE,
            ConsentOptionsProperty.ALLOW_SENSOR_ACCESS,
            ConsentOptionsProperty.ALLOW_USE_FOR_SECURITY
        )

        internal var apiKey: String? = null
        internal var loaded: Boolean = false
        internal var starting: Boolean = false
        /**
         * Read it through isStarted, which takes lock; the writes shown here all happen under
         * lock.
         */
        internal var started: Boolean = false

        /**
         * The daemon holds a Context, which is used again on restart. It is kept in the companion
         * so that reload and deleteUserData can stop and restart it.
         */
        @SuppressLint("StaticFieldLeak")
        internal var daemon: InferenceDaemon? = null

        /**
         * Restart the daemon by stopping it and then starting it again.
         */
        @JvmStatic
        override fun reload() {

            // Returns at once; the restart runs later on the background looper. isStarted may
            // change between this check and DaemonRestarter running.
            if (isStarted) {
                BackgroundLooper.daemon().handler.post(DaemonRestarter)
            }

        }

        /**
         * Remove the given listener from the consent change listeners.
         *
         * @param listener The listener to remove.
         */
        @JvmStatic
        override fun removeOnConsentChangeListener(listener: OnConsentChangeListener) {
            ConsentService.removeListener(listener)
        }

        /**
         * Start the SDK using the given API key.
         *
         * @param apiKey The API key.
         * @param context The context.
         * @param consentOptions The consent options.
         */
        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        override fun start(apiKey: String, context: Context, consentOptions: ConsentOptions) =
            startDaemon(
                apiKey = apiKey,
                contextArg = context,
                providedConsent = consentOptions,
                onAuthorizationChallenge = DelayedAuthorizationHandler()
            )

        /**
         * Start the SDK using the given API key.
         *
         * @param apiKey The API key.
         * @param context The context.
         * @param consentOptions The consent options.
         * @param onStart A listener called when the SDK has started or failed to start.
         */
        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        override fun start(
            apiKey: String,
            context: Context,
            consentOptions: ConsentOptions,
            onStart: OnStartListener
        ): APIToken {
            // Added before the start is requested, so the listener is already in place when the
            // outcome is reported.
            synchronized(lock) {
                startListeners.add(onStart)
            }
            return start(apiKey, context, consentOptions)
        }

        /**
         * Start the SDK using the given API key.
         *
         * @param apiKey The API key.
         * @param context The context.
         * @param consentOptions The consent options.
         * @param onAuthorizationChallenge The handler of authorization challenges.
         */
        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        override fun start(
            apiKey: String,
            context: Context,
            consentOptions: ConsentOptions,
            onAuthorizationChallenge: AuthorizationChallengeHandler
        ) = startDaemon(
            apiKey = apiKey,
            contextArg = context,
            providedConsent = consentOptions,
            onAuthorizationChallenge = onAuthorizationChallenge
        )


        /**
         * Start the SDK using the given API key.
         *
         * @param apiKey The API key.
         * @param context The context.
         * @param consentOptions The consent options.
         * @param onAuthorizationChallenge The handler of authorization challenges.
         * @param onStart A listener called when the SDK has started or failed to start.
         */
        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        override fun start(
            apiKey: String,
            context: Context,
            consentOptions: ConsentOptions,
            onAuthorizationChallenge: AuthorizationChallengeHandler,
            onStart: OnStartListener
        ): APIToken {
            // As above, the listener is registered before starting, so it hears this start's
            // outcome.
            synchronized(lock) {
                startListeners.add(onStart)
            }
            return start(
                apiKey = apiKey,
                context = context,
                consentOptions = consentOptions,
                onAuthorizationChallenge = onAuthorizationChallenge
            )
        }

        /**
         * Stop the SDK. Call [start] again to start it.
         */
        @JvmStatic
        override fun stop() {

            // A no-op when not started. The stop runs later on the background looper, so isStarted
            // can still read true right after this returns.
            if (!isStarted) {
                return
            }

            BackgroundLooper.daemon().handler.post(DaemonStopper)

        }

        /**
         * Runs when the companion is first initialised. Any non-const member access therefore
         * loads the native libraries and initialises services. The const topic names are inlined
         * and do not trigger it.
         */
        init {
            load()
        }

    }

}
