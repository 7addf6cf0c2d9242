package ai.numbereight.insights.sessionstore

import ai.numbereight.insights.Insights
import ai.numbereight.insights.ext
import ai.numbereight.insights.logging.InsightsLogger
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.engine.Engine
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.util.Collections
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.math.ceil
import kotlin.math.pow

internal class InsightsUploader(
        private val context: Context,
        private val dbHelper: SessionDatabaseHelper,
        private val client: OkHttpClient
) {
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + Job())

    /**
     * @return The amount of time to wait before next retry, as number of nanoseconds.
     */
    private fun getUploadBackoff(): Long {
        // This holds a failure count used as an exponent, not a time. With 0 there is no wait,
        // with 1 the wait is 1 s, and with 5 it is 2^4 = 16 s.
        val exponent = getPrefs().getLong("uploader/current_uploader_backoff_time", 0)

        if (exponent == 0L) {
            return 0
        }

        // seconds to nanoseconds
        return (2.0.pow(exponent.toDouble() - 1) * 1_000_000_000).toLong()
    }

    private fun getPrefs(): SharedPreferences {
        return context.getSharedPreferences("ai.numbereight.insights", Context.MODE_PRIVATE)
    }

    private fun setNextUploadTime(nextTime: Long) {
        return getPrefs().edit()
                .putLong("uploader/current_next_upload_time", nextTime).apply()
    }

    companion object {
        // Where insights go; the path logs/insights is appended to it.
        var uploadUrl = "https://server.eu.numbereight.ai:443"
    }

    private fun buildRequest(payload: JSONObject, token: NumberEight.APIToken): Request {
        val url = HttpUrl.get(uploadUrl).newBuilder()
                .addPathSegment("logs")
                .addPathSegment("insights")
                .build()

        val media = MediaType.get("application/json")
        val requestBody = RequestBody.create(media, payload.toString())

        return Request.Builder()
                .url(url)
                .header("Consent-Options", NumberEight.consentOptions.serialize())
                .header("SDK-Version", "2.3.4")
                .header("Authorization", "NE-App-Api-Key-v1 ${token.key}")
                .post(requestBody)
                .build()
    }

    /**
     * Start a new Insights server-side session for the app
     */
    suspend fun startSession(token: NumberEight.APIToken, deviceData: InsightsLogger.DeviceData) {
        // Locale.ROOT keeps the uppercasing the same in every device locale.
        val uuid = UUID.randomUUID().toString().uppercase(Locale.ROOT)

        val payload = JSONObject()
        payload.put("app_id", deviceData.packageName)
        payload.put("session_id", uuid)
        payload.put("version", "2.3.4")
        payload.put("core_version", Engine.VERSION)
        payload.put("os", "Android v${Build.VERSION.SDK_INT}")

        deviceData.deviceId?.let {
            payload.put("device_id", it)
        }

        val sessionPayload = JSONObject()
        sessionPayload.put("session", payload)
        // The empty data array registers the session without sending any records.
        sessionPayload.put("data", JSONArray())
        val request = buildRequest(sessionPayload, token)

        val response = client.newCall(request).awaitResponse()
        if (!response.isSuccessful) {
            val responseBody = response.body()?.use { it.string() }
            // A missing body is passed on as the text "null".
            throw AppRegistrationException(responseBody.toString())
        }
        response.close()
    }

    /**
     * Uploads one batch of session data and applies the audiences returned by the server.
     */
    private suspend fun sendBatch(token: NumberEight.APIToken, session: JSONObject, data: JSONArray, state: JSONObject?) {
        // Compose batch payload
        val payload = JSONObject()
        payload.put("session", session)
        payload.put("data", data)
        // The request always carries a state object, and it is empty when no row had one.
        payload.put("state", state ?: JSONObject())

        val request = buildRequest(payload, token)

        val response = client.newCall(request).awaitResponse()
        if (!response.isSuccessful) {
            val responseBody = response.body()?.use { it.string() }
            val message =
                    "${response.code()} ${response.message()} - $responseBody"
            throw Exception(message)
        }

        response.body()?.use {
            val content = it.string()
            try {
                // If the body is not a JSON object, the cast throws and the error is only logged.
                // The batch still counts as sent.
                val resp = JSONTokener(content).nextValue() as JSONObject
                val audiences = resp.optJSONArray("audiences")

                if (audiences != null) {
                    Insights.ext.audienceMemberships = audiences
                }
            } catch (e: Exception) {
                Log.e("InsightsUploader", "Unable to parse insights response:", e)
            }
        }
    }

    /**
     * Uploads the stored data of one session in batches, backing off after failed uploads.
     */
    private suspend fun uploadSession(token: NumberEight.APIToken, database: SQLiteDatabase, session: String, singleBatch: Boolean) {
        Log.v("InsightsUploader", "Preparing data for session $session")
        // A missing metadata row throws NoSuchElementException. uploadPendingSessions treats that
        // as a malformed session and deletes it.
        val metadata = database.query("sessionmeta", arrayOf("metadata"), "session = ?", arrayOf(session), null, null, null).use {
            if (!it.moveToFirst()) {
                throw NoSuchElementException("There is no metadata for session $session")
            }

            JSONObject(it.getString(it.getColumnIndexOrThrow("metadata")))
        }

        var batchSize = 100

        while (true) {
            val batchIds = mutableListOf<Int>()
            val dataBatch = JSONArray()
            var state: JSONObject? = null

            // Rows come oldest first, at most batchSize per query. Sent rows are deleted, so the
            // next pass reads the following rows. After a failed send, the same rows are read
            // again.
            database.query("sessiondata", arrayOf("id", "data", "state"), "session = ?", arrayOf(session), null, null, "timestamp ASC", batchSize.toString()).use {
                while (it.moveToNext()) {
                    val id = it.getInt(it.getColumnIndexOrThrow("id"))
                    val json = it.getString(it.getColumnIndexOrThrow("data"))

                    batchIds.add(id)
                    dataBatch.put(JSONObject(json))

                    // Only the oldest row's state goes with the batch.
                    if (state == null) {
                        val untypedState = it.getString(it.getColumnIndexOrThrow("state"))
                        state = JSONObject(untypedState)
                    }
                }
            }

            // This is also how the loop normally ends, once every row of the session has been sent
            // and deleted.
            if (batchIds.isEmpty()) {
                // Guard against an empty batch.
                Log.w("InsightsUploader", "Got an empty batch for upload. Not uploading session $session.")
                break
            }
            Log.v("InsightsUploader", "Sending batch of size $batchSize for session $session. Sending ${batchIds.size} records.")

            try {
                sendBatch(token, metadata, dataBatch, state)
                try {
                    // A failed delete is only logged, so the send still counts as a success and
                    // the backoff is reset.
                    dbHelper.deleteSessionsByIds(batchIds)
                } catch (e: Exception) {
                    Log.e("InsightsUploader", "Unable to delete old data", e)
                }

                getPrefs().edit().putLong("uploader/current_uploader_backoff_time", 0).apply()
            } catch (e: Exception) {
                // The exponent lives in shared preferences, so failures in every session feed the
                // same counter.
                var exponent = getPrefs().getLong("uploader/current_uploader_backoff_time", 0L)
                exponent += 1 // increase the backoff exponent

                // we cap backoff at an hour
                // 3_600_000_000_000 nanoseconds = 1 hour
                val backoffSec = 2.0.pow(exponent.toDouble() - 1)
                val backoffNs = (1_000_000_000 * backoffSec).toLong()
                // The exponent only grows while its delay stays within an hour. With exponent 12 the
                // wait is 2^11 = 2048 s and is stored. With 13 it would be 4096 s, so it is
                // not stored, and 2048 s is the longest wait.
                if (backoffNs > 3_600_000_000_000L) {
                    // already at maximum backoff
                    Log.d("InsightsUploader", "Failed an upload, but already at maximum backoff (3600000000000). Doing nothing.")
                } else {
                    // not at maximum backoff yet
                    Log.d("InsightsUploader", "Failed an upload, increasing backoff.")
                    getPrefs().edit().putLong("uploader/current_uploader_backoff_time", exponent).apply()
                }

                val currentBackoff = getUploadBackoff()
                // The delay is rounded up for the log, so 1 s stays 1 and 2.048e12 ns becomes
                // 2048.
                val secs = ceil(currentBackoff.toDouble() / 1_000_000_000).toInt()
                Log.w("InsightsUploader", "Upload failed this time for session $session. Waiting $secs seconds before next attempt.", e)
                // This suspends instead of blocking. Unless singleBatch is set, the same rows are
                // retried afterwards. delay takes milliseconds.
                delay(currentBackoff / 1_000_000)
            }

            // With singleBatch set, at most one batch is tried per call, whether it succeeds or
            // fails.
            if (singleBatch) {
                break
            }
        }

        Log.d("InsightsUploader", "Data sent for $session")
    }

    suspend fun uploadPendingSessions(token: NumberEight.APIToken, singleBatch: Boolean): List<String> {
        // Session coroutines add to it concurrently.
        val uploadedSessions = Collections.synchronizedList(mutableListOf<String>())
        val jobs = mutableListOf<Job>()

        // Avoid spamming sessions and trigger a cooldown
        val now = System.nanoTime()
        var nextTime = getPrefs().getLong("uploader/current_next_upload_time", 0)
        val timeUntilNext = nextTime - now
        if (timeUntilNext <= 0) {
            // already ready to upload
            // we can reschedule the first attempt to NOW
            getPrefs().edit().putLong("uploader/current_next_upload_time", now).apply()
            nextTime = now
        } else if (timeUntilNext > 3_600_000_000_000) {
            // ensure that more than 1 hour between uploads is impossible
            // this check ensures that if the next upload time is schedule
            // in the far future then we can start uploading shortly.
            nextTime = now + 3_600_000_000_000
            getPrefs().edit().putLong("uploader/current_next_upload_time", nextTime).apply()
        }

        if (nextTime > now) {
            // The difference is in nanoseconds. Rounding up gives whole seconds, so 1.5e9 ns is
            // logged as 2 s.
            val nanosUntilNext = (nextTime - now).toDouble()
            val secs = ceil(nanosUntilNext / 1_000_000_000).toInt()
            Log.d("InsightsUploader", "Insights waiting $secs seconds before next upload.")
            return uploadedSessions
        }

        try {
            val db = dbHelper.readableDatabase

            // Get a list of sessions with data
            db.query(true, "sessiondata", arrayOf("session"), null, null, null, null, null, null).use {
                while (it.moveToNext()) {
                    val session = it.getString(it.getColumnIndexOrThrow("session"))

                    // Each session uploads in its own coroutine on the IO dispatcher, so sessions
                    // run concurrently. They are children of the calling job, so cancelling that
                    // job (cancelJobs) cancels their uploads too.
                    val job = scope.launch(coroutineContext.job) {
                        try {
                            uploadSession(token, db, session, singleBatch)
                            // If we didn't throw anything, the session was uploaded correctly
                            uploadedSessions.add(session)
                        } catch (e: NoSuchElementException) {
                            Log.e("InsightsUploader", "Session $session was malformed, deleting", e)
                            dbHelper.deleteSession(session)
                        } catch (e: Exception) {
                            Log.e("InsightsUploader", "Upload failed this time for session $session", e)
                        }
                    }

                    jobs.add(job)
                }
            }
        } catch (e: Exception) {
            Log.w("InsightsUploader", "Upload failed", e)
        } finally {
            // This runs once the session coroutines are launched, before they finish, so it uses
            // the backoff exponent stored at that moment.
            setNextUploadTime(now + getUploadBackoff())
        }

        // The sessions are joined before returning, so the list holds every session that finished
        // without throwing.
        jobs.forEach { it.join() }

        return uploadedSessions
    }
}
