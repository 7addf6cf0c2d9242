/*
 * Records a session of engine events and app lifecycle markers into a local SQLite store. start()
 * writes the session's metadata and a "start" row, then runs a start check on a background
 * coroutine; its result is posted to the main thread, where a success adds engine subscriptions
 * and a heartbeat timer. Each event and lifecycle marker becomes a row in "sessiondata" with a
 * JSON payload plus a snapshot of all subscribed topics. The last session id and heartbeat time
 * are kept in shared preferences, so a session that never got its "end" row is closed by the next
 * start using the last heartbeat. A single lock guards starting, subscriptions and sessionId
 * across start(), stop() and the posted callbacks.
 */
package ai.numbereight.insights.logging

import ai.numbereight.insights.RecordingConfig
import ai.numbereight.insights.sessionstore.FetchListLambda
import ai.numbereight.insights.sessionstore.InsightsUploader
import ai.numbereight.insights.sessionstore.RecordingStartLambda
import ai.numbereight.insights.sessionstore.SessionDatabaseHelper
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.types.event.Event

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import java.util.Timer

import kotlin.concurrent.fixedRateTimer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

/**
 * Registered as a process lifecycle observer on the main thread by start() and removed by stop(),
 * so foreground and background markers are only written while a session id is set.
 */
class InsightsLogger(apiToken: NumberEight.APIToken, ne: Engine) : LifecycleObserver {
    internal val apiToken: NumberEight.APIToken
    private val engine: Engine

    /**
     * Together with a non-empty subscriptions list this makes isRunning() true; it covers the gap
     * between start() and the posted onStarted callback.
     */
    private var starting = false
    private val lock = Object()

    /**
     * Copied from the config only on a successful start; when true each event and state snapshot
     * keeps just the first listed value.
     */
    private var mostProbableOnly = false
    private val subscriptions: ArrayList<Engine.Subscription> = ArrayList()
    private var heartbeatTimer: Timer? = null

    internal val database: SessionDatabaseHelper

    /**
     * Null when no session is live; logEvent and the lifecycle handlers return without writing
     * while it is null.
     */
    internal var sessionId: String? = null

    /**
     * Assigned only when the start check succeeds and this start was not cancelled by stop().
     */
    internal var uploader: InsightsUploader? = null

    val jobs: MutableList<Job> = ArrayList()
    val scope: CoroutineScope = CoroutineScope(Dispatchers.IO + Job())

    init {
        this.apiToken = apiToken
        this.engine = ne

        this.database = SessionDatabaseHelper(apiToken.context)
    }

    /**
     * A null deviceId is left out of the session metadata rather than written as null.
     */
    data class DeviceData(val packageName: String, val deviceId: String?)

    // Holds the callback that LoggerFlushTask runs each time its timer fires.
    class StartCallback(@JvmField val callback: () -> Unit)

    /**
     * Returns one subscription per configured topic, in topic order, using the filter keyed by
     * that topic or null when none is set.
     */
    fun createSubscriptions(config: RecordingConfig): List<Engine.Subscription> {
        return config.topics.map {
            var filter: String? = config.filters[it]

            // Worked examples: "unique:3,x" becomes "unique:1,x", a bare "uniq" becomes "uniq:1",
            // and "hyst:2s" becomes "hyst:2s,1"; a group that did not match is replaced with
            // nothing.
            if (config.mostProbableOnly) {
                // Restrict unique and hysteresis filters to the single most probable value
                val modified: String? = if (filter == null) null else filter.replace(
                    Regex("(uniq(?:ue)?)(?::(?:\\d+(,\\w+)?)?)?"),
                    "\$1:1\$2"
                ).replace(
                    Regex("(hyst(?:eresis)?):(\\d+(?:ms|us|μs|ns|h|m|s))(?:,\\d+(,\\w+)?)?"),
                    "\$1:\$2,1\$3"
                )

                if (filter != modified) {
                    Log.d(
                        "InsightsLogger",
                        "Filter for $it modified (mostProbableOnly = true): $filter => $modified"
                    )
                    filter = modified
                }
            }

            // The callback asserts the event is non-null, so a null event throws inside the
            // callback instead of being logged.
            this.engine.subscribe(it, filter) { topic, event -> this.logEvent(topic, event!!) }
        }
    }

    private fun logEvent(topic: String, event: Event) {
        // The heartbeat is stored before the session check, so it is updated even when no session
        // has been started.
        this.recordHeartbeat()

        // Row timestamp taken from a freshly built Event; the event's own timestamp goes
        // separately into the payload.
        val timestamp = Event("", 0.0).timestamp()

        val sessionId = this.sessionId ?: run {
            Log.e("InsightsLogger", "No recording session has been started")
            return
        }

        // If the insert throws, the error is logged and the transaction ends without being marked
        // successful, so the row is dropped and not retried.
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            // data is { type: 'glimpse', payload: { timestamp, topic,
            //   datatype, values: [{ value, confidence }, ...] } }
            val data = JSONObject().apply {
                put("type", "glimpse")
                put("payload", JSONObject().apply {
                    put("timestamp", event.timestamp())
                    put("topic", topic)
                    put("datatype", event.type)

                    put("values", JSONArray().also {
                        for (value in event.values()) {
                            // A value under 0.1 confidence is skipped unless the array is still
                            // empty, so the first value is always kept; confidences 0.05, 0.7,
                            // 0.02, 0.3 keep 0.05, 0.7 and 0.3.
                            if (value.confidence < 0.1 && it.length() > 0) continue

                            it.put(
                                JSONObject().apply {
                                    put("value", value.value.serialize())
                                    put("confidence", value.confidence)
                                })

                            if (this@InsightsLogger.mostProbableOnly) break
                        }
                    })
                })
            }

            db.insertOrThrow("sessiondata", null, ContentValues().apply {
                put("session", sessionId)
                put("data", data.toString())
                // The state snapshot is taken inside the write, so it reflects the subscribed
                // topics at the moment each row is stored.
                put("state", this@InsightsLogger.currentState().toString())
                put("timestamp", timestamp)
            })
            db.setTransactionSuccessful()
        } catch (err: Exception) {
            Log.e("InsightsLogger", "Failed to write to database", err)
        } finally {
            db.endTransaction()
        }
    }

    fun cancelJobs() {
        this.jobs.map { it.cancel() }
        this.jobs.clear()
    }

    suspend fun upload(singleBatch: Boolean) {
        // Delegates the whole fetch-and-send pass to FetchListLambda with this logger, passing
        // singleBatch through unchanged.
        FetchListLambda(this, singleBatch).run()
    }

    fun refreshSession() {
        // Clears the id only when neither starting nor subscribed, so a live session keeps its id.
        synchronized(this.lock) {
            // Once stopped or paused there is no live session, so markers are not written into the
            // ended one.
            if (!this.isRunning()) this.sessionId = null
        }
    }

    fun getPreferences(): SharedPreferences {
        // This preferences file holds the "lastSession" and "lastHeartbeat" keys used to close
        // sessions that were never ended.
        return this.apiToken.context.getSharedPreferences(
            "ai.numbereight.insights",
            Context.MODE_PRIVATE
        )
    }

    fun isRunning(): Boolean {
        // Also called from start() and stop() while they already hold the lock; JVM monitors are
        // reentrant, so this does not deadlock.
        synchronized(this.lock) {
            return (this.starting || this.subscriptions.isNotEmpty())
        }
    }

    fun currentState(): JSONObject {
        val state: JSONObject = JSONObject()

        // Values are read from NumberEight.engine for each subscribed topic; a topic with no
        // current value is left out of the snapshot.
        for ((topic, eventData) in this.subscriptions.map {
            Pair(
                it.topic,
                NumberEight.engine.get(it.topic)
            )
        }) {
            if (eventData == null) continue

            state.put(topic, JSONArray().also {
                // The count plays the role that the array length plays in logEvent: the first
                // value is always kept and later ones need 0.1 confidence.
                var count = 0

                for ((value, confidence) in eventData.values()) {
                    if (confidence < 0.1 && count > 0) continue

                    it.put(
                        JSONObject().apply {
                            put("value", value.serialize())
                            put("confidence", confidence)
                        }
                    )

                    count += 1
                    if (this.mostProbableOnly) break
                }
            })
        }

        return state
    }

    fun stop() {
        synchronized(this.lock) {
            if (!this.isRunning()) {
                return
            }

            // Cancelling the timer first keeps it from writing "lastHeartbeat" again after both
            // keys are cleared below.
            this.heartbeatTimer?.cancel()

            // The lifecycle can only be changed on the main thread, so removal is posted there
            // like the registration in start().
            Handler(Looper.getMainLooper()).post {
                ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
            }

            for (sub in this.subscriptions) {
                sub.cancel()
            }

            // Because subscriptions are cleared before the "end" row is written, that row's state
            // snapshot is an empty object.
            this.subscriptions.clear()
            // A start still preparing its uploader finds this cleared and leaves the ended session
            // as it is.
            this.starting = false

            val session = sessionId
            if (session != null) {
                // With both keys cleared, the next startSession finds no unfinished session and
                // writes no second "end" row.
                this.getPreferences().edit().putString("lastSession", null)
                    .putString("lastHeartbeat", null).apply()
                val timestamp = Event("", 0.0).timestamp()
                this.logLifecycleEvent(session, "end", timestamp)
            }

            // Closed only after the "end" row is written, so every write made by stop() reaches
            // the database first.
            this.database.writableDatabase.close()
            Log.i("InsightsLogger", "Logging stopped.")
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        // Process ON_STOP marks the whole app going to the background; with no session id nothing
        // is written.
        val session: String = sessionId ?: return
        this.logLifecycleEvent(
            session,
            "app_in_background",
            Event("", 0.0).timestamp()
        )
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        val session: String = sessionId ?: return
        this.logLifecycleEvent(
            session,
            "app_in_foreground",
            Event("", 0.0).timestamp()
        )
    }

    /**
     * Closing an old session needs both keys; its "end" row uses the last heartbeat as its
     * timestamp, so that session ends at its last recorded activity.
     */
    fun startSession(deviceData: DeviceData): String {
        // Close the previous session if it was never ended properly
        val lastSession = this.getPreferences().getString("lastSession", null)
        val lastHeartbeat = this.getPreferences().getString("lastHeartbeat", null)
        if (lastSession != null && lastHeartbeat != null) this.logLifecycleEvent(
            lastSession,
            "end",
            lastHeartbeat
        )

        // A random uppercase UUID string serves as the session key in both tables and in
        // preferences.
        val sessionId = java.util.UUID.randomUUID().toString().uppercase()
        val timestamp = Event("", 0.0).timestamp()

        val db = database.writableDatabase
        db.beginTransaction()
        try {
            val meta = JSONObject()
            meta.put("app_id", deviceData.packageName)
            meta.put("session_id", sessionId)
            meta.put("version", "2.3.4")
            meta.put("core_version", Engine.VERSION)
            meta.put(
                "os",
                "Android v${android.os.Build.VERSION.SDK_INT}"
            )
            if (deviceData.deviceId != null) meta.put("device_id", deviceData.deviceId)
            // A failed metadata insert is only logged; the session id is still returned and the
            // "start" row is still written.
            db.insertOrThrow("sessionmeta", null, ContentValues().apply {
                put("session", sessionId)
                put("metadata", meta.toString())
            })
            db.setTransactionSuccessful()
        } catch (err: Exception) {
            Log.e("InsightsLogger", "Failed to write to database", err)
        } finally {
            db.endTransaction()
        }

        this.logLifecycleEvent(sessionId, "start", timestamp)
        this.getPreferences().edit().putString("lastSession", sessionId).apply()

        return sessionId
    }

    fun recordHeartbeat() {
        this.getPreferences().edit()
            .putString("lastHeartbeat", Event("", 0.0).timestamp()).apply()
    }

    fun start(config: RecordingConfig, callback: ((Boolean, Exception?) -> Unit)?) {
        synchronized(this.lock) {
            // A second call while running or starting returns at once and never invokes its
            // callback.
            if (this.isRunning()) return
            // Stays true until onStarted finishes or stop() ends the session, blocking concurrent
            // starts while the uploader prepares.
            this.starting = true

            val uploader = InsightsUploader(
                this.apiToken.context,
                database,
                OkHttpClient()
            )

            val deviceData =
                DeviceData(
                    this.apiToken.context.packageName,
                    config.deviceId
                )

            // The session and its "start" row are created before the start check runs, so a failed
            // check must delete them in onStarted.
            val sessionId = this.startSession(deviceData)
            this.sessionId = sessionId

            Handler(Looper.getMainLooper()).post {
                ProcessLifecycleOwner.get().lifecycle.addObserver(this)
            }

            // Always run on the main thread through a posted Handler message, and it takes the
            // lock itself because start() has released it by then.
            val onStarted: (Boolean, Exception?) -> Unit = { success, error ->
                synchronized(this.lock) {
                    // If stop() ran meanwhile, starting is false, so no subscriptions or timer are
                    // added, yet the callback still reports success.
                    if (success && this.starting) {
                        this.uploader = uploader
                        this.mostProbableOnly = config.mostProbableOnly
                        this.subscriptions.addAll(this.createSubscriptions(config))

                        // Daemon timer that fires immediately and then every 15000 ms, refreshing
                        // "lastHeartbeat" while logging runs.
                        this.heartbeatTimer = fixedRateTimer("InsightsHeartbeat", true, 0L, 15000L) {
                            this@InsightsLogger.recordHeartbeat()
                        }

                        Log.i("InsightsLogger", "Logging started.")
                    } else if (!success) {
                        try {
                            this.database.deleteSession(sessionId)
                            // The preference keys are cleared only if they still name this
                            // session, so keys that refer to another session are kept.
                            if (sessionId == this.getPreferences().getString(
                                    "lastSession",
                                    null
                                )
                            ) this.getPreferences().edit().putString("lastSession", null)
                                .putString("lastHeartbeat", null).apply()
                        } catch (err: Exception) {
                            Log.e(
                                "InsightsLogger",
                                "An unexpected error occurred while removing temporary data.",
                                err
                            )
                        }
                        this.sessionId = null
                    }

                    if (callback != null) {
                        callback(success, error)
                    }

                    // Cleared after the callback, so isRunning() stays true until the callback has
                    // returned.
                    this.starting = false
                }
            }

            // The lambda's completion handler rethrows any error, which turns a failed start into
            // an exception caught below.
            GlobalScope.launch {
                try {
                    // The start lambda logs why a start failed (e.g. an unregistered app) and
                    // hands the failure on, rethrown here to the catch below.
                    RecordingStartLambda(this@InsightsLogger, uploader, deviceData) { _, e ->
                        if (e != null) {
                            throw e
                        }
                    }.run()
                } catch (err: Exception) {
                    Handler(Looper.getMainLooper()).post {
                        onStarted(false, err)
                    }
                    // Returning here keeps the success post below from also running after a
                    // failure.
                    return@launch
                }
                Handler(Looper.getMainLooper()).post {
                    onStarted(true, null)
                }
            }
        }
    }

    /**
     * Lifecycle markers share the "sessiondata" table with glimpse rows and are told apart by the
     * "type" field; the given timestamp is used for both the payload and the row.
     */
    fun logLifecycleEvent(sessionId: String, id: String, timestamp: String) {
        Log.v("InsightsLogger", "New $id lifecycle event for session $sessionId at $timestamp")

        val db = database.writableDatabase
        db.beginTransaction()
        try {
            val data = JSONObject().apply {
                put("type", "lifecycle")
                put("payload", JSONObject().apply {
                    put("timestamp", timestamp)
                    put("id", id)
                })
            }

            db.insertOrThrow("sessiondata", null, ContentValues().apply {
                put("session", sessionId)
                put("data", data.toString())
                put("state", this@InsightsLogger.currentState().toString())
                put("timestamp", timestamp)
            })
            db.setTransactionSuccessful()
        } catch (err: Exception) {
            Log.e("InsightsLogger", "Failed to write to database", err)
        } finally {
            db.endTransaction()
        }
    }

    companion object
}
