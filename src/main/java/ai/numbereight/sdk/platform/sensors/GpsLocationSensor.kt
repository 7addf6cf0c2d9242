/*
 * Turns GPS fixes into engine events, both as a continuous stream and as answers to one-off
 * requests. onStart, and later onSetQoS, register the sensor itself as the GPS listener on the
 * supplied looper. Each fix passes through onLocationChanged, which builds an Event and publishes
 * it. onRequest instead uses a separate GpsSingleUpdateListener and a 10 s timer, and both hand
 * events to the request's callback rather than publishing them. The factory creates a sensor only
 * when the GPS provider is enabled.
 */
package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.common.QoSLevel
import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.common.exceptions.QoSError
import ai.numbereight.sdk.common.exceptions.QoSErrorType
import ai.numbereight.sdk.common.toNELocation
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.engine.sensor.Sensor
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.event.Event

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper

import androidx.annotation.RequiresApi

import java.util.Timer
import java.util.TimerTask

class GpsLocationSensor @RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR1) constructor(
    engine: Engine,
    platformServices: PlatformServicesBox,
    private val looper: Looper,
    private val locationManager: LocationManager
) : Sensor(engine, platformServices, "location/gps"), LocationListener {

    override fun onLocationChanged(location: Location) {
        val neLocation = location.toNELocation()

        // Converts the fix's elapsed-realtime nanoseconds to seconds, so 2_500_000_000 ns becomes
        // 2.5.
        val timestamp = (location.elapsedRealtimeNanos/1_000_000_000.0)

        // The third argument is 1.0 for a horizontal accuracy of 1.0 or less, and the reciprocal
        // of the accuracy otherwise, so an accuracy of 20 gives 0.05; it shrinks as accuracy
        // worsens and never exceeds 1.0.
        val event = Event(
            "GPS Location Provider",
            neLocation,
            if (neLocation.horizontalAccuracy <= 1.0) 1.0 else 1 / neLocation.horizontalAccuracy,
            timestamp)

        try {
            publish(event)
        } catch (e: ChannelClosed) {
            // A closed channel closes the sensor instead of letting the exception escape the
            // location callback.
            close()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onRequest(callback: Engine.RequestCallback) {
        // A separate listener keeps the request's answer apart from the continuous stream that
        // this sensor publishes.
        val singleUpdateListener = GpsSingleUpdateListener(callback)
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, singleUpdateListener, looper)

        // After 10 s the last known GPS fix, if any, is also sent. This happens regardless of
        // whether the single update arrived, so the callback may be called twice. The timer is
        // cancelled once it has run, which ends its thread.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // When there is no last known GPS fix, nothing is sent from the timer.
                val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                if (location != null) {
                    val neLocation = location.toNELocation()

                    val timestamp = (location.elapsedRealtimeNanos/1_000_000_000.0)

                    val event = Event(
                        "GPS Location Provider",
                        neLocation,
                        if (neLocation.horizontalAccuracy <= 1.0) 1.0 else 1 / neLocation.horizontalAccuracy,
                        timestamp)

                    callback.call(event)
                }
                timer.cancel()
            }
        }, 1000 * 10)
    }

    @SuppressLint("MissingPermission")
    override fun onSetQoS(qos: QoSLevel): QoSError? {
        // The interval is the period of the highest allowed frequency, truncated to whole
        // milliseconds: 2 Hz gives 500 ms and 3 Hz gives 333 ms. A frequency of zero or less falls
        // back to 1000 ms.
        val minTimeMs = if (qos.getMaxFrequency() > 0) (1000.0 / qos.getMaxFrequency()).toLong() else 1000L
        // The current registration is dropped before registering again with the new interval.
        locationManager.removeUpdates(this)
        return try {
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                minTimeMs,
                0.0f,
                this,
                looper
            )
            null
        } catch (err: Exception) {
            // A failed registration is returned as an error carrying the requested level rather
            // than thrown; by then the previous registration has already been removed.
            QoSError(
                QoSErrorType.InvalidRequirement,
                "Couldn't set QoS requirement: ${err.message}",
                qos
            )
        }
    }

    @SuppressLint("MissingPermission")
    override fun onStart() {
        // Starts with a 1000 ms minimum interval and no minimum distance, delivering callbacks on
        // the supplied looper.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            1000,
            0.0f,
            this,
            looper
        )
    }

    @SuppressLint("MissingPermission")
    override fun onStop() {
        locationManager.removeUpdates(this)
    }

    override fun onProviderDisabled(provider: String) {
    }

    override fun onProviderEnabled(provider: String) {
    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
    }

    /**
     * This requires precise geolocation consent and fine location, which the GPS provider needs.
     * Background location from Q is optional.
     */
    companion object FACTORY : IDaemonInitializable {
        override val requiredConsentOptions: List<ConsentOptionsProperty>
            get() = listOf(ConsentOptionsProperty.ALLOW_PRECISE_GEOLOCATION)
        override val requiredPermissions: List<String>
            get() = listOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        override val optionalPermissions: List<String>
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            } else {
                listOf()
            }


        override fun init(params: IDaemonInitializable.Params): List<GpsLocationSensor> {
            // Yields no sensor when the location service is missing or the GPS provider is
            // disabled at this moment. Otherwise it yields exactly one sensor, already
            // initialised.
            val locationManager = params.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
            if (locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) != true) {
                return emptyList()
            }
            return listOf(
                GpsLocationSensor(
                    params.engine,
                    params.platformServices,
                    params.looper,
                    locationManager)
            ).apply { first().init()
            }
        }
    }

    /**
     * Forwards each fix it receives to the request callback, building the event the same way
     * onLocationChanged does.
     */
    class GpsSingleUpdateListener(private val callback: Engine.RequestCallback): LocationListener {
        override fun onLocationChanged(location: Location) {
            val neLocation = location.toNELocation()

            val timestamp = (location.elapsedRealtimeNanos/1_000_000_000.0)

            val event = Event(
                "GPS Location Provider",
                neLocation,
                if (neLocation.horizontalAccuracy <= 1.0) 1.0 else 1 / neLocation.horizontalAccuracy,
                timestamp)

            callback.call(event)
        }

        override fun onProviderDisabled(provider: String) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        }
    }
}
