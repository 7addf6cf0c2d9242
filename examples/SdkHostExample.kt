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
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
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
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(BackgroundLooper.daemon().looper).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun onCreate() {
        val app = RuntimeEnvironment.getApplication()
        // This run's servers: the stand-in, which holds one audience for this device
        val server = LocalServer(mapOf("host-device" to
            """[{"id":"aud-1","name":"Commuters","iab_ids":[{"id":"IAB-123","extensions":["x"]}]}]"""))
        Log.uploadUrl = server.url()
        NetworkUtils.remoteAddressUrl = server.url() + "/address"
        InsightsUploader.uploadUrl = server.url()

        // The user has granted the permissions the app declares
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)

        // The host app's onCreate
        val token = NumberEight.start("host-api-key", app, ConsentOptions.withConsentToAll(),
            object : NumberEight.OnStartListener {
                override fun onSuccess() = println("NumberEight started")
                override fun onFailure(ex: Exception) = println("NumberEight refused: $ex")
            })
        shadowOf(BackgroundLooper.daemon().looper).idle()

        // The licence stand-in refuses every key, so no daemon runs and no network state reaches the
        // uploads. As the tests do, this run starts the daemon the way the success branch of
        // SdkStarter.startDaemon does, and the device joins Wi-Fi.
        println("(run) starting the daemon behind the licence check")
        BackgroundLooper.daemon().handler.post {
            NumberEight.daemon!!.start()
            synchronized(NumberEight.lock) {
                NumberEight.started = true
                NumberEight.startListeners.forEach { it.onSuccess() }
                NumberEight.startListeners.clear()
            }
        }
        runUntil { NumberEight.isStarted }
        app.sendBroadcast(Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_NEW_STATE, SupplicantState.COMPLETED as android.os.Parcelable))
        runUntil { NumberEight.engine.get("reachability") != null }

        // The host app records insights with the returned token
        var recording: Boolean? = null
        Insights.startRecording(token, RecordingConfig(deviceId = "host-device"), object : NumberEight.OnStartListener {
            override fun onSuccess() { recording = true; println("Insights recording") }
            override fun onFailure(ex: Exception) { recording = false; println("Insights failed: $ex") }
        })
        runUntil { recording != null }
        println("addMarker: " + Insights.addMarker("level_complete", Bundle().apply { putInt("level", 3) }))

        // The marker's upload brings the memberships back
        runUntil { Audiences.currentMemberships.isNotEmpty() }
        synchronized(server) {
            server.rows.forEach { (session, rows) -> println("server has session $session: $rows") }
        }
        println("Audiences.currentMemberships: " + Audiences.currentMemberships)
        server.close()
    }
}
