/*
 * Exercises the SDK's engine-facing jobs under Robolectric: activity subscriptions through the
 * NumberEight API, a compound sensor built from a required and an optional topic, consent storage
 * and its listeners, parsing of an encoded consent string, and the serialize/unserialize round
 * trip of the value types. The tests publish and subscribe on NumberEight.engine directly, and
 * judge each job only by what reaches a subscriber or a listener. The tcString helper assembles
 * the bit string that tcfConsentStringMapsToFlags hands to ConsentOptions.withConsentString.
 */
package ai.numbereight.sdk

import ai.numbereight.sdk.common.exceptions.RequirementNotFound
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.engine.sensor.CompoundSensor
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.*
import ai.numbereight.sdk.types.ConsentOptionsProperty.*
import ai.numbereight.sdk.types.event.Event
import ai.numbereight.sdk.types.event.Glimpse
import android.util.Base64
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs the native core stand-in serves, through the SDK's own classes. */
@RunWith(RobolectricTestRunner::class)
class NativeCoreJobsTest {
    /**
     * Read from NumberEight when the test class is built. The tests register publishers and
     * subscribe on it directly, without going through a NumberEight instance.
     */
    private val engine = NumberEight.engine

    /**
     * Builds one Event whose value pairs each hold an activity state and its confidence. For
     * example, (Walking, 0.3) and (InVehicle, 0.7) give a two-pair event.
     */
    private fun activities(vararg pairs: Pair<NEActivity.State, Double>) =
        Event("test", pairs.map { Event.ValuePair(NEActivity(it.first), it.second) })

    @Test
    fun activitySubscriberGetsMostConfidentActivityUntilUnsubscribed() {
        val ne = NumberEight()
        val got = mutableListOf<Glimpse<NEActivity>>()
        // The callback only records each glimpse, so the list shows exactly what the subscription
        // delivered.
        ne.onActivityUpdated(Parameters.SENSITIVITY_REAL_TIME) { got.add(it) }
        val channel = engine.registerPublisher(NumberEight.kNETopicActivity)

        // With confidences 0.3 and 0.7, the subscriber must report InVehicle at 0.7 as the most
        // probable state, as asserted below.
        channel.publish(activities(NEActivity.State.Walking to 0.3, NEActivity.State.InVehicle to 0.7))
        // A movement value on the activity topic must not yield a glimpse, because only one
        // glimpse is counted at the end.
        channel.publish(Event("test", NEMovement(NEMovement.State.Moving)))
        // After this, the Running event at 1.0 must not arrive.
        ne.unsubscribeFromActivity()
        channel.publish(activities(NEActivity.State.Running to 1.0))
        // A second subscription made through the generic subscribeTo and removed before anything
        // is published, so unsubscribeFrom must cancel it as well.
        ne.subscribeTo(NumberEight.kNETopicActivity, object : NumberEight.SubscriptionCallback<NEActivity> {
            override fun onUpdated(glimpse: Glimpse<NEActivity>) { got.add(glimpse) }
        })
        ne.unsubscribeFrom(NumberEight.kNETopicActivity)
        channel.publish(activities(NEActivity.State.Running to 1.0))

        // One glimpse only: the movement event and both events published after unsubscribing were
        // all dropped.
        assertEquals(1, got.size)
        assertEquals(NEActivity.State.InVehicle, got[0].mostProbable.state)
        assertEquals(0.7, got[0].mostProbableConfidence, 0.0)
        assertEquals(NumberEight.kNETopicActivity, got[0].topic)
    }

    /** An app's own sensor: a wind chill from the required temperature and the optional wind. */
    private class WindChill(engine: Engine, private val required: String) :
        CompoundSensor(engine, PlatformServicesBox.Factory("", "").getSharedInstance(), "app/chill") {
        /**
         * Set by prepareDependencies to what optional returns for app/wind. The test expects true
         * once app/wind has a publisher.
         */
        var hasWind = false
        /**
         * Last wind value seen. It stays 0.0 until app/wind publishes, so a temperature alone
         * passes through unchanged.
         */
        private var wind = 0.0

        /**
         * The optional topic is bound first. require must throw RequirementNotFound when its topic
         * has no publisher, as the test's first assertion shows.
         */
        override fun prepareDependencies() {
            hasWind = optional("app/wind") { _, event -> wind = (event.value() as NEDouble).value }
            // Each temperature event publishes the temperature minus the latest wind on app/chill,
            // for example 10.0 - 3.0 = 7.0.
            require(required) { _, event -> publish(NEDouble((event.value() as NEDouble).value - wind)) }
        }
    }

    @Test
    fun compoundSensorCombinesItsRequiredAndOptionalTopicsAndFailsWithoutTheRequiredOne() {
        // No publisher exists for app/nobody, so init must fail with RequirementNotFound.
        assertThrows(RequirementNotFound::class.java) { WindChill(engine, "app/nobody").init() }

        // Both publishers are registered before init so that both the required and the optional
        // topic resolve.
        val temperature = engine.registerPublisher("app/temperature")
        val wind = engine.registerPublisher("app/wind")
        val sensor = WindChill(engine, "app/temperature").apply { init() }
        val got = mutableListOf<Double>()
        // The engine callback's event parameter is nullable, hence the !!.
        engine.subscribe("app/chill") { _, event -> got.add((event!!.value() as NEDouble).value) }
        // Wind is published first, so 3.0 is already stored when the temperature triggers a
        // publish.
        wind.publish(Event("test", NEDouble(3.0)))
        temperature.publish(Event("test", NEDouble(10.0)))
        // Once closed, the sensor must stop reacting: the 20.0 temperature adds nothing to got.
        sensor.close()
        temperature.publish(Event("test", NEDouble(20.0)))

        assertTrue(sensor.hasWind)
        // Only 10.0 - 3.0. The event after close would have added 17.0.
        assertEquals(listOf(7.0), got)
    }

    @Test
    fun consentIsStoredAndChangesReachListeners() {
        val heard = mutableListOf<ConsentOptions>()
        val listener = object : NumberEight.OnConsentChangeListener {
            override fun consentChanged(consentOptions: ConsentOptions) { heard.add(consentOptions) }
        }
        // The listener is added before the assignment and removed right after, so it can hear only
        // this one change.
        NumberEight.addOnConsentChangeListener(listener)
        // Only storage is allowed; every other property starts refused.
        val options = ConsentOptions.withConsentToNone().apply { set(ALLOW_STORAGE, true) }
        NumberEight.consentOptions = options
        NumberEight.removeOnConsentChangeListener(listener)

        assertEquals(options, NumberEight.consentOptions)
        assertTrue(NumberEight.consentOptions[ALLOW_STORAGE])
        assertFalse(NumberEight.consentOptions[ALLOW_PROCESSING])
        // Exactly one notification, and it carries options equal to the ones assigned.
        assertEquals(listOf(options), heard)
    }

    @Test
    fun tcfConsentStringMapsToFlags() {
        // Vendor consent for the SDK's IAB vendor id, purposes 1 and 3 in consents, 9 in lis, and
        // special feature 1.
        val options = ConsentOptions.withConsentString(
            tcString(NumberEight.IABVendorId, consents = setOf(1, 3), lis = setOf(9), special = setOf(1)))
        // Only properties whose ordinal lies from 1 to 12 are compared. Properties outside that
        // range cannot affect the result.
        val granted = ConsentOptionsProperty.values().filter { it.ordinal in 1..12 && options[it] }.toSet()
        // These ten must be granted. Any other property in the ordinal range must read false.
        assertEquals(setOf(ALLOW_PROCESSING, ALLOW_STORAGE, ALLOW_USE_FOR_AD_PROFILES, ALLOW_USE_FOR_REPORTING,
            ALLOW_PRECISE_GEOLOCATION, ALLOW_SENSOR_ACCESS, ALLOW_LINKING_DEVICES, ALLOW_USE_OF_DEVICE_INFO,
            ALLOW_USE_FOR_SECURITY, ALLOW_USE_FOR_DIAGNOSTICS), granted)
    }

    /** A TCF v2 core string: vendor consent for [vendor], the given purposes and special features. */
    private fun tcString(vendor: Int, consents: Set<Int>, lis: Set<Int>, special: Set<Int>): String {
        // Bits are collected as '0' and '1' characters, most significant first, and packed into
        // bytes at the end.
        val bits = StringBuilder()
        // Appends v as n bits, high bit first. put(2, 6) gives 000010 and put(1, 12) gives eleven
        // 0s then a 1. Bits of v above the n lowest are dropped.
        fun put(v: Int, n: Int) = (n - 1 downTo 0).forEach { bits.append((v shr it) and 1) }
        // Appends n single bits, where bit i (counting from 1) is 1 when i is in the set. For
        // example, flags(setOf(1, 3), 4) gives 1010.
        fun flags(set: Set<Int>, n: Int) = (1..n).forEach { put(if (it in set) 1 else 0, 1) }
        // The string is positional, so every width and the order of these fields must stay as
        // written.
        put(2, 6); put(0, 36); put(0, 36); put(1, 12); put(1, 12); put(1, 6); put(4, 6); put(13, 6)
        // Then 12 flags for special, 24 for consents and 24 for lis, in that order.
        put(1, 12); put(2, 6); put(0, 2); flags(special, 12); flags(consents, 24); flags(lis, 24)
        put(0, 1); put(4, 6); put(13, 6)
        // Writes vendor as 16 bits and one 0 bit, then vendor flags of which only the last, number
        // vendor, is 1.
        put(vendor, 16); put(0, 1); flags(setOf(vendor), vendor)
        // Same shape again, with every flag 0.
        put(vendor, 16); put(0, 1); flags(emptySet(), vendor)
        put(0, 12)
        // Pads with zeros to whole bytes, so a 243-bit string becomes 248 bits.
        while (bits.length % 8 != 0) bits.append('0')
        // Each 8-character chunk is parsed in base 2 and narrowed to a signed byte, so "11111111"
        // becomes -1.
        val bytes = bits.chunked(8).map { it.toInt(2).toByte() }.toByteArray()
        // URL-safe alphabet, no '=' padding and no line breaks.
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    @Test
    fun everyValueTypeSurvivesSerializeThenUnserialize() {
        // Optional fields are set so the round trip covers them along with the constructor values.
        val location = NELocation(51.5, -0.12).apply { horizontalAccuracy = 12.5; altitude = 30.0; floor = 2 }
        val place = NEPlace().apply { context.home = NEPlace.Context.Knowledge.Yes }
        val reach = NEReachability().apply {
            setInternet(true); isMetered = true; wifiState = NEReachability.WifiState.Connected
        }
        // One instance per value type. The signal's name holds commas, quotes, '=' and braces, to
        // check that text with those characters still reads back.
        val values = listOf(
            NEActivity(NEActivity.State.Cycling, NEActivity.Mode.Bicycle), NEBoolean(true),
            NEConnection(NEConnection.State.Connected), NEDevicePosition(), NEDouble(-3.25), NEInteger(42),
            NEIndoorOutdoor(), location, NELocationCoordinate2D(1.5, 2.5),
            NELockStatus(NELockStatus.State.Locked), NEMovement(NEMovement.State.Moving), place, reach,
            NESignal("my, \"wifi\" = {x}", -70).apply { remoteAddress = "203.0.113.7" }, NESituation(),
            NETime(), NEVector3D(1.0, -2.0, 0.5),
            NEWeather(NEWeather.Temperature.Cold, NEWeather.Conditions.Rain))
        for (value in values) {
            // Calls the type's unserialize(String) by reflection with a null receiver, so each
            // listed class must expose it as a Java static. A missing one throws
            // NoSuchMethodException.
            val back = value.javaClass.getMethod("unserialize", String::class.java).invoke(null, value.serialize())
            // Compares the objects, and uses the serialized text as the failure message.
            assertEquals(value.serialize(), value, back)
        }
        // Rules out an equals that treats every NEInteger as equal, which would let the loop above
        // pass for nothing.
        assertNotEquals(NEInteger(1), NEInteger(2))
    }
}
