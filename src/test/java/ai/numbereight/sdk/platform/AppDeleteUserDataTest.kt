/*
 * Checks NumberEight.deleteUserData on a started SDK. Afterwards the log file, the stored session
 * and server keys, and a file in the engine path are gone, and the device id has changed. Each
 * added data provider is asked to remove its data with the same context. The SDK is started again
 * with a new log buffer.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import android.content.Context
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppDeleteUserDataTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetSdk()

    @Test
    fun deleteUserDataWipesLogKeysAndDataThenRestarts() {
        NumberEight.start("key", context, ConsentOptions.withConsentToAll())
        // Completes the daemon start without the licence check, so the SDK is in the started state
        // that deletion must stop and restore.
        startBehindLicence()
        val buffer = Log.buffer!!
        // Buffers a line so that the log file exists before deletion, as asserted below.
        buffer.appendLine("a warning\n")
        AuthService.saveSessionKey(byteArrayOf(1, 2))
        AuthService.saveServerPublicKey(byteArrayOf(3))
        // A file written inside the engine path must go with it. mkdirs is called because the
        // directory may not exist yet.
        File(InferenceDaemon.getEnginePath(context), "state").apply { parentFile!!.mkdirs(); writeText("x") }
        val removedFrom = mutableListOf<Context>()
        NumberEight.addDataProvider(object : NumberEight.DataProvider {
            override fun performDataRemoval(context: Context) { removedFrom.add(context) }
        })

        // Read before deletion so that a regenerated id can be told apart.
        val deviceId = NumberEight.getDeviceId(context)
        assertTrue(File(context.filesDir, "numbereight/logs.txt").exists())
        NumberEight.deleteUserData(context)

        assertFalse(File(context.filesDir, "numbereight/logs.txt").exists())
        assertNull(AuthService.loadSessionKey())
        assertNull(AuthService.loadServerPublicKey())
        assertNotEquals(deviceId, NumberEight.getDeviceId(context))
        assertFalse(File(InferenceDaemon.getEnginePath(context), "state").exists())
        // Exactly one removal call, made with the context passed to deleteUserData.
        assertEquals(listOf<Context>(context), removedFrom)
        // Stopped for the deletion, then started again with a new log buffer
        assertTrue(NumberEight.isStarted)
        assertNotSame(buffer, Log.buffer)
    }
}
