/*
 * Connects native authentication code to Android storage and to this device's identity. Native
 * code calls the static methods to save, load and clear the server public key and the session key,
 * and to check a session key against this device. Both keys are kept as raw bytes under
 * numbereight/ in the app's files directory. A device ID is created once and then read back from
 * CacheService, so later calls get the same string. Most methods need a current context and return
 * false, null, 0 or an empty string without one.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.annotations.NativeHandle
import ai.numbereight.sdk.common.exceptions.AuthException
import ai.numbereight.sdk.types.ConsentOptionsProperty
import android.content.Context
import android.os.Build
import android.util.Base64
import java.io.File
import java.security.KeyException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import kotlin.jvm.JvmStatic

/**
 * This facade provides access to the Auth service for the platform.
 *
 * The Auth service manages key exchanges and authentication of the SDKs.
 */
object AuthService {

    /**
     * Callback class for [checkApiKey].
     */
    interface AuthCallback {
        /**
         * Called by native code, through the adapter, with the result of an API key check and any
         * AuthException.
         */
        @NativeHandle fun authUpdated(success: Boolean, ex: AuthException?)
    }

    @JvmStatic @NativeHandle
    @Throws(KeyException::class, Exception::class)
    fun checkSessionKey(serverKey: ByteArray, sessionKey: ByteArray): Boolean {
        val context = NumberEight.currentContext() ?: return false

        val serverPublicKey = X509EncodedKeySpec(serverKey)
        val serverPublicKeyObj = KeyFactory.getInstance("RSA").generatePublic(serverPublicKey)

        val cipher = Cipher.getInstance("RSA")
        cipher.init(Cipher.DECRYPT_MODE, serverPublicKeyObj)
        val decryptedSessionKey = cipher.doFinal(sessionKey)
        val sessionKeyParts = String(decryptedSessionKey).split('\u001F')

        if (sessionKeyParts.size != 4) {
            throw KeyException("Session key check failed: expected 4 parts, got ${sessionKeyParts.size}")
        }

        val hasher = MessageDigest.getInstance("SHA-256")
        // If no device ID exists yet, this call creates one and caches it, so a check can also
        // write to CacheService.
        val deviceId = getDeviceId(context)
        val packageName = context.packageName

        hasher.update(deviceId.toByteArray())
        hasher.update(packageName.toByteArray())

        // Base64.DEFAULT ends its output with a newline, so the encoded digest is trimmed before
        // the comparison.
        val hashedDeviceId = Base64.encode(hasher.digest(), Base64.DEFAULT)

        // Only the third of the four fields is compared here.
        return sessionKeyParts[2] == String(hashedDeviceId).trimEnd()
    }

    @JvmStatic @NativeHandle
    fun clearServerPublicKey(): Boolean {
        val context = NumberEight.currentContext() ?: return false

        val keyFile = File(context.filesDir, "numbereight/neserver.der")
        // Returns true unless an exception is thrown, including when there was no file to delete.
        return try {
            if (keyFile.exists()) {
                keyFile.delete()
            }
            true
        } catch (e: Exception) {
            Log.w("AuthService", "Failed to clear server's public key", e)
            false
        }
    }

    @JvmStatic @NativeHandle
    fun clearSessionKey(): Boolean {
        val context = NumberEight.currentContext() ?: return false

        val sessionKeyFile = File(context.filesDir, "numbereight/session.key")
        return try {
            if (sessionKeyFile.exists()) {
                sessionKeyFile.delete()
            }
            true
        } catch (e: Exception) {
            Log.w("AuthService", "Failed to clear session key", e)
            false
        }
    }

    @JvmStatic @NativeHandle
    fun firstLaunchTime(): Long {
        val context = NumberEight.currentContext()

        return if (context != null) {
            // firstInstallTime is in milliseconds since the epoch. Without a context the method
            // returns 0.
            context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
        } else {
            0L
        }
    }

    @JvmStatic @NativeHandle
    fun getDeviceId(): String {
        // Without a current context this returns an empty string and creates no ID.
        return NumberEight.currentContext()?.let { getDeviceId(it) } ?: ""
    }

    @JvmStatic @NativeHandle
    fun loadServerPublicKey(): ByteArray? {
        val context = NumberEight.currentContext() ?: return null
        val keyFile = File(context.filesDir, "numbereight/neserver.der")

        return if (keyFile.exists()) {
            try {
                val keyBytes = keyFile.readBytes()
                // An empty file counts as a missing one, so callers get either null or non-empty
                // bytes.
                if (keyBytes.isNotEmpty()) keyBytes else null
            } catch (e: Exception) {
                Log.w("AuthService", "Failed to load server's public key", e)
                null
            }
        } else {
            null
        }
    }

    @JvmStatic @NativeHandle
    fun loadSessionKey(): ByteArray? {
        val context = NumberEight.currentContext() ?: return null
        val sessionKeyFile = File(context.filesDir, "numbereight/session.key")

        return if (sessionKeyFile.exists()) {
            try {
                val sessionKeyBytes = sessionKeyFile.readBytes()
                if (sessionKeyBytes.isNotEmpty()) sessionKeyBytes else null
            } catch (e: Exception) {
                Log.w("AuthService", "Failed to load session key", e)
                null
            }
        } else {
            null
        }
    }

    @JvmStatic @NativeHandle
    fun saveServerPublicKey(key: ByteArray): Boolean {
        val context = NumberEight.currentContext() ?: return false
        val keyFile = File(context.filesDir, "numbereight/neserver.der")

        return try {
            // The path always has a numbereight parent, so parentFile is non-null. mkdirs creates
            // that directory on the first save, and writeBytes replaces any earlier key.
            val keyDir = keyFile.parentFile!!
            keyDir.mkdirs()
            keyFile.writeBytes(key)
            true
        } catch (e: Exception) {
            Log.w("AuthService", "Failed to save server's public key", e)
            false
        }
    }

    @JvmStatic @NativeHandle
    fun saveSessionKey(key: ByteArray): Boolean {
        val context = NumberEight.currentContext() ?: return false
        val sessionKeyFile = File(context.filesDir, "numbereight/session.key")

        return try {
            val sessionKeyDir = sessionKeyFile.parentFile!!
            sessionKeyDir.mkdirs()
            sessionKeyFile.writeBytes(key)
            true
        } catch (e: Exception) {
            Log.w("AuthService", "Failed to save session key", e)
            false
        }
    }

    private external fun checkApiKeyNative(apiKey: String, callback: AuthCallback)

    @Suppress("unused")
    private external fun register()

    /**
     * Checks the given API key and reports the result to [callback].
     *
     * @param apiKey The API key to check.
     * @param callback [AuthException] if the API key is invalid or authentication failed for any reason
     */
    fun checkApiKey(apiKey: String, callback: (Boolean, AuthException?) -> Unit) {
        // Native code receives an AuthCallback object, so the lambda is wrapped in one here.
        checkApiKeyNative(apiKey, AuthCallbackAdapter(callback))
    }

    /** @suppress */
    fun registerAuth()
    {
        register()
    }

    external fun getApiKey(): String
    external fun setApiKey(apiKey: String)

    /**
     * Returns the cached device_id from the PRIVATE cache, or creates one from an uppercase random
     * UUID. With device-info consent the ID becomes manufacturer.model.last-seven-UUID-characters
     * with spaces removed. For example, "Maker", "Model A" and a UUID ending 0123456789AB give
     * "Maker.ModelA.56789AB". The new ID is stored, so consent is only checked when the ID is
     * created.
     */
    @JvmStatic @NativeHandle
    fun getDeviceId(context: Context): String {
        var deviceId = CacheService.getValue(context, "device_id")

        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().uppercase(Locale.getDefault())

            if (ConsentService.consent.hasConsent(ConsentOptionsProperty.ALLOW_USE_OF_DEVICE_INFO)) {
                // Prefix which manufacturer/model device is
                deviceId = "${Build.MANUFACTURER}.${Build.MODEL}.${deviceId.takeLast(7)}"
                deviceId = deviceId.replace(" ", "")
            }

            CacheService.setValue(context, "device_id", deviceId)
        }

        return deviceId
    }
}
