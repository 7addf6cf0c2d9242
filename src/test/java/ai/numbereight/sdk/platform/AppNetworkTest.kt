package ai.numbereight.sdk.platform

import ai.numbereight.sdk.common.NetworkUtils
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppNetworkTest {
    @Before
    fun setUp() = resetSdk()

    @Test
    fun addressesAreFormattedAndTheRemoteOneIsLookedUp() {
        assertEquals("192.168.0.1", NetworkUtils.formatIpAddress(0x0100A8C0))
        val results = LinkedBlockingQueue<Result<String>>()
        NetworkUtils.fetchRemoteAddress { results.add(it) }
        assertEquals("127.0.0.1", results.poll(10, TimeUnit.SECONDS)!!.getOrThrow())

        NetworkUtils.remoteAddressUrl = ""
        NetworkUtils.fetchRemoteAddress { results.add(it) }
        assertTrue(results.poll()!!.isFailure)
    }
}
