/*
 * Runs the SDK's on-device pipeline. After a consent check, start copies the bundled model files
 * into app storage, registers every consented sensor whose required permissions are granted, and
 * starts the engine with a shared platform-services instance. This work runs on the daemon
 * background thread. Sensors that still lack a permission are queued as callbacks, and the missing
 * permissions go out in one batched request to the authorization handler on the main thread. When
 * that request resolves, the queued callbacks run on the background thread and inference restarts.
 * The closeables list is the shared state: start does nothing while it is non-empty, and stop
 * empties it.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.R
import ai.numbereight.sdk.common.BackgroundLooper
import ai.numbereight.sdk.common.hasAllPermissions
import ai.numbereight.sdk.common.hasPermission
import ai.numbereight.sdk.common.isDeclaredInManifest
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.authorization.AuthorizationChallengeHandler
import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.platform.sensors.Accelerometer
import ai.numbereight.sdk.platform.sensors.AmbientLight
import ai.numbereight.sdk.platform.sensors.BatteryLevelSensor
import ai.numbereight.sdk.platform.sensors.BatteryTemperatureSensor
import ai.numbereight.sdk.platform.sensors.BluetoothClassicSensor
import ai.numbereight.sdk.platform.sensors.BluetoothHeadphonesSensor
import ai.numbereight.sdk.platform.sensors.BluetoothLeSensor
import ai.numbereight.sdk.platform.sensors.CellularSignalSensor
import ai.numbereight.sdk.platform.sensors.GpsLocationSensor
import ai.numbereight.sdk.platform.sensors.Gyroscope
import ai.numbereight.sdk.platform.sensors.Humidity
import ai.numbereight.sdk.platform.sensors.IDaemonInitializable
import ai.numbereight.sdk.platform.sensors.LowPowerLocationSensor
import ai.numbereight.sdk.platform.sensors.Magnetometer
import ai.numbereight.sdk.platform.sensors.MotionSensor
import ai.numbereight.sdk.platform.sensors.Pressure
import ai.numbereight.sdk.platform.sensors.Proximity
import ai.numbereight.sdk.platform.sensors.ReachabilityCompatSensor
import ai.numbereight.sdk.platform.sensors.ReachabilitySensor
import ai.numbereight.sdk.platform.sensors.ScreenLockSensor
import ai.numbereight.sdk.platform.sensors.SignificantMotionTriggerSensor
import ai.numbereight.sdk.platform.sensors.StepCounterSensor
import ai.numbereight.sdk.platform.sensors.StepMotionSensor
import ai.numbereight.sdk.platform.sensors.Temperature
import ai.numbereight.sdk.platform.sensors.WifiConnectionSensor
import ai.numbereight.sdk.platform.sensors.WifiScanSensor
import ai.numbereight.sdk.platform.sensors.WiredHeadphonesSensor
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream

/**
 * Maps each permission name to whether it was granted when the map was built.
 */
typealias PermissionResults = Map<String, Boolean>

class InferenceDaemon(
    val context: Context,
    val engine: Engine,
    private val apiKey: String,
    private val authorizationChallengeHandler: AuthorizationChallengeHandler
) {
    // Handles returned by each sensor's init. A non-empty list marks the daemon as started.
    // registerSensors and unregisterSensors lock on the list itself, while hasClosables locks on
    // the daemon instance.
    private val closeables = ArrayList<Closeable>()

    // Callbacks deferred until the pending permission request has been answered.
    private val pendingAuthCallbacks = mutableListOf<() -> Unit>()

    // Built from the same models and engine directories that copyModelResources creates and
    // getEnginePath returns.
    val servicesFactory = PlatformServicesBox.Factory(
        File(context.filesDir, "numbereight/models").absolutePath,
        File(context.filesDir, "numbereight/engine").absolutePath
    )
    // The same instance is passed to engine.startInference and to every sensor's Params, so
    // sensors and engine work with one services object.
    private val platformServices = servicesFactory.getSharedInstance()

    companion object {
        // Lets callers get the engine directory without an instance; it must stay equal to the
        // path given to servicesFactory.
        fun getEnginePath(context: Context): String =
            File(context.filesDir, "numbereight/engine").absolutePath

        // All the SDK keeps on disk: models, engine data, keys and logs.txt.
        fun directoryPath(context: Context): String =
            File(context.filesDir, "numbereight").absolutePath
    }

    // Quits the looper returned by BackgroundLooper.daemon() when this object is collected;
    // quitSafely still delivers messages that are already due.
    protected fun finalize() {
        BackgroundLooper.daemon().looper.quitSafely()
    }

    @Synchronized
    fun stop() {
        // Callbacks still waiting for a permission answer are dropped, so the answer neither
        // registers sensors nor restarts inference after the stop.
        pendingAuthCallbacks.clear()
        // Inference is stopped before the sensors feeding it are closed.
        stopInference()
        unregisterSensors()
    }

    @Synchronized
    private fun hasClosables() = closeables.size > 0

    // If every permission is already granted, the callback runs at once with all entries true.
    // Otherwise it is queued, and the map is rebuilt with hasPermission when the queue runs, so it
    // reflects the user's answer. For example, with required [A] and optional [B], where only A is
    // granted, the callback is queued; later it sees A true and B false and still initializes the
    // sensor.
    private fun requestPermissionsThen(
        permissions: List<String>,
        callback: (PermissionResults) -> Unit
    ) {
        if (context.hasAllPermissions(permissions.toTypedArray())) {
            val results = permissions.associateWith { true }
            callback(results)
        } else {
            pendingAuthCallbacks.add {
                callback(
                    permissions.associateWith {
                        context.hasPermission(it)
                    }
                )
            }
        }
    }

    private fun unregisterSensors() {
        // The lock is reentrant, so registerSensors can call this while already holding it.
        synchronized(closeables) {
            closeables.forEach { it.close() }
            closeables.clear()
        }
        Log.d("NEDaemon", "Sensors unregistered.")
    }

    private fun stopInference() {
        Log.d("NEDaemon", "Stopping inference.")
        engine.stopInference()
    }

    // Used after permission-gated sensors are registered, so inference starts again with them in
    // place.
    private fun restartInference() {
        stopInference()
        startInference()
    }

    private fun startInference() {
        Log.d("NEDaemon", "Starting inference.")
        // Failures are logged, not thrown, so start still finishes registering sensors.
        try {
            engine.startInference(this.platformServices)
        } catch (e: Exception) {
            Log.e("NEDaemon", "Failed to start the inference engine", e)
        }
    }

    private fun registerSensors() {
        synchronized(closeables) {
            // Existing sensors are closed first, so a repeated registration does not open the same
            // sensors twice.
            if (closeables.size > 0) {
                unregisterSensors()
            }

            // Each entry declares required and optional permissions, and its init returns the
            // closeables to keep; initialization follows this order.
            val allowedInitializables = listOf<IDaemonInitializable>(
                Accelerometer,
                AmbientLight,
                BatteryLevelSensor,
                BatteryTemperatureSensor,
                BluetoothLeSensor,
                BluetoothClassicSensor,
                CellularSignalSensor.FACTORY,
                Gyroscope,
                Humidity,
                Magnetometer,
                MotionSensor,
                Pressure,
                Proximity,
                ReachabilitySensor,
                ScreenLockSensor,
                SignificantMotionTriggerSensor,
                StepCounterSensor,
                StepMotionSensor,
                Temperature,
                WifiScanSensor,
                WifiConnectionSensor,
                GpsLocationSensor.FACTORY,
                LowPowerLocationSensor,
                ReachabilityCompatSensor,
                WiredHeadphonesSensor,
                BluetoothHeadphonesSensor
            )

            // Union of permissions across all consented initializables, gathered so they can be
            // requested in one batch.
            val allPermissions = mutableSetOf<String>()
            allowedInitializables.forEach { initializable ->
                if (NumberEight.consentOptions.hasRequiredConsent(initializable)) {
                    val required = initializable.requiredPermissions
                    // Optional permissions are requested and reported but never block init.
                    val permissions = required + initializable.optionalPermissions
                    allPermissions.addAll(permissions)

                    requestPermissionsThen(permissions) { results ->
                        val hasRequiredPermission = required.all { results.getValue(it) }
                        // Only the required permissions decide whether init runs; getValue cannot
                        // miss, because the map's keys are exactly these permissions.
                        if (hasRequiredPermission) {
                            synchronized(closeables) {
                                // Each sensor is initialized with the daemon background looper and
                                // handler.
                                val params = IDaemonInitializable.Params(
                                    apiKey,
                                    engine,
                                    platformServices,
                                    context = context,
                                    BackgroundLooper.daemon().looper,
                                    BackgroundLooper.daemon().handler
                                )

                                // One sensor failing to init is logged, and the rest still
                                // register.
                                try {
                                    closeables.addAll(initializable.init(params))
                                } catch (e: Exception) {
                                    Log.e(
                                        "NEDaemon",
                                        "Could not initialise ${initializable.javaClass.canonicalName}",
                                        e
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Must run after every callback is queued; when nothing needs requesting, this call
            // runs the queued callbacks immediately.
            requestMissingPermissions(allPermissions)
        }
        Log.d("NEDaemon", "Sensors registered.")
    }

    // Throws ConsentException before any work if the SDK lacks consent.
    @Synchronized
    @Throws(ConsentException::class)
    fun start() {
        // Returns early while sensors are registered, so calling start twice does not register
        // them again.
        if (this.hasClosables()) {
            return
        }
        if (!ConsentService.consent
            .hasRequiredConsent(NumberEight)
        ) {
            throw ConsentException("NumberEight does not have the appropriate consent required to run.")
        }
        // Order matters: model files must exist before the engine starts, and sensors are
        // registered before inference begins. The lock on the daemon matches that of start and
        // stop.
        fun startAll(): Unit = synchronized(this) {
            copyModelResources()
            registerSensors()
            startInference()
        }
        // Called from another thread, the work is posted to the daemon thread and start returns
        // before it has run.
        if (Thread.currentThread().id != BackgroundLooper.daemon().thread.id) {
            BackgroundLooper.daemon().handler.post { startAll() }
        } else {
            startAll()
        }
    }

    // Re-copies every bundled model file on each start. Any failure stops the remaining copies and
    // is logged rather than thrown, so startup continues.
    private fun copyModelResources() {
        Log.d("NEDaemon", "Copying model resources.")
        try {
            val modelsDirectory = File(context.filesDir, "numbereight/models").also { it.mkdirs() }
            // Created here although nothing is copied into it, so the engine path given to
            // servicesFactory exists.
            File(context.filesDir, "numbereight/engine").also { it.mkdirs() }
            val modelResources = mapOf(
                R.raw.place_penalty to "place_penalty.fll",
                R.raw.location_alias to "location_alias.fll",

                R.raw.indoor_outdoor to "indoor_outdoor.fll",
                R.raw.situation_work to "situation_work.fll",
                R.raw.situation_home to "situation_home.fll",
                R.raw.situation_other to "situation_other.fll",
                R.raw.situation_travelling to "situation_travelling.fll",

                R.raw.recurrent_weight_matrix_c_layer1 to "recurrent_weight_matrix_c_layer1.lstm",
                R.raw.recurrent_weight_matrix_c_layer2 to "recurrent_weight_matrix_c_layer2.lstm",
                R.raw.recurrent_weight_matrix_f_layer1 to "recurrent_weight_matrix_f_layer1.lstm",
                R.raw.recurrent_weight_matrix_f_layer2 to "recurrent_weight_matrix_f_layer2.lstm",
                R.raw.recurrent_weight_matrix_i_layer1 to "recurrent_weight_matrix_i_layer1.lstm",
                R.raw.recurrent_weight_matrix_i_layer2 to "recurrent_weight_matrix_i_layer2.lstm",
                R.raw.recurrent_weight_matrix_o_layer1 to "recurrent_weight_matrix_o_layer1.lstm",
                R.raw.recurrent_weight_matrix_o_layer2 to "recurrent_weight_matrix_o_layer2.lstm",

                R.raw.weight_matrix_c_layer1 to "weight_matrix_c_layer1.lstm",
                R.raw.weight_matrix_c_layer2 to "weight_matrix_c_layer2.lstm",
                R.raw.weight_matrix_f_layer1 to "weight_matrix_f_layer1.lstm",
                R.raw.weight_matrix_f_layer2 to "weight_matrix_f_layer2.lstm",
                R.raw.weight_matrix_i_layer1 to "weight_matrix_i_layer1.lstm",
                R.raw.weight_matrix_i_layer2 to "weight_matrix_i_layer2.lstm",
                R.raw.weight_matrix_o_layer1 to "weight_matrix_o_layer1.lstm",
                R.raw.weight_matrix_o_layer2 to "weight_matrix_o_layer2.lstm",

                R.raw.bias_vector_c_layer1 to "bias_vector_c_layer1.lstm",
                R.raw.bias_vector_c_layer2 to "bias_vector_c_layer2.lstm",
                R.raw.bias_vector_f_layer1 to "bias_vector_f_layer1.lstm",
                R.raw.bias_vector_f_layer2 to "bias_vector_f_layer2.lstm",
                R.raw.bias_vector_i_layer1 to "bias_vector_i_layer1.lstm",
                R.raw.bias_vector_i_layer2 to "bias_vector_i_layer2.lstm",
                R.raw.bias_vector_o_layer1 to "bias_vector_o_layer1.lstm",
                R.raw.bias_vector_o_layer2 to "bias_vector_o_layer2.lstm",

                R.raw.dense_layer_bias to "dense_layer_bias.lstm",
                R.raw.dense_layer_weights to "dense_layer_weights.lstm"
            )

            // FileOutputStream truncates an existing file, so each start overwrites the previous
            // copy; use closes both streams even on error.
            for ((resourceId, filename) in modelResources) {
                val dest = File(modelsDirectory, filename)
                context.resources.openRawResource(resourceId).use { input ->
                    FileOutputStream(dest).use { input.copyTo(it) }
                }
            }
        } catch (e: Exception) {
            Log.e("NEDaemon", "Failed to copy the model resources", e)
        }
    }

    // Requests only permissions that are declared in the manifest and not yet granted. An
    // undeclared required permission is never requested, so its sensor's callback sees false and
    // skips init.
    private fun requestMissingPermissions(allPermissions: Set<String>) {
        val permissions = allPermissions
            .filter { permission ->
                context.isDeclaredInManifest(permission) &&
                        !context.hasPermission(permission)
            }
            .toTypedArray()

        // Nothing to ask for, so the queued callbacks run now on the calling thread, and inference
        // is not restarted.
        if (permissions.isEmpty()) {
            pendingAuthCallbacks.forEach { it.invoke() }
            pendingAuthCallbacks.clear()
        } else {
            val mainLooper = Looper.getMainLooper()
            // The authorization request is posted to the main thread.
            Handler(mainLooper).post {
                authorizationChallengeHandler.requestAuthorization(context, permissions, object :
                    AuthorizationChallengeHandler.Resolver {
                    override fun resolve() {
                        // resolve hops back to the daemon thread, where pendingAuthCallbacks is
                        // used.
                        BackgroundLooper.daemon().handler.post {
                            // Empty when the daemon was stopped while the request was pending
                            if (pendingAuthCallbacks.isEmpty()) {
                                return@post
                            }
                            pendingAuthCallbacks.forEach { it.invoke() }
                            pendingAuthCallbacks.clear()

                            // Restarts inference so it runs with the sensors just registered by
                            // the callbacks above.
                            restartInference()
                        }
                    }
                })
            }
        }
    }
}
