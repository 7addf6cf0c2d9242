package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight
import android.util.Base64
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.KeyException
import java.security.KeyPairGenerator
import java.security.MessageDigest
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class AppAuthKeysTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun keysAreSavedLoadedAndClearedOnlyWithAContext() {
        NumberEight.currentContext = { null }
        assertFalse(AuthService.saveSessionKey(byteArrayOf(1)))
        assertNull(AuthService.loadServerPublicKey())

        NumberEight.currentContext = { context }
        assertTrue(AuthService.saveSessionKey(byteArrayOf(1, 2)) && AuthService.saveServerPublicKey(byteArrayOf(3)))
        assertArrayEquals(byteArrayOf(1, 2), AuthService.loadSessionKey())
        assertArrayEquals(byteArrayOf(3), AuthService.loadServerPublicKey())
        assertTrue(AuthService.clearSessionKey() && AuthService.clearServerPublicKey())
        assertNull(AuthService.loadSessionKey())
        assertNull(AuthService.loadServerPublicKey())
    }

    @Test
    fun sessionKeyMustCarryThisDevicesHashUnderTheServersKey() {
        NumberEight.currentContext = { context }
        val server = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        fun sessionKey(vararg parts: String) = Cipher.getInstance("RSA")
            .apply { init(Cipher.ENCRYPT_MODE, server.private) }
            .doFinal(parts.joinToString("\u001F").toByteArray())
        val hash = MessageDigest.getInstance("SHA-256")
            .digest((AuthService.getDeviceId(context) + context.packageName).toByteArray())
        val mine = Base64.encodeToString(hash, Base64.NO_WRAP)

        assertTrue(AuthService.checkSessionKey(server.public.encoded, sessionKey("a", "b", mine, "d")))
        assertFalse(AuthService.checkSessionKey(server.public.encoded, sessionKey("a", "b", "other", "d")))
        assertThrows(KeyException::class.java) {
            AuthService.checkSessionKey(server.public.encoded, sessionKey("a", mine, "d"))
        }
    }
}
