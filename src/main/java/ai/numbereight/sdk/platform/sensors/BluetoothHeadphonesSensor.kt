/*
 * Publishes the Bluetooth headset connection state as "WirelessHeadphones" events. The factory
 * builds a sensor only when the device has a default Bluetooth adapter. onStart registers a
 * broadcast receiver for headset connection changes, which runs on the supplied handler. It then
 * builds an intent from the adapter's current HEADSET profile state and passes it through the same
 * receiver, so an initial state is published. onStop unregisters the receiver, and the registered
 * flag keeps registering and unregistering paired across repeated start and stop calls.
 */
package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.engine.sensor.Sensor
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEConnection
import ai.numbereight.sdk.types.event.Event

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler

/**
 * Provides an event which gives hypotheses about iff bluetooth headphones are connected
 */
class BluetoothHeadphonesSensor(
    engine: Engine,
    platformServices: PlatformServicesBox,
    private val context: Context,
    private val handler: Handler,
    private val bluetoothAdapter: BluetoothAdapter
) : Sensor(
    engine,
    platformServices,
    "devices/audio/headphones/bluetooth"
) {
    /**
     * True while the receiver is registered with the context; it guards against registering twice
     * and against unregistering a receiver that is not registered.
     */
    private var registered: Boolean = false

    // This will contain the state: 0 = disconnected, 2 = connected
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra defaults to disconnected. Transitional profile states such as
            // connecting or disconnecting fall through to Unknown.
            val state = when (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED)) {
                BluetoothProfile.STATE_DISCONNECTED -> {
                    NEConnection(NEConnection.State.Disconnected)
                }
                BluetoothProfile.STATE_CONNECTED -> {
                    NEConnection(NEConnection.State.Connected)
                }
                else -> {
                    NEConnection(NEConnection.State.Unknown)
                }
            }
            val event =
                Event(
                    "WirelessHeadphones",
                    state
                )
            // A closed channel means events can no longer be delivered, so the sensor shuts itself
            // down instead of letting the exception escape onReceive.
            try {
                this@BluetoothHeadphonesSensor.publish(event)
            } catch (exception: ChannelClosed) {
                this@BluetoothHeadphonesSensor.close()
            }
        }
    }

    /**
     * getProfileConnectionState needs the BLUETOOTH permission, which the factory lists in
     * requiredPermissions.
     */
    @SuppressLint("MissingPermission")
    override fun onStart() {
        val filter = IntentFilter()
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        // Only registration is guarded; the current-state query below runs on every onStart.
        if (!this.registered) {
            context.registerReceiver(this.receiver, filter, null, handler)
            this.registered = true
        }
        // Check if headphones are plugged right now or not
        val profileState =
            bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)
        // The built intent goes straight into the receiver on the calling thread rather than
        // through the handler, so the first state uses the same mapping and publish path as real
        // broadcasts.
        val intent = Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        intent.putExtra(BluetoothProfile.EXTRA_STATE, profileState)
        this.receiver.onReceive(context, intent)
    }

    override fun onStop() {
        if (this.registered) {
            context.unregisterReceiver(this.receiver)
            this.registered = false
        }
    }

    /**
     * Returns an empty list on devices without Bluetooth, where the default adapter is null;
     * otherwise it returns one initialised sensor.
     */
    companion object Factory : IDaemonInitializable {
        override fun init(params: IDaemonInitializable.Params): List<BluetoothHeadphonesSensor> {
            val ret = ArrayList<BluetoothHeadphonesSensor>()
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter != null) {
                val sensor = BluetoothHeadphonesSensor(
                    params.engine,
                    params.platformServices,
                    params.context,
                    params.handler,
                    adapter
                )
                sensor.init()
                ret.add(sensor)
            }
            return ret
        }

        override val requiredPermissions: List<String> get() {
            return listOf(Manifest.permission.BLUETOOTH)
        }

        override val requiredConsentOptions: List<ConsentOptionsProperty> get() {
            return listOf()
        }
    }
}
