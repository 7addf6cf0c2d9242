package ai.numbereight.sdk.platform

import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppLogUploadTest {
    private val context = RuntimeEnvironment.getApplication()
    private val file = File(context.filesDir, "numbereight/logs.txt")
    // Uploads are throttled to one per 10 s after the last attempt; the test clears the throttle
    private val lastUploadTime = Log::class.java.getDeclaredField("lastUploadTime").apply { isAccessible = true }

    @Before
    fun setUp() = resetSdk()

    @Test
    fun warningsAreBufferedAndUploadedAndAFailedUploadKeepsThem() {
        lastUploadTime.setLong(null, 0)
        // The licence refusal is logged as an error by the default start listener
        NumberEight.start("key", context, ConsentOptions.withConsentToAll())
        idleDaemon()
        val key = "${context.packageName}/${NumberEight.getDeviceId(context)}"
        waitFor { server.logs[key]?.contains("ERROR NumberEight: NumberEight failed to start.") == true }
        assertTrue(server.logs[key]!!.contains("InvalidKeyException"))
        waitFor { file.length() == 0L }

        // An answer other than OK rolls the snapshot back, so the line goes with the next upload
        lastUploadTime.setLong(null, 0)
        Log.uploadUrl = server.url() + "/elsewhere"
        Log.w("Test", "kept for later")
        waitFor { lastUploadTime.getLong(null) != 0L }
        lastUploadTime.setLong(null, 0)
        Log.uploadUrl = server.url()
        Log.w("Test", "next")
        waitFor { server.logs[key]!!.contains("WARN Test: next") }
        assertTrue(server.logs[key]!!.contains("WARN Test: kept for later"))
    }
}
