/*
 * Suspends on an OkHttp call until its callback fires. The coroutine resumes with the response or
 * the IOException, and cancelling the coroutine cancels the call.
 */
package ai.numbereight.insights.sessionstore

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal suspend fun Call.awaitResponse(): Response {
    return suspendCancellableCoroutine { cancellableContinuation ->
        enqueue(object : Callback {
            override fun onFailure(call: Call, ex: IOException) {
                if (cancellableContinuation.isCancelled) return
                cancellableContinuation.resumeWithException(ex)
            }

            override fun onResponse(call: Call, response: Response) {
                // Any HTTP status resumes normally, so callers must check the response themselves.
                cancellableContinuation.resume(response)
            }
        })
        cancellableContinuation.invokeOnCancellation {
            this.cancel()
        }
    }
}
