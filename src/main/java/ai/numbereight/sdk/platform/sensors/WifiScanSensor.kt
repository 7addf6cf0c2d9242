/*
 * Publishes the number of access points found in each Wi-Fi scan. init schedules a scan request
 * every five minutes, made only while Wi-Fi is enabled. onStart registers a broadcast receiver
 * that reads the scan results and publishes their count. The registered flag, shared by onStart
 * and onStop, keeps those two calls paired. The factory creates one sensor when the Wi-Fi service
 * exists.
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
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import java.util.concurrent.TimeUnit

class WifiScanSensor @SuppressLint("MissingPermission") constructor(
    engine: Engine,
    platformServices: PlatformServicesBox,
    private val context: Context,
    private val wifiManager: WifiManager
) : Sensor(engine, platformServices, "signal/wifi/scanner") {

    private var registered: Boolean = false

    @SuppressLint("MissingPermission")
    override fun init() {
        super.init()
        // Scans are scheduled from init rather than onStart. Each tick requests a scan only when
        // Wi-Fi is on, and the results arrive through the receiver.
        every(5, TimeUnit.MINUTES, Runnable {
            if (wifiManager.isWifiEnabled) {
                wifiManager.startScan()
            }
        })
    }

    private val receiver = object : BroadcastReceiver() {

        // Holds the latest results, but only their size is published.
        private var lastResults: List<ScanResult> = listOf()

        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION == intent.action) {
                lastResults = wifiManager.scanResults
                // The count is the number of scan results: seven access points publish 7.
                val event = Event("WifiScanner", NEInteger(lastResults.size))
                try {
                    publish(event)
                } catch (_: ChannelClosed) {
                    close()
                }
            }

        }
    }

    override fun onStart() {
        // If Wi-Fi is off at start, the receiver is not registered, and nothing is published until
        // onStart runs again.
        if (wifiManager.isWifiEnabled) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            // The flag stops the same receiver from being registered twice when onStart runs more
            // than once.
            if (!registered) {
                context.registerReceiver(receiver, intentFilter)
                registered = true
            }
        }
    }

    override fun onStop() {
        // Unregistering only when registered avoids the IllegalArgumentException that Android
        // throws for a receiver that is not registered.
        if (registered) {
            context.unregisterReceiver(receiver)
            registered = false
        }
    }

    companion object WifiScanSensorFactory : IDaemonInitializable {
        override val requiredPermissions: List<String>
            get() {
                val permissions = mutableListOf(
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.CHANGE_WIFI_STATE
                )
                // The location permission depends on the API level: fine from 29, coarse on 28,
                // none below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                }
                return permissions
            }

        override fun init(params: IDaemonInitializable.Params): List<WifiScanSensor> {
            val sensors = mutableListOf<WifiScanSensor>()
            // Without a Wi-Fi service the list is empty; otherwise it holds one initialised
            // sensor.
            val wifiManager = params.context.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            if (wifiManager != null) {
                val sensorInstance = WifiScanSensor(
                        params.engine,
                        params.platformServices,
                        params.context,
                        wifiManager
                )
                sensorInstance.init()
                sensors.add(sensorInstance)
            }
            return sensors
        }

        override val requiredConsentOptions: List<ConsentOptionsProperty>
            get() {
                // No consent option is required.
                return listOf()
            }

    }

}
