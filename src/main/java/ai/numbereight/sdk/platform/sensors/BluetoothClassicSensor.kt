/*
 * Counts the distinct Bluetooth Classic devices found in each discovery run and publishes that
 * count. init schedules a discovery every five minutes, and each round is skipped while the
 * adapter is disabled. onStart registers a receiver that gathers addresses from ACTION_FOUND into
 * a set. On ACTION_DISCOVERY_FINISHED it publishes the set size as a BluetoothClassicScanner event
 * and empties the set for the next run. The factory returns an empty list when there is no default
 * adapter.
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
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import java.util.HashSet
import java.util.concurrent.TimeUnit

/**
 * Detects nearby Bluetooth Classic devices.
 *
 * Requires permissions: `android.permission.BLUETOOTH` and `android.permission.BLUETOOTH_ADMIN`
 *
 * Published `Event` format:
 *
 * `NEInteger`, the number of Bluetooth Classic devices seen during the last scan.
 */
class BluetoothClassicSensor @SuppressLint("MissingPermission") constructor(
    engine: Engine,
    platformServices: PlatformServicesBox,
    private val context: Context,
    private val bluetoothAdapter: BluetoothAdapter
) : Sensor(engine, platformServices, "signal/bluetooth/classic/scanner") {

    /**
     * Lets onStop unregister only a receiver that onStart actually registered, which matters
     * because onStart can skip registration.
     */
    private var registered = false


    private val receiver = object : BroadcastReceiver() {

        // Keyed by address, so a device reported several times in one discovery counts once; for
        // example, three ACTION_FOUND broadcasts from two addresses give a count of 2.
        private val foundAddresses = HashSet<String>()
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device: BluetoothDevice? =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    // Broadcasts without the device extra add nothing to the set.
                    device?.let {
                        foundAddresses.add(it.address)
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    try {
                        // The size is taken at the moment discovery finishes, so devices found in
                        // earlier runs are not included.
                        val count = NEInteger(foundAddresses.size)
                        val bluetoothCountEvent: Event =
                            Event("BluetoothClassicScanner", count)
                        publish(bluetoothCountEvent)
                    } catch (e: ChannelClosed) {
                        this@BluetoothClassicSensor.close()
                    }

                    // Cleared after the publish attempt, even when ChannelClosed was thrown, so
                    // each event covers a single discovery run.
                    foundAddresses.clear()
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun init() {
        // Runs the base initialisation before scheduling the periodic discovery.
        super.init()
        every(5, TimeUnit.MINUTES) {
            // Checked on every tick, so a disabled adapter skips that round while later rounds
            // still run.
            if (bluetoothAdapter.isEnabled) {
                bluetoothAdapter.startDiscovery()
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onStart() {
        // If the adapter is disabled when onStart runs, no receiver is registered, and discoveries
        // started later go uncounted until onStart runs again with the adapter enabled.
        if (bluetoothAdapter.isEnabled) {
            val intentFilter = IntentFilter().apply {
                addAction(BluetoothDevice.ACTION_FOUND)
                addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            }
            if (!registered) {

                // Registered without a handler, unlike the battery sensors, so onReceive runs on
                // the main thread.
                context.registerReceiver(receiver, intentFilter)
                registered = true
            }
        }
    }

    override fun onStop() {
        if (registered) {
            context.unregisterReceiver(receiver)
            registered = false
        }
    }

    companion object BluetoothClassicFactory : IDaemonInitializable {
        /**
         * Permissions needed to start discovery and to receive its results.
         */
        override val requiredPermissions = listOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN
        )
        override val requiredConsentOptions = emptyList<ConsentOptionsProperty>()

        override fun init(params: IDaemonInitializable.Params): List<BluetoothClassicSensor> =
            ArrayList<BluetoothClassicSensor>().apply {
                val adapter = BluetoothAdapter.getDefaultAdapter()
                if (adapter != null) {
                    this.add(
                        BluetoothClassicSensor(
                            params.engine,
                            params.platformServices,
                            params.context,
                            adapter
                        ).also {
                            it.init()
                        })
                }
            }
    }


}
