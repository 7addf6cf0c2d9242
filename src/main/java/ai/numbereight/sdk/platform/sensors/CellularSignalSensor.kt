package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.common.NetworkUtils.fetchRemoteAddress
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.engine.sensor.Sensor
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEReachability
import ai.numbereight.sdk.types.NESignal
import ai.numbereight.sdk.types.event.Event

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.CellInfo
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyManager

import androidx.annotation.RequiresApi

/**
 * Publishes the registered cell's base station ID and strength in dBm. A remote address is added
 * only when device-info consent is given.
 */
@Suppress("DEPRECATION")
class CellularSignalSensor @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2) internal constructor(
    engine: Engine,
    platformServices: PlatformServicesBox,
    private val context: Context,
    private val telephonyManager: TelephonyManager
) : Sensor(engine, platformServices, "signal/cellular/connection") {
    /**
     * These defaults from a fresh NESignal are the fallbacks when no registered cell is found or
     * no remote address is available.
     */
    private val defaultBaseStationId = NESignal().baseStationID
    private val defaultStrength = NESignal().strength
    private val defaultRemoteAddress = NESignal().remoteAddress
    private var lastBaseStationId = defaultBaseStationId
    private val phoneStateListener = CellSignalListener(engine)
    private var cachedRemoteAddress: String? = null

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    override fun onStart() {
        // The initial call with null publishes a first reading right away from the registered cell
        // info, without waiting for the system's first callback.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
        phoneStateListener.onSignalStrengthsChanged(null)
    }

    override fun onStop() {
        // LISTEN_NONE stops all callbacks for this listener.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
    }

    inner class CellSignalListener(private val engine: Engine) : PhoneStateListener() {

        @SuppressLint("MissingPermission")
        fun getRegisteredCellInfo(): CellInfo? {
            // A null cell list counts as empty. The first registered cell wins, and with none the
            // caller keeps its defaults.
            return telephonyManager.allCellInfo.orEmpty().find {
                it.isRegistered
            }
        }

        override fun onSignalStrengthsChanged(signalStrength: SignalStrength?) {
            var stationId = defaultBaseStationId
            var strength = defaultStrength
            // This is captured before lastBaseStationId is overwritten below, so the remote
            // address request can tell whether the station changed.
            val previousStationId = lastBaseStationId

            if (signalStrength != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Q and above the strongest available reading wins. Starting from the
                    // default, a reading only replaces the current value if it is higher, so
                    // readings of -95 and -80 leave -80.
                    signalStrength.cellSignalStrengths.forEach { cell ->
                        if (cell.dbm != CellInfo.UNAVAILABLE && cell.dbm > strength) {
                            strength = cell.dbm
                        }
                    }
                } else {
                    // The first available legacy reading is the strength
                    strength = if (signalStrength.gsmSignalStrength < 0) {
                        signalStrength.gsmSignalStrength
                    } else if (signalStrength.cdmaDbm < 0) {
                        signalStrength.cdmaDbm
                    } else if (signalStrength.evdoDbm < 0) {
                        signalStrength.evdoDbm
                    } else {
                        try {
                            val parts = signalStrength.toString().split(" ")
                            parts[9].toInt()
                        } catch (e: Exception) {
                            strength
                        }
                    }
                }
            }

            // A registered GSM, WCDMA or LTE cell overrides the strength computed above with its
            // own dBm.
            val info = getRegisteredCellInfo()
            when (info) {
                is CellInfoGsm -> {
                    val identity = info.cellIdentity
                    // The ID concatenates the fields with no separator. For example, MCC 234, MNC
                    // 10, LAC 1 and CID 42 give "23410142". From API 28 the string forms are used,
                    // which keep any leading zero in the MNC that the int form drops.
                    stationId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        @Suppress("DEPRECATION")
                        "${identity.mccString}${identity.mncString}${identity.lac}${identity.cid}"
                    } else {
                        "${identity.mcc}${identity.mnc}${identity.lac}${identity.cid}"
                    }
                    strength = info.cellSignalStrength.dbm
                }
                is CellInfoWcdma -> {
                    val identity = info.cellIdentity
                    stationId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        "${identity.mccString}${identity.mncString}${identity.lac}${identity.cid}"
                    } else {
                        "${identity.mcc}${identity.mnc}${identity.lac}${identity.cid}"
                    }
                    strength = info.cellSignalStrength.dbm
                }
                is CellInfoLte -> {
                    // LTE uses the tracking area code and cell identity in place of LAC and CID.
                    val identity = info.cellIdentity
                    stationId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        "${identity.mccString}${identity.mncString}${identity.tac}${identity.ci}"
                    } else {
                        "${identity.mcc}${identity.mnc}${identity.tac}${identity.ci}"
                    }
                    strength = info.cellSignalStrength.dbm
                }
            }

            // This must be stored before the asynchronous reachability request, which compares it
            // against previousStationId.
            lastBaseStationId = stationId
            val signal = NESignal(stationId, strength)

            // If we do not have a consent, publish the signal without a remote address
            if (!NumberEight.consentOptions.hasConsent(ConsentOptionsProperty.ALLOW_USE_OF_DEVICE_INFO)) {
                publishSignal(signal)
            } else {
                // Otherwise retrieve the remote address and publish the signal
                requestRemoteAddress(previousStationId) { wanIP ->
                    signal.remoteAddress = wanIP
                    publishSignal(signal)
                }
            }
        }

        /**
         * Publishes the given [signal].
         *
         * @param signal The [NESignal] value to be published
         */
        fun publishSignal(signal: NESignal) {
            // A closed channel closes the sensor instead of propagating.
            val event = Event("CellularSignal", signal)
            try {
                publish(event)
            } catch (e: ChannelClosed) {
                close()
            }
        }

        /**
         * Either retrieves a cached remote address or emits a request
         * to test reachability and retrieve a remote address.
         *
         * @param lastStationId The last station ID before receiving a new baseStationId
         * @param callback The callback function to be called with the remote address
         */
        private fun requestRemoteAddress(lastStationId: String, callback: (String) -> Unit) {
            // Request reachability to decide where the remote address comes from
            val received = engine.request("reachability") { _, reachabilityEvent ->
                // Fail if the event does not contain NEReachability
                @Suppress("UNCHECKED_CAST_TO_NULLABLE_TYPE")
                val reachability = reachabilityEvent!!.value() as NEReachability

                // If there is cellular connection and it is also the active connection
                val cellDataConnected = reachability.cellDataState == NEReachability.CellDataState.Connected
                // The cache is only reused while cellular data is connected and Wi-Fi is not, that
                // is, while cellular is the active route.
                if (cellDataConnected && reachability.wifiState != NEReachability.WifiState.Connected) {
                    // Use the cached remote address if we have it
                    // and the new baseStaionId is the same as the last one
                    cachedRemoteAddress?.let { cached ->
                        if (lastBaseStationId == lastStationId) {
                            if (defaultRemoteAddress != cached) {
                                callback(cached)
                            } else {
                                callback(defaultRemoteAddress)
                            }
                            // This skips the fetch below because the cached address was already
                            // delivered.
                            return@request
                        }
                    }

                    // Retrieve the remote address
                    fetchRemoteAddress { result ->
                        // If the result is failure, just use the stored defaultRemoteAddress from
                        // the NESignal for the time being
                        val nextRemote = if (result.isFailure) defaultRemoteAddress else result.getOrThrow()

                        // The next remote address value becomes the last one
                        cachedRemoteAddress = nextRemote

                        // Make sure the exception gets logged (if any)
                        result.exceptionOrNull()?.let { exception ->
                            Log.d("CellularSignal", "Failed to retrieve remote address", exception)
                        }

                        // Either the retrieved remote address or the default remote address
                        // from the NESignal, in case the retrieving failed
                        callback(nextRemote)
                    }
                } else {
                    // Clearing the cache forces a fresh fetch the next time cellular becomes the
                    // active route.
                    cachedRemoteAddress = null
                    // If we don't have Cellular connection or
                    // it is not the active connection use the default one
                    callback(defaultRemoteAddress)
                }
            }

            // If we failed to make a request
            if (!received) {
                // If the request was not accepted, the default address is used so the signal is
                // still published.
                callback(defaultRemoteAddress)
            }
        }
    }

    /**
     * No consent is required to run. Coarse location permission is required, and from Q also fine
     * location, which reading the cell info needs.
     */
    companion object FACTORY : IDaemonInitializable {
        override val requiredConsentOptions: List<ConsentOptionsProperty>
            get() = emptyList()

        override val requiredPermissions: List<String>
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
            } else {
                listOf(Manifest.permission.ACCESS_COARSE_LOCATION)
            }

        override fun init(params: IDaemonInitializable.Params): List<CellularSignalSensor> {
            // With no telephony service, no sensor is created.
            val telephonyManager = params.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                ?: return emptyList()

            return listOf(CellularSignalSensor(
                params.engine,
                params.platformServices,
                params.context,
                telephonyManager
            )).apply {
                // The single sensor is initialised before the list is handed back.
                first().init()
            }
        }
    }
}
