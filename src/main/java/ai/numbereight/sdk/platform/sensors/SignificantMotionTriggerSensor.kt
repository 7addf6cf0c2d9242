/*
 * Turns each hardware significant-motion trigger sensor into a channel of movement events. The
 * factory creates one instance per sensor that the SensorManager reports, which can be none. When
 * the trigger fires, the listener re-arms the trigger, publishes Moving with the event's
 * timestamp, and subscribes to the "motion/user_movement" channel. When that channel reports
 * NotMoving, it publishes NotMoving and drops the subscription, so each trigger is paired with an
 * end-of-movement event.
 */
package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.common.exceptions.RequirementNotFound
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.engine.sensor.CompoundSensor
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEMovement
import ai.numbereight.sdk.types.event.Event

import android.content.Context
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.os.Build
import android.os.SystemClock

import androidx.annotation.RequiresApi

/**
 * Native Motion Sensor
 *
 * Detect significant motion using the device's significant motion trigger sensors
 *
 * Publishes: [NEMovement]
 *
 * @see IDaemonInitializable
 */
internal class SignificantMotionTriggerSensor @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2) constructor(
    engine: Engine,
    platformServices: PlatformServicesBox,
    private val triggerSensor: android.hardware.Sensor,
    private val sensorManager: SensorManager
) : CompoundSensor(engine, platformServices, "motion/native/significant") {

    companion object Factory: IDaemonInitializable {
        override val requiredConsentOptions: List<ConsentOptionsProperty> = emptyList()
        override val requiredPermissions: List<String> = emptyList()

        @Throws(RequirementNotFound::class)
        override fun init(params: IDaemonInitializable.Params): List<SignificantMotionTriggerSensor> {
            val sensors = mutableListOf<SignificantMotionTriggerSensor>()

            val sensorManager = params.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?

            if (sensorManager != null) {
                // Returns an empty list on devices without this sensor type, and the factory then
                // returns no sensors.
                val significantMotionSensors = sensorManager.getSensorList(android.hardware.Sensor.TYPE_SIGNIFICANT_MOTION)

                for (sensor in significantMotionSensors) {
                    val movementSensor = SignificantMotionTriggerSensor(params.engine, params.platformServices, sensor, sensorManager)
                    movementSensor.init()
                    sensors.add(movementSensor)
                }
            }

            return sensors
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    override fun onStart() {
        // A trigger sensor fires at most once per request, so onTrigger requests it again.
        sensorManager.requestTriggerSensor(triggerListener, triggerSensor)
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    override fun onStop() {
        // Cancelling disarms a pending trigger, so no further onTrigger calls arrive after stop.
        sensorManager.cancelTriggerSensor(triggerListener, triggerSensor)
    }

    /**
     * Nothing is set up here; the user movement subscription is created only inside onTrigger.
     */
    override fun prepareDependencies() {
    }

    private val triggerListener: TriggerEventListener = object : TriggerEventListener() {
        @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        override fun onTrigger(event: TriggerEvent) {
            sensorManager.requestTriggerSensor(this, triggerSensor)

            // The event timestamp is in nanoseconds and is converted to seconds, for example
            // 2_500_000_000 becomes 2.5.
            publishMovement(
                NEMovement.State.Moving,
                event.sensor.name,
                event.timestamp.toDouble() / 1_000_000_000.0
            )

            // Report the end of the movement once the user movement channel says NotMoving
            subscribe("motion/user_movement") { _, e ->
                val movement = e.value() as? NEMovement
                if (movement?.state == NEMovement.State.NotMoving) {
                    publishMovement(
                        NEMovement.State.NotMoving,
                        event.sensor.name,
                        SystemClock.elapsedRealtimeNanos().toDouble() / 1_000_000_000.0
                    )

                    removeSubscriptions("motion/user_movement")
                }
            }
        }
    }

    /**
     * Publishes both states with complementary weights, named after the hardware sensor: Moving
     * gives Moving 1.0 and NotMoving 0.0, while any other state gives Moving 0.0 and NotMoving
     * 1.0.
     */
    private fun publishMovement(state: NEMovement.State, sourceName: String, timestamp: Double) {
        val valuePairs = listOf(
            Event.ValuePair(NEMovement(NEMovement.State.Moving), when (state) {
                NEMovement.State.Moving -> 1.0
                else -> 0.0
            }),
            Event.ValuePair(NEMovement(NEMovement.State.NotMoving), when (state) {
                NEMovement.State.Moving -> 0.0
                else -> 1.0
            })
        )

        val event = Event(sourceName, valuePairs, timestamp)

        try {
            publish(event)
        } catch (e: ChannelClosed) {
            close()
        }
    }

}
