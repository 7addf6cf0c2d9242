package ai.numbereight.sdk

import ai.numbereight.sdk.common.QoSLevel
import ai.numbereight.sdk.common.exceptions.QoSError
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.platform.PlatformServicesBox
import ai.numbereight.sdk.types.NEDouble
import ai.numbereight.sdk.types.NEInteger
import ai.numbereight.sdk.types.NEReachability
import ai.numbereight.sdk.types.event.Event
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The engine rules the jobs rest on: filter stages, confidence ordering, cancel during dispatch. */
@RunWith(RobolectricTestRunner::class)
class NativeCoreRulesTest {
    private val engine = NumberEight.engine

    private fun ints(vararg pairs: Pair<Int, Double>) =
        Event("test", pairs.map { Event.ValuePair(NEInteger(it.first), it.second) })

    /** Publishes the events on a fresh topic and returns the first value of each delivered one. */
    private fun delivered(filter: String, vararg events: Event): List<Any> {
        val got = mutableListOf<Any>()
        engine.subscribe("test/$filter", filter) { _, event ->
            got.add(when (val v = event!!.value()) { is NEInteger -> v.value; else -> (v as NEDouble).value })
        }
        val channel = engine.registerPublisher("test/$filter")
        events.forEach { channel.publish(it) }
        return got
    }

    @Test
    fun filterStagesKeepTheirTypeAndDropRepeats() {
        val a = ints(1 to 1.0)
        val b = ints(2 to 0.6, 3 to 0.4)
        val bShifted = ints(2 to 0.9, 3 to 0.1)
        val other = Event("test", NEDouble(9.0))
        val typed = Parameters.withFilter("type:Integer").and(Parameters.SENSITIVITY_SMOOTH).and(Parameters.CHANGES_ONLY)
        assertEquals("type:Integer|average:20s,3s|unique", typed.filter)
        assertEquals(listOf<Any>(1, 2, 2), delivered(typed.filter, a, a, other, b, bShifted))
        assertEquals(listOf<Any>(1, 2), delivered("type:NEInteger||movavg:20s|uniq:1", a, a, b, bShifted))
        assertEquals(listOf(1, 9.0, 1), delivered("|sigchange:0.3|hyst:5s,2|", a, other, a))
        assertEquals(emptyList<Any>(), delivered("type:NEReachability|", a, other))

        engine.registerPublisher("test/get").publish(a)
        assertNotNull(engine.get("test/get", "type:NEInteger|unique"))
        assertNull(engine.get("test/get", "type:NEDouble"))
    }

    @Test
    fun eventsKeepCopiesOrderedByDescendingConfidence() {
        val reach = NEReachability().apply { setInternet(true) }
        val event = Event("test", listOf(Event.ValuePair(NEInteger(1), 0.2), Event.ValuePair(NEInteger(2), 0.7),
            Event.ValuePair(NEInteger(3), 0.7)))
        assertEquals(listOf(2, 3, 1), event.values().map { (it.value as NEInteger).value })
        assertEquals(0.7, event.confidence(), 0.0)
        assertEquals(Event.Confidence.LOW, event.confidenceLevel(2))
        assertEquals("NEInteger", event.type)

        val published = Event("test", reach)
        reach.setInternet(false)
        assertTrue((published.value() as NEReachability).hasInternet())
        assertTrue(Event("test", 0.0).timestamp() >= event.timestamp())
    }

    @Test
    fun callbacksMayCancelSubscriptionsDuringDispatch() {
        val got = mutableListOf<String>()
        lateinit var second: Engine.Subscription
        lateinit var first: Engine.Subscription
        first = engine.subscribe("test/cancel") { _, _ -> got.add("first"); first.cancel(); second.cancel() }
        second = engine.subscribe("test/cancel") { _, _ -> got.add("second") }
        val third = engine.subscribe("test/cancel") { _, _ -> got.add("third") }
        val channel = engine.registerPublisher("test/cancel")
        channel.publish(ints(1 to 1.0))
        channel.publish(ints(2 to 1.0))
        third.cancel()
        third.cancel()
        channel.publish(ints(3 to 1.0))
        assertEquals(listOf("first", "third", "third"), got)
    }

    @Test
    fun inferenceStartsPublishersIncludingThoseRegisteredWhileRunning() {
        val calls = mutableListOf<String>()
        fun handler(name: String) = object : Engine.EventHandler {
            override fun onRequest(callback: Engine.RequestCallback) {}
            override fun onSetQoS(qos: QoSLevel): QoSError? = null
            override fun onStart() { calls.add("start $name") }
            override fun onStop() { calls.add("stop $name") }
        }
        engine.registerPublisher("test/a", handler("a"))
        engine.startInference(PlatformServicesBox.Factory("models", "engine").getSharedInstance())
        val b = engine.registerPublisher("test/b", handler("b"))
        b.close()
        engine.stopInference()
        assertEquals(listOf("start a", "start b", "stop b", "stop a"), calls)
    }
}
