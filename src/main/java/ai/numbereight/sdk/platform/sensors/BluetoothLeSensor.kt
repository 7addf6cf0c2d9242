/*
 * Publishes how many Bluetooth LE devices have been seen recently, using a continuous low-power
 * scan. onStart starts an unfiltered scan with the shared callback when the adapter is enabled,
 * and onStop stops it. Scan results go into the callback's expiring map, keyed by device address.
 * Every insert, removal and expiry calls reportCountChange, which publishes a BluetoothLeScanner
 * event only when the count differs from the last one recorded. The factory creates and
 * initialises an instance only on API 21 or higher and only when a default adapter exists.
 */
package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.common.ExpiringMap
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
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build

import androidx.annotation.RequiresApi

import java.util.concurrent.TimeUnit

/**
 * Detects nearby Bluetooth LE devices.
 *
 * Requires permissions: `android.permission.BLUETOOTH`, `android.permission.BLUETOOTH_ADMIN`,
 * `android.permission.ACCESS_COARSE_LOCATION`
 *
 * Published `Event` format:
 *
 * `NEInteger`, the number of Bluetooth LE devices currently detected
 *
 * Bluetooth LE scanning requires an API of 21
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class BluetoothLeSensor private constructor(
    engine: Engine,
    platformServices: PlatformServicesBox,
    private val bluetoothAdapter: BluetoothAdapter
) : Sensor(
    engine,
    platformServices,
    "signal/bluetooth/le/scanner"
) {

    @SuppressLint("MissingPermission")
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onStart() {
        if (bluetoothAdapter.isEnabled) {
            // An empty filter list matches every advertiser, so all nearby devices are counted.
            val scanFilterList = listOf<ScanFilter>()

            val scanSettings = ScanSettings.Builder().apply {
                // The match mode setting needs API 23 and setPhy needs API 26, which is why each
                // is behind a version check.
                setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                        setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    }
                }
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                        // Scans every PHY the hardware supports, not just the legacy 1M PHY.
                        setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
                    }
                }
            }.build()

            // callback is declared below, but as a property it is initialised during construction,
            // before onStart can run.
            bluetoothAdapter.bluetoothLeScanner.startScan(
                scanFilterList,
                scanSettings,
                callback
            )
        }
    }

    @SuppressLint("MissingPermission")
    override fun onStop() {
        if (bluetoothAdapter.isEnabled) {
            // The disabled check matches the one in onStart, so stopScan is called only when the
            // adapter is enabled.
            bluetoothAdapter.bluetoothLeScanner.stopScan(callback)
        }
    }

    /**
     * startScan and stopScan are given this same instance, which is how stopScan identifies the
     * scan to end.
     */
    private val callback = BluetoothLeScanCallback()

    inner class BluetoothLeScanCallback : ScanCallback() {
        // The maximum age is 10 * 1024 = 10240 ms, and cleanup runs every second. The listener
        // ignores its key and value and just recounts, so expiries can lower the published count.
        private val deviceCache = ExpiringMap.Builder<String, BluetoothDevice>()
            .setMaxAge(10 * 1024, TimeUnit.MILLISECONDS)
            .setListener { k, v ->
                reportCountChange()
            }
            .setCleanupInterval(1, TimeUnit.SECONDS)
            .build()

        // Count at the previous report; because it starts at 0, no event is published until the
        // first device appears.
        private var lastSize = 0

        // Example: with lastSize at 3, a new address raises the count to 4 and 4 is published; a
        // repeat result for a known address leaves the count at 4 and publishes nothing.
        fun reportCountChange() {
            val deviceCount = deviceCache.count()
            if (deviceCache.count() != lastSize) {
                try {
                    val count = NEInteger(deviceCount)
                    val bluetoothLeCountEvent: Event =
                        Event("BluetoothLeScanner", count)
                    publish(bluetoothLeCountEvent)
                } catch (e: ChannelClosed) {
                    this@BluetoothLeSensor.close()
                }
            }
            // Updated even when publish threw, so an unchanged count is not published again on the
            // next call.
            lastSize = deviceCount
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // The address is the cache key, so repeated advertisements from one device refresh a
            // single entry instead of adding new ones.
            val address = device.address
            when (callbackType) {
                ScanSettings.CALLBACK_TYPE_FIRST_MATCH, ScanSettings.CALLBACK_TYPE_ALL_MATCHES -> {
                    deviceCache[address] = device
                }
                // MATCH_LOST removes the device at once instead of waiting for the entry to
                // expire.
                ScanSettings.CALLBACK_TYPE_MATCH_LOST -> {
                    deviceCache.remove(address)
                }
            }
            // Called after every result, including ones that change nothing; the lastSize
            // comparison suppresses duplicate events.
            reportCountChange()
        }
    }


    companion object BluetoothLeFactory : IDaemonInitializable {
        /**
         * Unlike the classic sensor, this also lists coarse location among the required
         * permissions.
         */
        override val requiredPermissions = listOf(
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        override val requiredConsentOptions = emptyList<ConsentOptionsProperty>()


        override fun init(params: IDaemonInitializable.Params): List<BluetoothLeSensor> =
            ArrayList<BluetoothLeSensor>().apply {
                // Guards construction, because the class requires API 21; older devices get an
                // empty list.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val adapter = BluetoothAdapter.getDefaultAdapter()
                    if (adapter != null) {

                        this.add(
                            BluetoothLeSensor(
                                params.engine,
                                params.platformServices,
                                adapter
                            ).also {
                                it.init()
                            }
                        )
                    }
                }
            }

    }
}
