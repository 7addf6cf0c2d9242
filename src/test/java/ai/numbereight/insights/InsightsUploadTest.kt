package ai.numbereight.insights

import ai.numbereight.insights.sessionstore.InsightsUploader
import ai.numbereight.server.LocalServer
import ai.numbereight.sdk.platform.waitFor
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Uploads of the stored rows to the insights server. */
@RunWith(RobolectricTestRunner::class)
class InsightsUploadTest {
    private val server = LocalServer(mapOf())
    private val gone = LocalServer(mapOf()).apply { close() }.url()

    @After
    fun close() {
        Sdk.finish()
        server.close()
    }

    private fun session() = Sdk.prefs.getString("lastSession", null)!!
    private fun sent() = server.rows[session()]?.size ?: 0
    private fun backoff() = Sdk.prefs.getLong("uploader/current_uploader_backoff_time", 0)

    @Test
    fun pendingRowsGoInBatchesOfAtMost100AndAreDeletedOnceSent() {
        assertNull(Sdk.record(Sdk.start(server)))
        repeat(150) { assertTrue(Insights.addMarker("m$it")) }
        assertEquals(151, Sdk.rows().size)

        // On a metered network an upload sends a single batch.
        Sdk.network(metered = true)
        Insights.performUpload(wifiOnly = false)
        waitFor { sent() == 100 && Sdk.rows().size == 51 }
        Sdk.network(metered = false)
        Insights.performUpload(wifiOnly = false)
        waitFor { sent() == 151 && Sdk.rows().isEmpty() }
        assertEquals(151, server.rows[session()]!!.map { it.toString() }.toSet().size)
    }

    @Test
    fun aFailedBatchKeepsItsRowsAndIsRetriedAfterTheBackoff() {
        assertNull(Sdk.record(Sdk.start(server)))
        assertTrue(Insights.addMarker("kept"))
        InsightsUploader.uploadUrl = gone
        Sdk.network(metered = false)
        Insights.performUpload(wifiOnly = false)
        waitFor { backoff() == 1L }
        assertEquals(listOf("kept"), Sdk.ids("marker"))

        // The retry comes after the backoff (1 s), to the server now reachable.
        InsightsUploader.uploadUrl = server.url()
        waitFor { sent() == 2 && Sdk.rows().isEmpty() }
        assertEquals(0L, backoff())
    }

    @Test
    fun timedUploadsStopWithTheRecording() {
        assertNull(Sdk.record(Sdk.start(server), Sdk.quiet().apply { initialUploadDelay = 100; uploadInterval = 1000 }))
        Sdk.network(metered = false)
        val session = session()
        // The upload has sent the "start" row and found no more
        waitFor { ShadowLog.getLogsForTag("InsightsUploader").any { "empty batch" in it.msg } }
        assertEquals(1, server.rows[session]!!.size)
        // The stop's "end" row waits for the next recording's uploads.
        Insights.stopRecording()
        Thread.sleep(1500)
        assertEquals(1, server.rows[session]!!.size)
    }

    @Test
    fun wifiOnlyUploadsSkipAMeteredNetworkAndStopWhenItBecomesMetered() {
        assertNull(Sdk.record(Sdk.start(server), Sdk.quiet().apply { uploadWithWifiOnly = true }))
        Sdk.network(metered = true)
        assertTrue(Insights.addMarker("skipped"))
        Thread.sleep(300)
        assertEquals(0, sent())

        // An upload under way (waiting out its backoff) is cancelled once the network is metered.
        InsightsUploader.uploadUrl = gone
        Sdk.network(metered = false)
        assertTrue(Insights.addMarker("cancelled"))
        waitFor { backoff() == 1L }
        Sdk.network(metered = true)
        InsightsUploader.uploadUrl = server.url()
        Thread.sleep(2500)
        assertEquals(0, sent())
        assertEquals(listOf("skipped", "cancelled"), Sdk.ids("marker"))
    }
}
