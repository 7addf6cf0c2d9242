/*
 * Reports whether the device can reach a network by combining cellular and Wi‑Fi state into one
 * NEReachability value. Telephony callbacks update cell service, cell data and slow-network flags,
 * and a broadcast receiver updates the Wi‑Fi state. Both paths write into the same shared
 * reachability object and then call updateReachability, which derives the internet and metered
 * flags and publishes the whole object. The factory creates at most one sensor, and onStart and
 * onStop attach and detach both listeners, guarded by the started flag.
 */
package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.engine.sensor.Sensor
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEReachability
import ai.numbereight.sdk.types.event.Event

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Handler
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyManager

/**
 * Reachability Sensor
 *
 * Indicate whether the device has various types of reachability - such as cellular data, Wi-Fi and Internet, and whether the cellular data is metered or slow
 *
 * Publishes: [NEReachability]
 *
 * @see IDaemonInitializable
 */
internal class ReachabilityCompatSensor(
    engine: Engine,
    platformServices: PlatformServicesBox,
    private val context: Context,
    private val handler: Handler,
    private val telephonyManager: TelephonyManager
) : Sensor(engine, platformServices, "reachability") {

    companion object Factory: IDaemonInitializable {
        override val requiredConsentOptions: List<ConsentOptionsProperty> = emptyList()
        override val requiredPermissions: List<String> = emptyList()
        override val optionalPermissions: List<String> = listOf(
            Manifest.permission.READ_PHONE_STATE
        )

        /**
         * Returns an empty list when a "reachability" publisher is already registered or no
         * TelephonyManager is available; otherwise it returns one initialised sensor.
         */
        override fun init(params: IDaemonInitializable.Params): List<ReachabilityCompatSensor> {
            val sensors = mutableListOf<ReachabilityCompatSensor>()

            if (!params.engine.publisherExists("reachability")) {
                val telephonyManager = params.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

                if (telephonyManager != null) {
                    val sensor = ReachabilityCompatSensor(params.engine, params.platformServices, params.context, params.handler, telephonyManager)
                    sensor.init()
                    sensors.add(sensor)
                }
            }

            return sensors
        }
    }

    /**
     * Makes onStart and onStop idempotent, so the listeners are never registered twice or
     * unregistered while detached.
     */
    private var started: Boolean = false

    /**
     * Holds the latest combined state; each callback changes only its own fields, so values from
     * earlier callbacks are kept between updates.
     */
    private val reachability = NEReachability()

    private val phoneStateCallback = object : PhoneStateListener() {
        override fun onDataConnectionStateChanged(state: Int) {
            // Only DATA_CONNECTED counts as connected; every other data state, including
            // connecting and suspended, maps to Disconnected.
            reachability.cellDataState = when (state) {
                TelephonyManager.DATA_CONNECTED -> NEReachability.CellDataState.Connected
                else -> NEReachability.CellDataState.Disconnected
            }

            // Reading networkType can throw SecurityException, for example without the optional
            // READ_PHONE_STATE permission; isSlow then keeps its previous value and the update is
            // still published.
            try {
                val networkType = telephonyManager.networkType

                // Marks a fixed set of older, low-bandwidth radio technologies as slow; for
                // example NETWORK_TYPE_EDGE gives true and NETWORK_TYPE_LTE gives false.
                reachability.isSlow = networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE ||
                        networkType == TelephonyManager.NETWORK_TYPE_CDMA  || networkType == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                        networkType == TelephonyManager.NETWORK_TYPE_1xRTT || networkType == TelephonyManager.NETWORK_TYPE_IDEN ||
                        networkType == TelephonyManager.NETWORK_TYPE_GSM
            } catch (e: SecurityException) {
            }

            updateReachability()
        }

        override fun onServiceStateChanged(serviceState: ServiceState) {
            // Only in-service and powered-off are told apart; emergency-only and out-of-service
            // both become NoService.
            reachability.cellState = when (serviceState.state) {
                ServiceState.STATE_IN_SERVICE -> NEReachability.CellState.InService
                ServiceState.STATE_POWER_OFF -> NEReachability.CellState.Off
                else -> NEReachability.CellState.NoService
            }

            updateReachability()
        }
    }

    private val wifiStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                WifiManager.SUPPLICANT_STATE_CHANGED_ACTION -> {
                    val wifiState: NEReachability.WifiState
                    // The extra can be missing, which makes netState null and sends it to the
                    // early-return branch.
                    val netState: SupplicantState? = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE)

                    // Only COMPLETED and DISCONNECTED change the state; intermediate supplicant
                    // states such as scanning or associating return early and publish nothing.
                    wifiState = when (netState) {
                        SupplicantState.COMPLETED -> NEReachability.WifiState.Connected
                        SupplicantState.DISCONNECTED -> NEReachability.WifiState.Disconnected
                        else -> return
                    }

                    reachability.wifiState = wifiState
                }
                WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    val wifiStateCode = intent.getIntExtra(
                        WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN
                    )

                    // Only the disabled state is recorded here; enabling or enabled codes leave
                    // wifiState as it was, but the update below still republishes.
                    when (wifiStateCode) {
                        WifiManager.WIFI_STATE_DISABLED -> {
                            reachability.wifiState = NEReachability.WifiState.Off
                        }
                    }
                }
            }

            updateReachability()
        }
    }

    @SuppressLint("InlinedApi")
    override fun onStart() {
        if (started) return

        telephonyManager.listen(
            phoneStateCallback,
            PhoneStateListener.LISTEN_SERVICE_STATE or PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
        )

        val filter = IntentFilter()

        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)

        // Passing the handler makes the receiver's callbacks run on that handler's thread.
        context.registerReceiver(wifiStateReceiver, filter, null, handler)

        started = true
    }

    override fun onStop() {
        if (!started) return

        // LISTEN_NONE removes every telephony subscription made in onStart.
        telephonyManager.listen(
            phoneStateCallback,
            PhoneStateListener.LISTEN_NONE
        )

        context.unregisterReceiver(wifiStateReceiver)

        started = false
    }

    private fun updateReachability() {
        // Internet is reachable when either cell data or Wi‑Fi is connected; for example cell
        // Disconnected and Wi‑Fi Connected gives true.
        reachability.setInternet(reachability.cellDataState == NEReachability.CellDataState.Connected || reachability.wifiState == NEReachability.WifiState.Connected)
        // The link counts as metered only when cell data carries the traffic: cell Connected with
        // Wi‑Fi Off gives true, while cell Connected with Wi‑Fi Connected gives false.
        reachability.isMetered = reachability.cellDataState == NEReachability.CellDataState.Connected && reachability.wifiState != NEReachability.WifiState.Connected

        try {
            publish(Event("ReachabilityCompat", reachability))
        } catch (e: ChannelClosed) {
            // A closed output channel shuts this sensor down rather than propagating the error to
            // the system callback.
            close()
        }
    }
}
