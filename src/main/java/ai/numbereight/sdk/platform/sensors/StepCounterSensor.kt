/*
 * Publishes the device's hardware step count as integer events with a confidence derived from
 * sensor accuracy. The factory creates one sensor per step counter reported by the SensorManager,
 * but only on KitKat or later, and the sensor needs the sensor-access consent plus the activity
 * recognition permission on Android Q and later. onStart registers this object as the
 * SensorEventListener, with callbacks delivered on the given handler; onSensorChanged converts
 * each reading, and onStop unregisters it.
 */
package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.engine.sensor.Sensor
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEInteger
import ai.numbereight.sdk.types.event.Event

import android.Manifest
import android.content.Context
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler

/**
 * Native Step Counter Sensor
 *
 * Detect the device step counting sensor
 *
 * Publishes: [NEInteger]
 *
 * @see IDaemonInitializable
 */
internal class StepCounterSensor(
    engine: Engine,
    platformServices: PlatformServicesBox,
    private val sensor: android.hardware.Sensor,
    private val handler: Handler,
    private val sensorManager: SensorManager
) : Sensor(engine, platformServices, "motion/native/step_counter"), SensorEventListener {

    companion object Factory: IDaemonInitializable {
        override val requiredConsentOptions: List<ConsentOptionsProperty> = listOf(
            ConsentOptionsProperty.ALLOW_SENSOR_ACCESS
        )
        override val requiredPermissions: List<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                listOf(
                    Manifest.permission.ACTIVITY_RECOGNITION
                )
            } else {
                emptyList()
            }

        override fun init(params: IDaemonInitializable.Params): List<StepCounterSensor> {
            val sensors = mutableListOf<StepCounterSensor>()

            // TYPE_STEP_COUNTER is used only from KitKat on; on older versions no sensors are
            // created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val sensorManager = params.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?

                if (sensorManager != null) {
                    val cumulativeStepDetectSensors = sensorManager.getSensorList(android.hardware.Sensor.TYPE_STEP_COUNTER)

                    for (sensor in cumulativeStepDetectSensors) {
                        val stepSensor = StepCounterSensor(params.engine, params.platformServices, sensor, params.handler, sensorManager)
                        stepSensor.init()
                        sensors.add(stepSensor)
                    }
                }
            }

            return sensors
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Maps the platform accuracy levels to a confidence between 0 and 1. Unknown positive
        // values use 1/accuracy, so 4 gives 0.25, and unknown values below 1 give 0.0.
        val confidence = when (event.accuracy) {
            SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> 1.0
            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> 0.67
            SensorManager.SENSOR_STATUS_ACCURACY_LOW -> 0.33
            SensorManager.SENSOR_STATUS_UNRELIABLE, SensorManager.SENSOR_STATUS_NO_CONTACT -> 0.0
            else -> if (event.accuracy >= 1) 1.0 / event.accuracy else 0.0
        }

        try {
            publish(
                Event(
                    event.sensor.name,
                    NEInteger(event.values[0].toInt()),
                    confidence,
                    event.timestamp.toDouble() / 1_000_000_000.0
                )
            )
        } catch (e: ChannelClosed) {
            // A closed output channel shuts the sensor down instead of throwing from the sensor
            // callback.
            close()
        }
    }

    override fun onAccuracyChanged(sensor: android.hardware.Sensor, accuracy: Int) {
        // Ignore
    }

    override fun onStart() {
        // SENSOR_DELAY_NORMAL is the suggested sampling rate, and callbacks are delivered on the
        // handler's thread.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, handler)
    }

    override fun onStop() {
        // Unregistering without a sensor argument removes this listener from every sensor it was
        // registered for.
        sensorManager.unregisterListener(this)
    }
}
