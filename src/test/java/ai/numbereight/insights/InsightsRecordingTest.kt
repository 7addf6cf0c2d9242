/*
 * Robolectric tests of Insights recording against a LocalServer that holds no audience responses.
 * They cover app registration, a start refused for lack of consent, storing glimpses and markers,
 * a stop that races registration, and the lifecycle rows that open and close a session. Each test
 * starts the SDK through Sdk.start and reads the outcome back from the session database, the
 * Insights preferences and the sessions and rows the server recorded. close idles the loopers so
 * that posted work finishes within the test that posted it, then shuts the server.
 */
package ai.numbereight.insights

import ai.numbereight.insights.sessionstore.AppRegistrationException
import ai.numbereight.insights.sessionstore.InsightsUploader
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.types.ConsentOptionsProperty.ALLOW_USE_FOR_REPORTING
import ai.numbereight.sdk.types.NEActivity
import ai.numbereight.sdk.types.event.Event
import ai.numbereight.sdk.platform.waitFor
import ai.numbereight.server.LocalServer
import android.app.Activity
import android.content.ContentProvider
import android.os.Bundle
import android.os.Looper
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Recording: start, glimpses, markers and the session lifecycle rows. */
@RunWith(RobolectricTestRunner::class)
class InsightsRecordingTest {
    private val server = LocalServer(mapOf())

    @After
    fun close() {
        Sdk.finish()
        server.close()
    }

    @Test
    fun startRegistersWithTheServerOrReportsWhyNot() {
        val token = Sdk.start(server)
        // A server refusing the app (here: 404) fails the start and leaves no session behind.
        InsightsUploader.uploadUrl = server.url() + "/elsewhere"
        // Sdk.record returns the start's failure; a registration refusal comes back as
        // AppRegistrationException.
        assertTrue(Sdk.record(token) is AppRegistrationException)
        assertFalse(Insights.isRecording())
        assertTrue(Sdk.rows().isEmpty() && Sdk.sessions().isEmpty())
        assertNull(Sdk.prefs.getString("lastSession", null))
        // The registration outcome is also written to the log under the InsightsLogger tag.
        assertTrue(ShadowLog.getLogsForTag("InsightsLogger").any { "registered the app" in it.msg })

        InsightsUploader.uploadUrl = server.url()
        assertNull(Sdk.record(token))
        assertTrue(Insights.isRecording())
        // Exactly one session is registered, under the device id from quiet(). Its row list on the
        // server is still empty because no upload has run.
        val registration = server.sessions.values.single()
        assertEquals("device-1", registration.getString("device_id"))
        assertTrue(server.rows.values.single().isEmpty())
    }

    @Test
    fun startWithoutConsentReportsConsentException() {
        val token = Sdk.start(server, Sdk.consentWithout(ALLOW_USE_FOR_REPORTING))
        // Without reporting consent the start fails before anything reaches the server.
        assertTrue(Sdk.record(token) is ConsentException)
        assertTrue(server.sessions.isEmpty())
    }

    @Test
    fun glimpsesAndMarkersAreStoredWhileRecording() {
        val token = Sdk.start(server)
        assertNull(Sdk.record(token))
        val activity = NumberEight.engine.registerPublisher("activity")
        // Walking comes with 0.3 and Running with 0.7; the stored glimpse must hold only Running,
        // with its 0.7 confidence.
        activity.publish(Event("test", listOf(
            Event.ValuePair(NEActivity(NEActivity.State.Walking), 0.3),
            Event.ValuePair(NEActivity(NEActivity.State.Running), 0.7))))
        assertTrue(Insights.addMarker("level", Bundle().apply { putInt("number", 3) }))

        // With lifecycle rows left out, the first two remaining rows, oldest first, must be the
        // glimpse and then the marker.
        val (glimpse, marker) = Sdk.rows().filter { it.getString("type") != "lifecycle" }.map { it.getJSONObject("payload") }
        assertEquals("activity", glimpse.getString("topic"))
        val value = glimpse.getJSONArray("values").let { assertEquals(1, it.length()); it.getJSONObject(0) }
        assertEquals(NEActivity(NEActivity.State.Running).serialize(), value.getString("value"))
        assertEquals(0.7, value.getDouble("confidence"), 0.0)
        assertEquals("level", marker.getString("id"))
        assertEquals(3, marker.getJSONObject("params").getInt("number"))

        Insights.stopRecording()
        // Once stopped, addMarker returns false and stores nothing, so only the earlier marker
        // remains.
        assertFalse(Insights.addMarker("late"))
        assertEquals(listOf("level"), Sdk.ids("marker"))
    }

    @Test
    fun aStopWhileTheServerRegistersTheSessionEndsTheRecording() {
        var done = false
        Insights.startRecording(Sdk.start(server), Sdk.quiet(), object : NumberEight.OnStartListener {
            override fun onSuccess() { done = true }
            override fun onFailure(ex: Exception) { done = true }
        })
        // The server's answer reaches the logger on the main looper, which runs after the stop.
        while (server.sessions.isEmpty()) Thread.sleep(20)
        Insights.stopRecording()
        waitFor { done }
        assertFalse(Insights.isRecording())
        // The pause gives any late work time to run; the heartbeat staying cleared shows the late
        // answer did not revive the session.
        Thread.sleep(100)
        assertFalse(Sdk.beating())
    }

    @Test
    fun sessionLifecycleRows() {
        // A session left by a crash: its markers survive in the preferences.
        Sdk.prefs.edit().putString("lastSession", "CRASHED").putString("lastHeartbeat", "2020-01-01T00:00:00.000Z").commit()
        // Robolectric creates no manifest provider; the platform creates androidx.startup's at start.
        // (Its initializers run once per sandbox, attached to this app: only this test does it.)
        @Suppress("UNCHECKED_CAST")
        Robolectric.setupContentProvider(Class.forName("androidx.startup.InitializationProvider") as Class<ContentProvider>,
            "ai.numbereight.sdk.androidx-startup")
        // At start, the crashed session found in the preferences gets a closing row.
        val token = Sdk.start(server)
        assertNull(Sdk.record(token))
        // The crashed session's row is an end row, stamped with its last heartbeat rather than the
        // current time.
        val crashed = Sdk.rows().single { it.getString("session") == "CRASHED" }.getJSONObject("payload")
        assertEquals("end", crashed.getString("id"))
        assertEquals("2020-01-01T00:00:00.000Z", crashed.getString("timestamp"))

        // setup() drives the activity through create, start and resume, and then pause and stop
        // follow. Idling the main looper for a second lets the foreground and background rows
        // through.
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        screen.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val session = Sdk.prefs.getString("lastSession", null)
        Insights.stopRecording()
        // distinct: Robolectric's instrumentation keeps @OnLifecycleEvent on its renamed copy of
        // each handler, so here every lifecycle event reaches the logger twice.
        assertEquals(listOf("start", "app_in_foreground", "app_in_background", "end"),
            Sdk.rows().filter { it.getString("session") == session }.map { it.getJSONObject("payload").getString("id") }.distinct())
        // Stopping also clears lastSession from the preferences.
        assertNull(Sdk.prefs.getString("lastSession", null))
    }
}
