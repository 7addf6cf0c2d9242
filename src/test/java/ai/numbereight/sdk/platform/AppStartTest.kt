/*
 * Follows NumberEight.start through its outcomes. When the licence refuses the key, the listener
 * gets InvalidKeyException; without consent, ConsentException. Once the daemon is started behind
 * the licence, the SDK answers listeners, reloads and stops. Answers are collected in a blocking
 * queue so that the refused starts can be waited for with a 10 s timeout.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.authorization.DelayedAuthorizationHandler
import ai.numbereight.sdk.common.exceptions.ConsentException
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.InvalidKeyException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Holds each listener answer in arrival order: the exception for onFailure, the string
     * "started" for onSuccess.
     */
    private val outcomes = LinkedBlockingQueue<Any>()
    private val listener = object : NumberEight.OnStartListener {
        override fun onFailure(ex: Exception) { outcomes.add(ex) }
        override fun onSuccess() { outcomes.add("started") }
    }

    @Before
    fun setUp() = resetSdk()

    @Test
    fun startStoresWhatItIsGivenKeepsOneDaemonAndIsRefusedByTheLicence() {
        val all = ConsentOptions.withConsentToAll()
        val token = NumberEight.start("key-1", context, all, listener)
        // The licence refuses the key, so the listener receives InvalidKeyException.
        assertTrue(outcomes.poll(10, TimeUnit.SECONDS) is InvalidKeyException)
        // Everything start was given is stored even though the start then fails.
        assertEquals("key-1", token.key)
        assertSame(context, NumberEight.currentContext())
        assertEquals("key-1", AuthService.getApiKey())
        assertEquals(context.packageName, VersionService.INSTANCE.appName)
        assertEquals(NumberEight.VERSION, VersionService.INSTANCE.sdkVersion)
        assertEquals(all, NumberEight.consentOptions)
        assertNotNull(Log.buffer)

        // Repeated starts, through each overload, must reuse this daemon and only update the key.
        val daemon = NumberEight.daemon
        NumberEight.start("key-2", context, all)
        NumberEight.start("key-2", context, all, DelayedAuthorizationHandler())
        NumberEight.start("key-2", context, all, DelayedAuthorizationHandler(), listener)
        assertSame(daemon, NumberEight.daemon)
        assertEquals("key-2", AuthService.getApiKey())
        // Only the last start carried the listener, so exactly one more refusal is queued.
        assertTrue(outcomes.poll(10, TimeUnit.SECONDS) is InvalidKeyException)
        // Still stopped, since every start was refused.
        assertFalse(NumberEight.isStarted)
    }

    @Test
    fun withoutConsentStartFailsAndNothingIsLogged() {
        NumberEight.start("key", context, ConsentOptions.withConsentToNone(), listener)
        // poll without a timeout: the consent failure must already be reported when start returns.
        assertTrue(outcomes.poll() is ConsentException)
        // No log buffer is made without consent.
        assertNull(Log.buffer)
    }

    @Test
    fun startedSdkAnswersListenersReloadsAndStops() {
        NumberEight.start("key", context, ConsentOptions.withConsentToAll())
        // Completes the start the way a licence success would.
        startBehindLicence()
        assertTrue(NumberEight.isStarted)
        NumberEight.addOnStartListener(listener)
        // A listener added once started is answered with success at once.
        assertEquals("started", outcomes.poll())
        // A start made once started answers its listener too
        NumberEight.start("key", context, ConsentOptions.withConsentToAll(), listener)
        assertEquals("started", outcomes.poll())

        // A reload restarts the daemon and its logging; copying the 33 model files leaves none open
        val buffer = Log.buffer
        // Counts this process's open descriptors through /proc/self/fd, which needs a Linux host.
        val openFiles = { File("/proc/self/fd").list()!!.size }
        val before = openFiles()
        NumberEight.reload()
        idleDaemon()
        // Fewer than 16 new descriptors after reload; 33 model files left open would exceed that.
        assertTrue(openFiles() - before < 16)
        assertTrue(NumberEight.isStarted)
        // A new buffer shows logging was restarted along with the daemon.
        assertNotSame(buffer, Log.buffer)

        NumberEight.stop()
        idleDaemon()
        assertFalse(NumberEight.isStarted)
    }

    @Test
    fun withdrawnConsentReloadsTheSdkIntoStopped() {
        NumberEight.start("key", context, ConsentOptions.withConsentToAll())
        startBehindLicence()
        // Withdrawing all consent must reload the SDK into the stopped state with logging off.
        NumberEight.consentOptions = ConsentOptions.withConsentToNone()
        // The reload runs on the daemon looper, so the looper is idled before checking.
        idleDaemon()
        assertFalse(NumberEight.isStarted)
        assertNull(Log.buffer)
    }
}
