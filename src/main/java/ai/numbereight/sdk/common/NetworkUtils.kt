package ai.numbereight.sdk.common

import android.text.format.Formatter
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Helpers for the addresses reported by the signal sensors.
 */
object NetworkUtils {

    /**
     * The service that answers a GET with the caller's public IP address as plain text. Empty
     * means none is set, and every lookup reports a failure.
     */
    @JvmStatic
    var remoteAddressUrl: String = ""

    private val client by lazy { OkHttpClient() }

    /**
     * WifiInfo.ipAddress holds the address with its first byte lowest, so 0x0100A8C0 becomes
     * "192.168.0.1".
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun formatIpAddress(ip: Int): String = Formatter.formatIpAddress(ip)

    /**
     * Looks up this device's public address. The callback runs once with the address or the
     * failure: at once when the URL is unusable, otherwise on an OkHttp thread.
     */
    @JvmStatic
    fun fetchRemoteAddress(callback: (Result<String>) -> Unit) {
        val url = remoteAddressUrl
        val request = try {
            Request.Builder().url(url).build()
        } catch (e: IllegalArgumentException) {
            // An empty or malformed URL
            return callback(Result.failure(e))
        }

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                callback(Result.failure(ex))
            }

            override fun onResponse(call: Call, response: Response) {
                val result = runCatching {
                    response.use {
                        val address = it.body()?.string()?.trim().orEmpty()
                        if (!it.isSuccessful || address.isEmpty()) {
                            throw IOException("Remote address lookup failed with HTTP ${it.code()}")
                        }
                        address
                    }
                }
                callback(result)
            }
        })
    }
}
