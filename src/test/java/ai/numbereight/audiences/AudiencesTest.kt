/*
 * Robolectric tests of Audiences. Each test starts the SDK against a LocalServer whose upload
 * response for device-1 is a JSON array holding the commuters membership. It then records insights
 * through the shared Sdk helpers and checks what Audiences, its stored preferences and Insights
 * report. Because the server's reply is built from commuters.serialize(), the upload test can only
 * see an equal set if serialization round-trips. close idles the background and main loopers, then
 * shuts the server, because the SDK's singletons outlive each test.
 */
package ai.numbereight.audiences

import ai.numbereight.insights.Insights
import ai.numbereight.insights.Sdk
import ai.numbereight.insights.ext
import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.types.ConsentOptionsProperty.ALLOW_USE_FOR_REPORTING
import ai.numbereight.server.LocalServer
import ai.numbereight.sdk.platform.waitFor
import android.content.Context
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Memberships that uploads bring back, and Audiences driving Insights. */
@RunWith(RobolectricTestRunner::class)
class AudiencesTest {
    private val commuters = Membership("aud-1", "Commuters", listOf(IABAudience("IAB-123", listOf("x"))))
    /**
     * Keyed by device id: quiet() records as device-1, so each upload gets this one-element array
     * back.
     */
    private val server = LocalServer(mapOf("device-1" to "[${commuters.serialize()}]"))

    @After
    fun close() {
        Sdk.finish()
        server.close()
    }

    /**
     * Read through the current test application on each access; the deletion test checks its
     * memberships key here.
     */
    private val stored get() = Sdk.app.getSharedPreferences("ai.numbereight.audiences", Context.MODE_PRIVATE)

    @Test
    fun membershipsInAnUploadResponseBecomeTheCurrentOnes() {
        val token = Sdk.start(server)
        Sdk.network(metered = false)
        // The first timer upload comes at once.
        assertNull(Sdk.record(token, Sdk.quiet().apply { initialUploadDelay = 0 }))
        // Memberships arrive asynchronously from the upload response, so the test polls before
        // comparing.
        waitFor { Audiences.currentIds.isNotEmpty() }
        assertEquals(setOf(commuters), Audiences.currentMemberships)
        assertEquals(setOf("aud-1"), Audiences.currentIds)
    }

    @Test
    fun membershipJsonRoundTrip() {
        val other = Membership("aud-2", "Runners")
        assertEquals(listOf(commuters, other), Membership.unserializeList("[${commuters.serialize()},${other.serialize()}]"))
        assertEquals(commuters.iabIds, IABAudience.unserializeList(commuters.serializeToObject().getJSONArray("iab_ids").toString()))
        // A membership without iab_ids must fail to parse; any exception type passes.
        assertThrows(Exception::class.java) { Membership.unserialize("""{"id":"aud-3","name":"No IAB ids"}""") }
    }

    @Test
    fun startPauseStopAndConsentChanges() {
        val token = Sdk.start(server)
        Insights.ext._initializeInsights(token, Sdk.quiet())
        var outcomes = 0
        Audiences.startRecording(token, object : NumberEight.OnStartListener {
            override fun onSuccess() { outcomes++ }
            override fun onFailure(ex: Exception) { outcomes++ }
        })
        waitFor { Sdk.beating() }
        Sdk.finish()
        // Sdk.finish has idled the loopers, so the listener has run, and exactly one of its two
        // callbacks fired.
        assertEquals(1, outcomes)

        // Withdrawing reporting consent stops recording at once; restoring full consent starts it
        // again, seen through the heartbeat.
        NumberEight.consentOptions = Sdk.consentWithout(ALLOW_USE_FOR_REPORTING)
        assertFalse(Insights.isRecording())
        NumberEight.consentOptions = ConsentOptions.withConsentToAll()
        waitFor { Sdk.beating() }

        Audiences.pauseRecording()
        assertFalse(Insights.isRecording())
        Audiences.startRecording(token)
        waitFor { Sdk.beating() }
        Audiences.stopRecording()
        assertFalse(Insights.isRecording())
        // After an explicit stop, toggling consent must not restart recording, checked once
        // Sdk.finish has run the posted work.
        NumberEight.consentOptions = Sdk.consentWithout(ALLOW_USE_FOR_REPORTING)
        NumberEight.consentOptions = ConsentOptions.withConsentToAll()
        Sdk.finish()
        assertFalse(Insights.isRecording())
    }

    @Test
    fun deleteUserDataEmptiesInsightsAndTheStoredMemberships() {
        val token = Sdk.start(server)
        Sdk.network(metered = true)
        assertNull(Sdk.record(token))
        // Kept so the deletion can be checked against this session's rows and metadata.
        val session = Sdk.prefs.getString("lastSession", null)
        // On a metered network: one batch, then the upload is over; the marker stays pending.
        Insights.performUpload(wifiOnly = false)
        waitFor { Audiences.currentIds.isNotEmpty() }
        assertTrue(Insights.addMarker("pending"))
        assertEquals(listOf("pending"), Sdk.ids("marker"))

        // Deletion must drop this session's rows and metadata, the next-upload time, the stored
        // memberships and the in-memory ones.
        NumberEight.deleteUserData(Sdk.app)
        assertTrue(Sdk.rows().none { it.getString("session") == session })
        assertFalse(session in Sdk.sessions())
        assertFalse(Sdk.prefs.contains("uploader/current_next_upload_time"))
        assertFalse(stored.contains("memberships"))
        assertTrue(Audiences.currentMemberships.isEmpty())
        // Recording goes on in a new session.
        waitFor { Insights.isRecording() }
    }
}
