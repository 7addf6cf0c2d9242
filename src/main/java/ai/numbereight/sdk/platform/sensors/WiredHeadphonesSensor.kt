/*
 * Publishes the wired headset plug state as "WiredHeadphones" events, driven by headset plug
 * broadcasts that are delivered on the supplied handler. On the first start, onStart passes an
 * extra-less plug intent through the receiver, which publishes Disconnected, and then registers.
 * Because the broadcast is sticky, registering delivers the real current state afterwards. The
 * factory always returns exactly one sensor and needs no permissions or consent options.
 */
package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.engine.sensor.Sensor
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEConnection
import ai.numbereight.sdk.types.event.Event

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler

/**
 * Provides an event which gives hypotheses about iff wired headphones are connected
 *
 * This sensors requires no permissions.
 */
class WiredHeadphonesSensor(
    engine: Engine,
    platformServices: PlatformServicesBox,
    private val context: Context,
    private val handler: Handler
) : Sensor(
    engine,
    platformServices,
    "devices/audio/headphones/wired"
) {
    /**
     * Pairs registerReceiver with unregisterReceiver, so repeated onStart or onStop calls don't
     * register twice or unregister a receiver that is not registered.
     */
    private var registered: Boolean = false

    // This will contain the state: 0 = unplugged, 1 = plugged
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The intent built in onStart has no extras, so it reads as 0 and maps to
            // Disconnected. Any value other than 0 or 1 maps to Unknown.
            val state = when (intent.getIntExtra("state", 0)) {
                0 -> {
                    NEConnection(NEConnection.State.Disconnected)
                }
                1 -> {
                    NEConnection(NEConnection.State.Connected)
                }
                else -> {
                    NEConnection(NEConnection.State.Unknown)
                }
            }
            val event = Event(
                "WiredHeadphones",
                state
            )
            // On a closed channel the sensor closes itself rather than letting the exception
            // escape the receiver.
            try {
                this@WiredHeadphonesSensor.publish(event)
            } catch (exception: ChannelClosed) {
                this@WiredHeadphonesSensor.close()
            }
        }
    }

    override fun onStart() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        // If we aren't already looking for changes, emit a default state and start. The headset plug
        //  broadcast is sticky, i.e. registering delivers the current state straight away.
        if (!registered) {
            // The default is published before registering so that the sticky real state, delivered
            // later on the handler, supersedes it.
            this.receiver.onReceive(context, Intent(Intent.ACTION_HEADSET_PLUG))
            context.registerReceiver(this.receiver, filter, null, handler)
            registered = true
        }
    }

    override fun onStop() {
        if (registered) {
            context.unregisterReceiver(this.receiver)
            registered = false
        }
    }

    companion object Factory : IDaemonInitializable {
        override fun init(params: IDaemonInitializable.Params): List<WiredHeadphonesSensor> {
            val ret = ArrayList<WiredHeadphonesSensor>()
            val sensor = WiredHeadphonesSensor(
                params.engine,
                params.platformServices,
                params.context,
                params.handler
            )
            sensor.init()
            ret.add(sensor)
            return ret
        }

        override val requiredPermissions: List<String> get() {
            return listOf()
        }

        override val requiredConsentOptions: List<ConsentOptionsProperty> get() {
            return listOf()
        }
    }
}
