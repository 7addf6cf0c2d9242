/*
 * Sends the SDK's HTTPRequest objects through one OkHttpClient and reports their results
 * asynchronously through OkHttpResponseCallback. httpRequest adds a default User-Agent, turns the
 * headers and data into an OkHttp Request, then enqueues it. Any exception while building or
 * enqueuing is answered at once with a status-500 response. registerService creates an instance
 * and registers it.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.common.Log

import android.os.Build

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class OkHttpService: AndroidHTTPService() {
    /**
     * Each request sent by this instance goes through this same client.
     */
    private val client = OkHttpClient()

    companion object OkHttpServiceCompanion {
        fun registerService() {
            val service = OkHttpService()
            service.register()
            retain(service)
        }

        @Suppress("UNUSED_PARAMETER")
        private fun retain(service: OkHttpService) {}

        // For these methods, a Request is built with a body even when the data is blank.
        private val bodyMethods = listOf(
            HTTPRequest.Method2.PATCH,
            HTTPRequest.Method2.POST,
            HTTPRequest.Method2.PUT)
    }

    override fun httpRequest(request: HTTPRequest, callback: AndroidHTTPService.RequestCallback) {
        try {
            val url = HttpUrl.get(request.getUrl())
            val data = request.data

            // A User-Agent set by the caller is kept. The updated map is written back to the
            // request, so the request attached to the response shows the headers actually sent.
            val headersMap = request.headers.toMutableMap()
            if (!headersMap.containsKey("User-Agent"))
                headersMap["User-Agent"] = "NESDKAndroid/2.6.6 Android/${Build.VERSION.RELEASE} okhttp"
            request.headers = headersMap

            val headersBuilder = Headers.Builder()
            for (kv in headersMap) {
                // The builder's set replaces any earlier value under the same name.
                headersBuilder[kv.key] = kv.value
            }

            // Methods that require a body get one even when the data is blank
            val body: RequestBody? = if (data.isNotBlank()) {
                // With a null media type, the string is encoded as UTF-8 and the body declares no
                // content type.
                RequestBody.create(null, data)
            } else if (request.method in bodyMethods) {
                RequestBody.create(null, data)
            } else {
                // Other methods send no body when the data is blank.
                null
            }

            val req: Request = Request.Builder()
                .url(url)
                .method(request.getMethodStr(), body)
                .headers(headersBuilder.build())
                .build()

            client.newCall(req).enqueue(OkHttpResponseCallback(request, callback))
        } catch (e: Exception) {
            // These failures happen before any network call, for example a malformed URL rejected
            // by HttpUrl.get. The caller hears about them synchronously.
            val response = HTTPResponse()
            response.setStatusCode(500)
            response.setData(e.message ?: "")
            response.setRequest(request)

            callback.call(response)
            Log.e(
                "OkHTTPServiceBridge",
                "Unable to perform HTTP request",
                e
            )
        }
    }
}
