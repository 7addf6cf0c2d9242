/*
 * Reports the current Wi-Fi connection as a signal value, both on request and whenever a
 * reachability event arrives. onRequest fetches one reachability value and answers its callback
 * without publishing. prepareDependencies subscribes so that each reachability change publishes a
 * fresh signal. Both paths go through queryConnectionSignal, which reads the WifiInfo, derives a
 * network name and, with device-info consent, adds the local and remote addresses. The remote
 * address is cached in a field that both paths share: it is looked up once while Wi-Fi is
 * connected without cellular data, and cleared when that stops holding.
 */
package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.NetworkUtils
import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.common.exceptions.RequirementNotFound
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.engine.sensor.CompoundSensor
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEReachability
import ai.numbereight.sdk.types.NESignal
import ai.numbereight.sdk.types.event.Event
import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build

class WifiConnectionSensor(
        engine: Engine,
        platformServices: PlatformServicesBox,
        private val wifiManager: WifiManager
) : CompoundSensor(engine, platformServices, "signal/wifi/connection") {

    /**
     * Cached remote address. Null means no lookup result is held; the field can also hold the
     * default address after a failed lookup.
     */
    private var remoteAddress: String? = null

    override fun onRequest(callback: Engine.RequestCallback) {
        engine.request("reachability", "type:Reachability") { _, event ->
            val reachability = event!!.value() as NEReachability
            queryConnectionSignal(reachability) { signal ->
                callback.call(Event("WifiSignal", signal))
            }
        }
    }

    override fun prepareDependencies() {
        // Each reachability event triggers a new query and a publish, so one signal is produced
        // per reachability change.
        subscribe("reachability", "type:Reachability") { _, event ->
            val reachability = event.value() as NEReachability
            emitSignal(reachability)
        }
    }

    private fun emitSignal(reachability: NEReachability) {
        queryConnectionSignal(reachability) { signal ->
            val event = Event("WifiSignal", signal, 1.0)
            try {
                // ChannelClosed is not rethrown; the sensor closes itself instead.
                publish(event)
            } catch (_: ChannelClosed) {
                close()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun queryConnectionSignal(
            reachability: NEReachability,
            callback: (NESignal) -> Unit
    ) {
        val connectionInfo: WifiInfo = wifiManager.connectionInfo
        // Any supplicant state other than COMPLETED counts as not connected. The cache is dropped,
        // so the next connection looks the address up again, and a default-constructed signal is
        // returned.
        if (connectionInfo.supplicantState != SupplicantState.COMPLETED) {
            remoteAddress = null
            return callback(NESignal())
        }

        var baseStationId = connectionInfo.ssid
        // A quoted SSID loses its first and last characters: a name stored as "Cafe" in double
        // quotes becomes Cafe.
        if (baseStationId.startsWith('"')) {
            baseStationId = baseStationId.substring(1, baseStationId.length - 1)
        }
        // For an unknown SSID, builds below API 29 fall back to the network id as text, so id 3
        // becomes "3". On API 29 and above, or when the id is -1, the default base-station id is
        // used.
        if (baseStationId == WifiManager.UNKNOWN_SSID) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && connectionInfo.networkId != -1) {
                baseStationId = connectionInfo.networkId.toString()
            } else {
                baseStationId = WifiConnectionSensorFactory.defaultBaseStationId
            }
        }

        val signal = NESignal(baseStationId, connectionInfo.rssi)

        // Check application has consent to access device information
        if (!NumberEight.consentOptions.hasConsent(ConsentOptionsProperty.ALLOW_USE_OF_DEVICE_INFO)) {
            return callback(signal)
        }

        // Query IP addresses
        if (connectionInfo.ipAddress != 0) {
            // An IP value of 0 leaves the local address unset; any other value is formatted as
            // text.
            signal.localAddress = NetworkUtils.formatIpAddress(connectionInfo.ipAddress)
        }
        // This callback can run later, after a network lookup, so the caller may receive the
        // signal asynchronously.
        withRemoteAddress(reachability) { wanIP ->
            signal.remoteAddress = wanIP
            callback(signal)
        }
    }

    private fun withRemoteAddress(reachability: NEReachability, callback: (remoteAddress: String) -> Unit) {
        if (reachability.wifiState == NEReachability.WifiState.Connected &&
                reachability.cellDataState != NEReachability.CellDataState.Connected
        ) {
            // Only query remote address if Wifi is connected & Cellular data is unavailable
            val cachedRemoteAddress = remoteAddress
            if (cachedRemoteAddress == null) {
                // On failure the default address is cached as well. Later calls then reuse it
                // without another lookup until the cache is cleared.
                NetworkUtils.fetchRemoteAddress { result ->
                    val address = result.getOrElse {
                        defaultRemoteAddress
                    }
                    remoteAddress = address
                    result.exceptionOrNull()?.also {
                        Log.d("WifiSignal", "Failed to retrieve remote address", it)
                    }
                    callback(address)
                }
            } else if (cachedRemoteAddress != defaultRemoteAddress) {
                callback(cachedRemoteAddress)
            } else {
                callback(defaultRemoteAddress)
            }
        } else {
            // Clearing the cache here means the next period with Wi-Fi connected and no cellular
            // data fetches a fresh address.
            remoteAddress = null
            callback(defaultRemoteAddress)
        }
    }

    companion object WifiConnectionSensorFactory : IDaemonInitializable {
        /**
         * The fallbacks are taken from a default-constructed signal, so they match what an empty
         * signal carries.
         */
        private val defaultBaseStationId = NESignal().baseStationID
        private val defaultRemoteAddress = NESignal().remoteAddress

        override val requiredPermissions: List<String>
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                listOf()
            } else {
                listOf()
            }
        override val optionalPermissions: List<String>
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                listOf(Manifest.permission.ACCESS_FINE_LOCATION)
            } else {
                listOf()
            }

        override val requiredConsentOptions: List<ConsentOptionsProperty>
            get() = listOf()

        @Throws(RequirementNotFound::class)
        override fun init(params: IDaemonInitializable.Params): List<WifiConnectionSensor> {
            val sensors = mutableListOf<WifiConnectionSensor>()
            // Without a Wi-Fi service the list is empty; otherwise it holds one initialised
            // sensor.
            val wifiManager = params.context.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            if (wifiManager != null) {
                val sensorInstance = WifiConnectionSensor(
                        params.engine,
                        params.platformServices,
                        wifiManager
                )
                sensorInstance.init()
                sensors.add(sensorInstance)
            }
            return sensors
        }
    }

}
