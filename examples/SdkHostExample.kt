/*
 * Runs the host app's startup of the SDK inside a Robolectric test, against a LocalServer on this
 * machine. The log, address and upload URLs are pointed at that server first. Then start is
 * called, and its token is handed to Insights.startRecording. Each step waits in runUntil until
 * its listener sets a flag. After a marker is added, the test prints what the server holds and the
 * memberships, then closes the server.
 */
import ai.numbereight.audiences.Audiences
import ai.numbereight.insights.Insights
import ai.numbereight.insights.RecordingConfig
import ai.numbereight.insights.sessionstore.InsightsUploader
import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.BackgroundLooper
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.NetworkUtils
import ai.numbereight.server.LocalServer
import android.os.Bundle
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host app's part of the SDK, as its onCreate would run it, against the server stand-in.
 * Run: mvn -q test -Dtest=SdkHostExample
 */
@RunWith(RobolectricTestRunner::class)
class SdkHostExample {
    /** Lets the app's threads run until [done] holds or 10 s pass. */
    private fun runUntil(done: () -> Boolean) {
        // The deadline is checked only between passes. On timeout runUntil simply returns, the
        // flag stays null, and the test carries on.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            // Idles both loopers so that work posted to them runs during the wait.
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(BackgroundLooper.daemon().looper).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun onCreate() {
        val app = RuntimeEnvironment.getApplication()
        // This run's servers: the stand-in on this machine
        val server = LocalServer(emptyMap())
        // These are set before start, so uploads and lookups made during this run reach the local
        // server.
        Log.uploadUrl = server.url()
        NetworkUtils.remoteAddressUrl = server.url() + "/address"
        InsightsUploader.uploadUrl = server.url()

        // The host app's onCreate
        var started: Boolean? = null
        val token = NumberEight.start("host-api-key", app, ConsentOptions.withConsentToAll(),
            object : NumberEight.OnStartListener {
                override fun onSuccess() { started = true; println("NumberEight started") }
                override fun onFailure(ex: Exception) { started = false; println("NumberEight refused: $ex") }
            })
        // Null means neither callback has run yet, and true or false ends the wait.
        runUntil { started != null }

        var recording: Boolean? = null
        Insights.startRecording(token, RecordingConfig(deviceId = "host-device"), object : NumberEight.OnStartListener {
            override fun onSuccess() { recording = true; println("Insights recording") }
            override fun onFailure(ex: Exception) { recording = false; println("Insights failed: $ex") }
        })
        runUntil { recording != null }
        println("addMarker: " + Insights.addMarker("level_complete", Bundle().apply { putInt("level", 3) }))

        // Reads rows while holding the server's monitor.
        synchronized(server) {
            println("server holds ${server.rows.size} sessions: ${server.rows}")
        }
        println("Audiences.currentMemberships: " + Audiences.currentMemberships)
        server.close()
    }
}
