/*
 * Drives OkHttpService.httpRequest against the local test server and two failing endpoints. Each
 * answer is read from the Robolectric shadow of the request callback. A refused connection and a
 * body shorter than its Content-Length both come back as status 500 responses rather than as
 * exceptions.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.shadows.ShadowHTTP.ShadowRequestCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class AppHttpServiceTest {
    @Before
    fun setUp() = resetSdk()

    private fun perform(host: String, path: String): HTTPResponse {
        val request = HTTPRequest().apply { this.host = host; this.path = path }
        // The core creates the callback through its private constructor
        val callback = ReflectionHelpers.callConstructor(AndroidHTTPService.RequestCallback::class.java)
        OkHttpService().httpRequest(request, callback)
        // Waits up to 10 s for the shadow's queue to receive the response. On timeout poll returns
        // null and the !! fails the test.
        return Shadow.extract<ShadowRequestCallback>(callback).responses.poll(10, TimeUnit.SECONDS)!!
    }

    @Test
    fun requestsReachTheServerAndFailuresAnswer500() {
        val response = perform(server.url(), "/address")
        assertEquals(200, response.getStatusCode())
        assertEquals("127.0.0.1", response.getData())
        // Header names are compared ignoring case, since HTTP header names are case-insensitive.
        assertTrue(response.getHeaders().keys.any { it.equals("Content-Length", true) })

        // Binds a free port and closes it at once, so connecting to it is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(500, perform("http://127.0.0.1:$closedPort", "/address").getStatusCode())

        // A body cut short after the headers answers 500 as well
        ServerSocket(0).use { cut ->
            thread { cut.accept().use { s ->
                s.getInputStream().bufferedReader().let { r -> while (r.readLine().isNotEmpty()) {} }
                // Claims 100 bytes but sends 5; closing the socket then ends the body early.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nshort".toByteArray())
            } }
            // Runs while the use block still holds the listening socket, so the thread's accept
            // can take this connection.
            assertEquals(500, perform("http://127.0.0.1:${cut.localPort}", "/address").getStatusCode())
        }
    }
}
