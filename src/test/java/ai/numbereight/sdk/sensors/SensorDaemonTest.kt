/*
 * Feeds each platform source the daemon's sensors listen to (sensor events, broadcasts, location
 * fixes, and the Wi-Fi, telephony and Bluetooth shadows) and checks that a subscriber to the
 * matching topic sees the expected value as a Glimpse. start grants permissions, starts the SDK
 * behind the licence and subscribes to every fed topic, all into the shared glimpses list. run
 * then feeds one Feed at a time and settles the main and daemon loopers until the expected value
 * shows up among the glimpses added since that feed. Other tests withhold consent or permissions,
 * or stop the daemon, and check that the affected topics then get no publisher or see nothing.
 */
package ai.numbereight.sdk.platform.sensors

import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.platform.idleDaemon
import ai.numbereight.sdk.platform.resetSdk
import ai.numbereight.sdk.platform.startBehindLicence
import ai.numbereight.sdk.types.*
import ai.numbereight.sdk.types.event.Glimpse
import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.TriggerEvent
import android.hardware.TriggerEventListener
import android.location.Location
import android.location.LocationManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration
import java.util.Collections

/** Behind the licence check: what the host feeds each daemon sensor reaches a subscriber as a Glimpse. */
@RunWith(RobolectricTestRunner::class)
class SensorDaemonTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Subscription callbacks add to this list while run reads it. Iterating a synchronized list
     * must lock it by hand, which run does.
     */
    private val glimpses = Collections.synchronizedList(mutableListOf<Glimpse<NEType>>())
    private val sensorManager = app.getSystemService(SensorManager::class.java)!!
    private val locationManager = app.getSystemService(LocationManager::class.java)!!
    private val wifiManager = app.getSystemService(WifiManager::class.java)!!
    private val telephony = app.getSystemService(TelephonyManager::class.java)!!
    private val bluetooth = BluetoothAdapter.getDefaultAdapter()
    /**
     * The permissions start grants, minus any a test denies.
     */
    private val permissions = listOf(
        Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION,
        Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.READ_PHONE_STATE)

    /**
     * The !! holds only for the types setUp adds to the shadow sensor manager; any other type
     * fails here.
     */
    private fun sensor(type: Int) = sensorManager.getDefaultSensor(type)!!

    private fun broadcast(intent: Intent) = app.sendBroadcast(intent)

    /**
     * Builds an event carrying the given values and a fixed 5 s timestamp in nanoseconds, and
     * delivers it to the listeners registered for that sensor.
     */
    private fun sensorEvent(type: Int, vararg values: Float) = shadowOf(sensorManager).sendSensorEventToListeners(
        SensorEventBuilder.newBuilder().setSensor(sensor(type)).setValues(values).setTimestamp(5_000_000_000).build(), sensor(type))

    /**
     * Every fix has latitude 51.5, which is what the location feeds match on.
     */
    private fun fix(provider: String) = shadowOf(locationManager).simulateLocation(
        Location(provider).apply { latitude = 51.5; longitude = -0.1; accuracy = 4f })

    /** What the host does, and the value the topic's subscriber then sees. */
    private class Feed(val topic: String, val feed: () -> Unit, val seen: (NEType) -> Boolean)

    /**
     * Typed helper: the value is cast to T before the check. Because run tests the topic first,
     * the cast only meets values from the feed's own topic.
     */
    private fun <T : NEType> feed(topic: String, feed: () -> Unit, seen: (T) -> Boolean) =
        @Suppress("UNCHECKED_CAST") Feed(topic, feed) { seen(it as T) }

    /**
     * For each hardware sensor: its Android type, its topic, and whether it publishes three axes
     * as NEVector3D (true) or a single NEDouble (false).
     */
    private val hardware = listOf(
        Triple(Sensor.TYPE_ACCELEROMETER, NumberEight.kNETopicAccelerometer, true),
        Triple(Sensor.TYPE_GYROSCOPE, NumberEight.kNETopicGyroscope, true),
        Triple(Sensor.TYPE_MAGNETIC_FIELD, NumberEight.kNETopicMagnetometer, true),
        Triple(Sensor.TYPE_LIGHT, NumberEight.kNETopicAmbientLight, false),
        Triple(Sensor.TYPE_RELATIVE_HUMIDITY, NumberEight.kNETopicAmbientHumidity, false),
        Triple(Sensor.TYPE_PRESSURE, NumberEight.kNETopicAmbientPressure, false),
        Triple(Sensor.TYPE_PROXIMITY, NumberEight.kNETopicProximity, false),
        Triple(Sensor.TYPE_AMBIENT_TEMPERATURE, NumberEight.kNETopicAmbientTemperature, false))

    /**
     * Level 40 on scale 50 must reach the subscriber as 80 (40 / 50 * 100), and temperature 315 as
     * 31.5 (315 / 10).
     */
    private val battery = { broadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)) }

    /**
     * The connection info is set before the broadcast, so when COMPLETED is announced the Wi-Fi
     * state reads SSID Home at -50.
     */
    private val supplicantCompleted = {
        shadowOf(wifiManager).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID("Home"); shadowOf(it).setRssi(-50); shadowOf(it).setSupplicantState(SupplicantState.COMPLETED)
        })
        broadcast(Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, SupplicantState.COMPLETED as android.os.Parcelable))
    }

    /**
     * Order matters. run feeds these in sequence, and the two lock_status feeds lock and then
     * unlock. Each feed is judged only on glimpses that arrive after it.
     */
    private val feeds = listOf(
        feed<NEInteger>("battery/level", battery) { it.value == 80 },
        feed<NEDouble>("battery/temperature", battery) { it.value == 31.5 },
        feed<NELockStatus>("lock_status", {
            // The power manager reports not interactive, matching the screen-off broadcast that
            // follows.
            shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
            broadcast(Intent(Intent.ACTION_SCREEN_OFF))
        }) { it.state == NELockStatus.State.Locked },
        feed<NELockStatus>("lock_status", {
            shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(true)
            broadcast(Intent(Intent.ACTION_SCREEN_ON)); broadcast(Intent(Intent.ACTION_USER_PRESENT))
        }) { it.state == NELockStatus.State.Unlocked },
        feed<NEConnection>("devices/audio/headphones/wired", { broadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)) }) {
            it.state == NEConnection.State.Connected },
        feed<NEConnection>("devices/audio/headphones/bluetooth", {
            broadcast(Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED))
        }) { it.state == NEConnection.State.Connected },
        feed<NEInteger>("signal/bluetooth/classic/scanner", {
            // The first address is found twice, so the expected count of 2 requires a repeated
            // device to be counted once.
            for (address in listOf("00:11:22:33:44:55", "00:11:22:33:44:66", "00:11:22:33:44:55"))
                broadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bluetooth.getRemoteDevice(address)))
            broadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        }) { it.value == 2 },
        feed<NEInteger>("signal/bluetooth/le/scanner", {
            // The Bluetooth stack calls back the scan the sensor started
            val result = android.bluetooth.le.ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:77"), null, -60, 0)
            // Delivers the result to every callback the scanner shadow holds, which includes the
            // one the sensor registered.
            shadowOf(bluetooth.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        }) { it.value == 1 },
        feed<NEReachability>("reachability", {
            shadowOf(telephony).setServiceState(ServiceState().apply { state = ServiceState.STATE_IN_SERVICE })
        }) { it.cellState == NEReachability.CellState.InService },
        feed<NEReachability>("reachability", supplicantCompleted) { it.wifiState == NEReachability.WifiState.Connected },
        // With device-info consent the signal carries the remote address the server answers
        feed<NESignal>("signal/wifi/connection", supplicantCompleted) {
            it.baseStationID == "Home" && it.strength == -50 && it.remoteAddress == "127.0.0.1" },
        feed<NEInteger>("signal/wifi/scanner", {
            // Three access points, ap1 to ap3, so the scanner count must be 3.
            shadowOf(wifiManager).setScanResults((1..3).map { ShadowScanResult.newInstance("ap$it", "00:00:00:00:00:0$it", "", -70, 2412) })
            broadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        }) { it.value == 3 },
        feed<NESignal>("signal/cellular/connection", {
            // A registered LTE cell with MCC 234, MNC 10, TAC 1 and CI 42. The expected id
            // 23410142 is those four written one after another, and the expected strength is the
            // RSRP of -90.
            val lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("234").setMnc("10").setTac(1).setCi(42).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build()).build()
            shadowOf(telephony).setAllCellInfo(listOf(lte))
            // The same cell's signal strength is also reported through the telephony manager's
            // signal strength.
            shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(listOf(lte.cellSignalStrength)).build())
        }) { it.baseStationID == "23410142" && it.strength == -90 },
        feed<NELocation>("location/gps", { fix(LocationManager.GPS_PROVIDER) }) { it.coordinate.latitude == 51.5 },
        feed<NELocation>("location/low_power", { fix(LocationManager.NETWORK_PROVIDER) }) { it.coordinate.latitude == 51.5 },
        feed<NEInteger>("motion/native/step_counter", { sensorEvent(Sensor.TYPE_STEP_COUNTER, 1234f) }) { it.value == 1234 },
        feed<NEMovement>("motion/native/step", { sensorEvent(Sensor.TYPE_STEP_DETECTOR, 1f) }) { it.state == NEMovement.State.Moving },
    ) + hardware.map { (type, topic, threeAxes) ->
        Feed(topic, { sensorEvent(type, 1f, 2f, 3f) }) {
            // Every hardware sensor receives 1, 2 and 3. A three-axis sensor must map them to x, y
            // and z; a single-value sensor must report only the first.
            if (threeAxes) (it as NEVector3D).run { x == 1.0 && y == 2.0 && z == 3.0 } else (it as NEDouble).value == 1.0
        }
    }

    @Before
    fun setUp() {
        // Starts from a stopped SDK before the shadows are set up for this test.
        resetSdk()
        // Significant motion has no entry in feeds; it is added for the trigger test, which feeds
        // it separately.
        val types = hardware.map { it.first } + listOf(Sensor.TYPE_STEP_COUNTER, Sensor.TYPE_STEP_DETECTOR, Sensor.TYPE_SIGNIFICANT_MOTION)
        for (type in types) shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type).also { shadowOf(it).setName("sensor $type") })
        // Bluetooth and both location providers are switched on before any test calls start.
        shadowOf(bluetooth).setEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    // A daemon left running would be stopped by the next test's resetSdk, against a torn-down app
    @After
    fun tearDown() {
        NumberEight.stop()
        idleDaemon()
    }

    /** Grants the permissions but the denied ones, starts the daemon and subscribes to every fed topic. */
    private fun start(consent: ConsentOptions = ConsentOptions.withConsentToAll(), vararg denied: String) {
        // Permissions are granted before start, so sensors that check them can start right away.
        shadowOf(app).grantPermissions(*(permissions - denied.toSet()).toTypedArray())
        // Wi-Fi is switched on for the Wi-Fi connection, reachability and scanner feeds.
        wifiManager.isWifiEnabled = true
        NumberEight.start("key", app, consent)
        startBehindLicence()
        val ne = NumberEight()
        // One subscription per distinct topic, so feeds that share a topic share one subscription
        // and each glimpse is recorded once.
        feeds.map { it.topic }.distinct().forEach { topic -> ne.subscribeTo<NEType>(topic) { glimpses.add(it) } }
    }

    /**
     * Work done on one looper may post to the other, so the main looper is idled on both sides of
     * the daemon looper.
     */
    private fun settle() {
        shadowOf(Looper.getMainLooper()).idle()
        idleDaemon()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Feeds each in turn; returns the topics whose subscriber then saw the expected value. */
    private fun run(feeds: List<Feed>, waitMs: Long = 5000): List<String> = feeds.filter { f ->
        val from = glimpses.size
        // from holds the glimpse count before feeding, so only glimpses arriving after this feed
        // are considered.
        f.feed()
        // Locks the list to iterate it. The topic is tested first, so f.seen only meets values
        // from this feed's topic.
        fun seen() = synchronized(glimpses) { glimpses.drop(from).any { it.topic == f.topic && f.seen(it.mostProbable) } }
        // Up to waitMs / 10 + 1 rounds of settle and a 10 ms sleep, which is 501 rounds for the
        // default 5000.
        for (i in 0..waitMs / 10) {
            settle()
            if (seen()) break
            Thread.sleep(10)
        }
        // Checked once more so that a value arriving during the last sleep still counts.
        seen()
    }.map { it.topic }

    @Test
    @Config(shadows = [ShadowTriggerSensorManager::class])
    fun everySensorPublishesWhatTheHostFeedsItAsAGlimpse() {
        start()
        // Every feed must be seen, in the order listed; a missing topic shows up in the
        // assertion's diff.
        assertEquals(feeds.map { it.topic }, run(feeds))
        // The significant-motion trigger fires once per request: the device moves twice
        val trigger = ReflectionHelpers.callConstructor(TriggerEvent::class.java, ClassParameter.from(Int::class.java, 1))
        trigger.sensor = sensor(Sensor.TYPE_SIGNIFICANT_MOTION)
        // Each fire clears the pending requests, so a second Moving shows the sensor requested the
        // trigger again after the first one fired.
        val significant = feed<NEMovement>("motion/native/significant",
            { Shadow.extract<ShadowTriggerSensorManager>(sensorManager).fire(trigger) }) { it.state == NEMovement.State.Moving }
        // Subscribed separately because this feed is not in feeds, which start subscribed to.
        NumberEight().subscribeTo<NEType>(significant.topic) { glimpses.add(it) }
        assertEquals(List(2) { significant.topic }, run(listOf(significant, significant)))
    }

    @Test
    fun aBleDeviceNotSeenForTenSecondsLeavesTheCount() {
        start()
        // Reuses the LE feed, which reports one device and expects a count of 1.
        val le = feeds.single { it.topic == "signal/bluetooth/le/scanner" }
        // Without further results the cleanup, every second, evicts the device once older than ~10 s
        val expired = Feed(le.topic, { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)) }) { (it as NEInteger).value == 0 }
        // Seen, evicted, seen again, evicted again: the count goes 1, 0, 1, 0.
        assertEquals(List(4) { le.topic }, run(listOf(le, expired, le, expired)))
    }

    @Test
    fun aSensorWithoutItsConsentOrRequiredPermissionIsNotStarted() {
        // Precise geolocation consent is withdrawn, and activity recognition is denied below.
        val consent = ConsentOptions.withConsentToAll().apply { set(ConsentOptionsProperty.ALLOW_PRECISE_GEOLOCATION, false) }
        start(consent, Manifest.permission.ACTIVITY_RECOGNITION)
        // The default authorization handler resolves after 15 s; the permission is still missing then
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        settle()
        val gated = listOf("location/gps", "motion/native/step_counter", "motion/native/step")
        // The gated topics must have no publisher at all, not merely stay silent.
        gated.forEach { assertFalse(it, NumberEight.engine.publisherExists(it)) }
        // Battery needs neither the withdrawn consent nor the denied permission, so it still
        // publishes within the short 300 ms wait; none of the gated feeds may.
        assertEquals(listOf("battery/level"), run(feeds.filter { it.topic in gated + "battery/level" }, 300))
    }

    @Test
    fun gpsAndCellInfoAreNotStartedWithCoarseLocationOnly() {
        // Only fine location is denied, so only coarse location remains granted.
        start(ConsentOptions.withConsentToAll(), Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        settle()
        // Neither GPS nor the cellular connection sensor may get a publisher.
        listOf("location/gps", "signal/cellular/connection").forEach { assertFalse(it, NumberEight.engine.publisherExists(it)) }
    }

    @Test
    fun aPermissionGrantedAfterTheDaemonStopsStartsNothing() {
        start(ConsentOptions.withConsentToAll(), Manifest.permission.ACTIVITY_RECOGNITION)
        // Stopped before the missing permission is granted.
        NumberEight.stop()
        idleDaemon()
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION)
        // The default authorization handler answers after 15 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        settle()
        // The late grant must not start the step sensor.
        assertFalse(NumberEight.engine.publisherExists("motion/native/step"))
    }

    @Test
    fun afterTheDaemonStopsNothingPublishes() {
        start()
        NumberEight.stop()
        idleDaemon()
        assertFalse(NumberEight.isStarted)
        // A 50 ms wait per feed suffices when nothing should arrive. The list run returns is
        // ignored, and glimpses is checked directly instead.
        run(feeds, 50)
        assertEquals(emptyList<String>(), glimpses.map { it.topic })
    }
}

/** Trigger requests kept as the platform keeps them (Robolectric leaves them to the native queue): firing drops them. */
@Implements(className = "android.hardware.SystemSensorManager", isInAndroidSdk = false)
class ShadowTriggerSensorManager : ShadowSensorManager() {
    /**
     * Listeners with a pending trigger request, in the order they asked.
     */
    private val requested = mutableListOf<TriggerEventListener>()

    /**
     * Records the request instead of passing it on, so that fire can deliver it.
     */
    @Implementation
    protected fun requestTriggerSensorImpl(listener: TriggerEventListener, sensor: Sensor) = requested.add(listener)

    /**
     * Cancelling drops the listener; remove returns false when it had no pending request.
     */
    @Implementation
    protected fun cancelTriggerSensorImpl(listener: TriggerEventListener, sensor: Sensor?, disable: Boolean) = requested.remove(listener)

    /**
     * Copies the list and clears it before delivering, so a listener that asks again inside
     * onTrigger stays pending for the next fire.
     */
    fun fire(event: TriggerEvent) = requested.toList().also { requested.clear() }.forEach { it.onTrigger(event) }
}
