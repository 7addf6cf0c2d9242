/*
 * Turns each step-detector reading into a pair of movement events: Moving as soon as the step
 * arrives, then NotMoving shortly after from a one-shot timer. The companion factory builds one
 * sensor per step-detector hardware sensor that the SensorManager lists, and calls init on each
 * before returning them. onStart and onStop register and unregister one shared listener. If
 * publishing finds the channel closed, the sensor closes itself, whether the call came from the
 * sensor callback or from the timer thread.
 */
package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.engine.sensor.Sensor
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEMovement
import ai.numbereight.sdk.types.event.Event
import android.Manifest
import android.content.Context
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.SystemClock
import androidx.annotation.RequiresApi
import java.util.Timer
import java.util.TimerTask

class StepMotionSensor @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2) constructor(
    engine: Engine,
    platformServices: PlatformServicesBox,
    private val sensor: android.hardware.Sensor,
    private val sensorManager: SensorManager
) : Sensor(engine, platformServices, "motion/native/step") {

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    override fun onStart() {
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    override fun onStop() {
        sensorManager.unregisterListener(listener, sensor)
    }

    private fun publishMovement(
        state: NEMovement.State,
        source: String,
        sensorUptime: Double
    ) {
        // Moving maps to 1.0 and any other state to 0.0. The event always carries both states with
        // probabilities that sum to one, so a NotMoving call yields Moving 0.0 and NotMoving 1.0.
        val probability = when (state) {
            NEMovement.State.Moving -> 1.0
            else -> 0.0
        }
        val event = Event(source, listOf(
            Event.ValuePair(NEMovement(NEMovement.State.Moving), probability),
            Event.ValuePair(NEMovement(NEMovement.State.NotMoving), 1 - probability)
        ), sensorUptime)
        // ChannelClosed is not rethrown, so it never reaches the sensor callback or the timer
        // thread; the sensor closes itself instead.
        try {
            publish(event)
        } catch (_: ChannelClosed) {
            close()
        }
    }

    /**
     * Held in a field so that registerListener and unregisterListener receive the same instance,
     * and onStop removes exactly what onStart added.
     */
    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Event timestamps are in nanoseconds and are published in seconds: 2_500_000_000 ns
            // gives 2.5.
            publishMovement(NEMovement.State.Moving, event.sensor.name, event.timestamp / 1_000_000_000.0)
            // A step is a single event, so report not moving again 200 ms later. The timer is
            // cancelled once it has run, which ends its thread.
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // The step event has no later timestamp, so the NotMoving timestamp is taken
                    // from the elapsed-realtime clock, also in seconds.
                    publishMovement(NEMovement.State.NotMoving, event.sensor.name, SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0)
                    timer.cancel()
                }
            }, 200)
        }

        // Accuracy changes are ignored; only step events lead to publishing.
        override fun onAccuracyChanged(sensor: android.hardware.Sensor, accuracy: Int) {
        }
    }

    companion object StepSensorFactory : IDaemonInitializable {

        override val requiredPermissions: List<String>
            get() {
                // ACTIVITY_RECOGNITION is required only on API 29 and above; on lower levels the
                // list is empty.
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    listOf(Manifest.permission.ACTIVITY_RECOGNITION)
                } else listOf()
            }

        override val requiredConsentOptions: List<ConsentOptionsProperty>
            get() {
                // Sensor-access consent is required at every API level.
                return listOf(ConsentOptionsProperty.ALLOW_SENSOR_ACCESS)
            }

        override fun init(params: IDaemonInitializable.Params): List<StepMotionSensor> {
            val sensors = mutableListOf<StepMotionSensor>()
            // Below API 19, or when there is no sensor service, an empty list is returned and no
            // sensor is created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val sensorManager = params.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
                if (sensorManager != null) {
                    // Each hardware step detector gets its own instance, and its events use that
                    // sensor's name as their source; a device with none yields an empty list.
                    val daemonStepSensors = sensorManager.getSensorList(android.hardware.Sensor.TYPE_STEP_DETECTOR)
                    for(sensor in daemonStepSensors) {
                        val sensorInstance = StepMotionSensor(
                                params.engine,
                                params.platformServices,
                                sensor,
                                sensorManager
                        )
                        sensorInstance.init()
                        sensors.add(sensorInstance)
                    }
                }
            }
            return sensors
        }

    }

}
