/*
 * Turns Android battery broadcasts into percentage readings on the battery/level channel. The
 * companion factory builds one instance and calls init on it. onStart registers the receiver on
 * the supplied handler and onStop unregisters it, with the registered flag keeping both calls
 * idempotent. Each broadcast with a positive level is scaled to a percentage and published as a
 * BatteryLevel event, and a closed channel closes the sensor.
 */
package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.engine.sensor.Sensor
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEInteger
import ai.numbereight.sdk.types.event.Event

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler

class BatteryLevelSensor constructor(
    engine: Engine,
    platformServices: PlatformServicesBox,
    private val context: Context,
    private val handler: Handler
) : Sensor(engine, platformServices, "battery/level") {

    /**
     * Guards against registering the receiver twice, or unregistering it when it is not
     * registered, if start or stop is repeated.
     */
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra yields -1, so the level > 0 check skips broadcasts without a level;
            // a reported level of exactly 0 is skipped as well.
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

            if (level > 0) {
                // Example: level 45 on scale 50 gives 45 * (100 / 50.0) = 90.0, truncated to 90;
                // on a scale of 100 the level passes through unchanged.
                try {
                    // Convert the raw level to a percentage of the reported scale
                    val batteryLevel = NEInteger((level * (100 / scale.toFloat())).toInt())
                    val levelRawEvent: Event =
                        Event("BatteryLevel", batteryLevel)
                    publish(levelRawEvent)
                } catch (e: ChannelClosed) {
                    // A ChannelClosed from publish is handled by closing the whole sensor instead
                    // of letting the exception leave onReceive.
                    this@BatteryLevelSensor.close()
                }
            }
        }
    }

    override fun onStart() {
        // All three actions reach the same receiver, and any of them that carries EXTRA_LEVEL
        // produces an event.
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
            addAction(Intent.ACTION_BATTERY_LOW)
            addAction(Intent.ACTION_BATTERY_OKAY)
        }
        if (!registered) {
            // Passing handler makes onReceive run on that handler's thread; the null permission
            // means senders need no broadcast permission.
            context.registerReceiver(receiver, intentFilter, null, handler)
            registered = true
        }

    }

    override fun onStop() {
        if (registered) {
            context.unregisterReceiver(receiver)
            registered = false
        }
    }

    /**
     * Needs no permissions or consent options; init returns a one-element list holding an already
     * initialised sensor.
     */
    companion object BatteryLevelFactory : IDaemonInitializable {
        override val requiredPermissions = listOf<String>()
        override val requiredConsentOptions = listOf<ConsentOptionsProperty>()

        override fun init(params: IDaemonInitializable.Params): List<BatteryLevelSensor> = listOf(
            BatteryLevelSensor(params.engine, params.platformServices, params.context, params.handler).also {
                it.init()
            }
        )
    }
}
