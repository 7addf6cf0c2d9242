/*
 * Publishes the battery temperature in degrees as a double on the battery/temperature channel. The
 * factory builds and initialises one instance. onStart registers a receiver for
 * ACTION_BATTERY_CHANGED on the given handler, and onStop unregisters it, with the registered flag
 * preventing double registration or removal. Each broadcast that carries a temperature extra
 * becomes a BatteryTemperature event, and a closed channel closes the sensor.
 */
package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.engine.sensor.Sensor
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEDouble
import ai.numbereight.sdk.types.event.Event

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler

class BatteryTemperatureSensor constructor(
    engine: Engine,
    platformServices: PlatformServicesBox,
    private val context: Context,
    private val handler: Handler
) : Sensor(engine, platformServices, "battery/temperature") {

    /**
     * True between a successful registerReceiver in onStart and the matching unregisterReceiver in
     * onStop.
     */
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            // Int.MIN_VALUE is the default for a missing extra, so broadcasts without a temperature
            // are ignored while sub-zero readings are kept.
            if (temperature != Int.MIN_VALUE) {
                try {
                    // Example: a raw value of 287 becomes 28.7 and -15 becomes -1.5; dividing as a
                    // double keeps the tenths digit.
                    val batteryTemperature =
                        NEDouble(temperature.toDouble() / 10)  // temp is in decicelcius
                    val temperatureRawEvent: Event =
                        Event("BatteryTemperature", batteryTemperature)

                    publish(temperatureRawEvent)
                } catch (e: ChannelClosed) {
                    // Closes the sensor when the channel is closed, so the exception does not
                    // escape onReceive.
                    this@BatteryTemperatureSensor.close()
                }
            }
        }
    }

    /**
     * Only ACTION_BATTERY_CHANGED is registered, the broadcast that carries EXTRA_TEMPERATURE; the
     * low and okay actions used by the level sensor are left out.
     */
    override fun onStart() {
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_BATTERY_CHANGED)
        }
        if (!registered) {
            // The handler decides which thread runs onReceive; the null permission places no
            // requirement on senders.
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
     * Unlike the level factory, this one requires the ALLOW_SENSOR_ACCESS consent option, though
     * no Android permissions.
     */
    companion object BatteryTemperatureFactory : IDaemonInitializable {
        override val requiredPermissions = emptyList<String>()
        override val requiredConsentOptions = listOf(ConsentOptionsProperty.ALLOW_SENSOR_ACCESS)

        override fun init(params: IDaemonInitializable.Params): List<BatteryTemperatureSensor> =
            listOf(
                BatteryTemperatureSensor(
                    params.engine,
                    params.platformServices,
                    params.context,
                    params.handler
                ).also {
                    it.init()
                }
            )
    }

}
