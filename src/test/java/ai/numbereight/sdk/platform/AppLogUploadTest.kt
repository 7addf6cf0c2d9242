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
import java.net.ServerSocket
import kotlin.concurrent.thread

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

    private val key get() = "${context.packageName}/${NumberEight.getDeviceId(context)}"

    /** Starts with uploads on and waits until the start's error line is uploaded and committed. */
    private fun startUploading() {
        lastUploadTime.setLong(null, 0)
        NumberEight.start("key", context, ConsentOptions.withConsentToAll())
        idleDaemon()
        waitFor { server.logs[key]?.contains("NumberEight failed to start.") == true && file.length() == 0L }
    }

    private fun uploadNow(line: String) {
        lastUploadTime.setLong(null, 0)
        Log.w("Test", line)
        waitFor { server.logs[key]!!.contains("WARN Test: $line") && file.length() == 0L }
    }

    @Test
    fun linesLoggedDuringAnUploadOrCutOffInTheAnswerGoWithTheNextUpload() {
        startUploading()
        // The second line is logged while the first one's upload is in flight
        lastUploadTime.setLong(null, 0)
        Log.w("Test", "one")
        Log.w("Test", "two")
        waitFor { lastUploadTime.getLong(null) != 0L }
        uploadNow("three")
        assertTrue(server.logs[key]!!.contains("WARN Test: two"))

        // The answer's body ends early
        val cut = ServerSocket(0)
        thread(isDaemon = true) {
            cut.use { it.accept() }.use {
                it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nO".toByteArray())
                it.shutdownOutput()
                it.getInputStream().readBytes()
            }
        }
        lastUploadTime.setLong(null, 0)
        Log.uploadUrl = "http://127.0.0.1:${cut.localPort}"
        Log.w("Test", "cut off")
        waitFor { lastUploadTime.getLong(null) != 0L }
        Log.uploadUrl = server.url()
        uploadNow("four")
        assertTrue(server.logs[key]!!.contains("WARN Test: cut off"))
    }

    @Test
    fun anUncaughtExceptionIsUploadedWithoutTheMainThread() {
        startUploading()
        lastUploadTime.setLong(null, 0)
        thread { throw IllegalStateException("boom") }.join()
        // Without idling the main thread, whose queued work would never run in a dying process
        var steps = 500
        while (server.logs[key]?.contains("Uncaught exception on thread") != true) {
            assertTrue("timed out", steps-- > 0)
            Thread.sleep(20)
        }
    }
}
