package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.BackgroundLooper
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.NetworkUtils
import ai.numbereight.sdk.common.ReadOnlyLazyMap
import ai.numbereight.sdk.common.registry
import ai.numbereight.server.LocalServer
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

// The SDK keeps its state in statics for the life of the process; each test is a new app, so it
// starts from a stopped SDK. Dropped daemons stay reachable: a finalized daemon quits the shared
// daemon looper.
private val retired = mutableListOf<InferenceDaemon>()

/** The log and address servers every test points the SDK at. */
internal val server by lazy { LocalServer(emptyMap()) }

internal fun resetSdk() {
    // A looper thread an earlier test ended (a task failing against its torn-down app) is replaced
    (registry as ReadOnlyLazyMap).entries.removeIf { !it.value.thread.isAlive }
    idleDaemon()
    synchronized(NumberEight.lock) {
        NumberEight.daemon?.let { it.stop(); retired.add(it) }
        NumberEight.daemon = null
        NumberEight.started = false
        NumberEight.startListeners.clear()
    }
    // The cache keeps the first app's preferences for the process
    (CacheService::class.java.getDeclaredField("stores").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    Log.uploadsEnabled = false
    Log.buffer = null
    Log.uploadUrl = server.url()
    NetworkUtils.remoteAddressUrl = server.url() + "/address"
    shadowOf(Looper.getMainLooper()).idle()
}

/** Starts the daemon the way the success branch of SdkStarter.startDaemon does. */
internal fun startBehindLicence() {
    val daemon = NumberEight.daemon!!
    BackgroundLooper.daemon().handler.post {
        daemon.start()
        synchronized(NumberEight.lock) {
            NumberEight.started = true
            NumberEight.startListeners.forEach { it.onSuccess() }
            NumberEight.startListeners.clear()
        }
    }
    idleDaemon()
}

internal fun idleDaemon() = shadowOf(BackgroundLooper.daemon().looper).idle()

/** Runs the main looper until [done] holds (uploads answer on OkHttp threads). */
internal fun waitFor(done: () -> Boolean) {
    // Counted in steps: the clock of instrumented classes stands still
    var steps = 500
    while (!done()) {
        assertTrue("timed out", steps-- > 0)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
