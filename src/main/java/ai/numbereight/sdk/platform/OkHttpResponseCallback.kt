/*
 * Adapts OkHttp's asynchronous callback into the SDK's HTTPResponse form and passes it to the
 * stored RequestCallback. Transport failures become a status-500 response that carries the
 * exception message. Completed exchanges carry the real status code, the body text and flattened
 * headers.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.common.Log

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class OkHttpResponseCallback(
    private val request: HTTPRequest,
    private val callback: AndroidHTTPService.RequestCallback
): Callback {
    override fun onFailure(call: Call, ex: IOException) {
        try {
            val response = HTTPResponse()
            // A transport failure has no server status, so 500 marks it. The data is the exception
            // message, or empty when there is none.
            response.setStatusCode(500)
            response.setData(ex.message ?: "")
            response.setRequest(request)

            callback.call(response)
        } catch (e: Exception) {
            Log.e(
                "OkHTTPServiceBridge",
                "Unable to send HTTP response to caller",
                e
            )
        }
    }

    override fun onResponse(call: Call, okHTTPResponse: Response) {
        val text = try {
            // The body is closed after reading. If reading fails, the caller gets a network failure.
            okHTTPResponse.body()?.use { it.string() } ?: ""
        } catch (e: Exception) {
            // Non-IO exceptions are wrapped so that onFailure can report them. The return skips
            // building a second response.
            onFailure(call, e as? IOException ?: IOException(e))

            return
        }

        try {
            val response = HTTPResponse()
            response.setStatusCode(okHTTPResponse.code())
            response.setData(text)
            response.setRequest(request)

            // Repeated header names are joined into one value, so two values a and b for one name
            // become "a, b".
            response.setHeaders(okHTTPResponse.headers().toMultimap().map { (key, values) ->
                key to values.joinToString(", ")
            }.toMap<String, String>())

            callback.call(response)
        } catch (e: Exception) {
            Log.e(
                "OkHTTPServiceBridge",
                "Unable to send HTTP response to caller",
                e
            )
        }
    }
}
