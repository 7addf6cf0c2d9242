/*
 * Records named marker events as JSON rows in the local sessiondata table through an
 * InsightsLogger, and schedules their upload. startRecording first stores the token and config and
 * checks consent. It then creates the logger once on the token's daemon handler and starts it.
 * Only after a successful start does a Timer run performUpload repeatedly; for wifi-only uploads,
 * a reachability subscription also cancels in-flight jobs on metered networks. Consent changes
 * resume or pause recording, and performDataRemoval stops recording, wipes the tables and
 * preferences, and restarts if it was recording. syncLock serializes start, stop, pause, the
 * running check and upload launches, which come from the daemon handler, the timer thread and
 * engine callbacks.
 */
package ai.numbereight.insights

import ai.numbereight.insights.logging.InsightsLogger
import ai.numbereight.insights.sessionstore.SessionDatabaseHelper
import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.IConsentable
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.engine.Engine
import ai.numbereight.sdk.types.ConsentOptionsProperty
import ai.numbereight.sdk.types.NEReachability
import ai.numbereight.sdk.types.event.Event
import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * The `Insights` object records events to a local database and schedules their upload.
 */
@Suppress("unused")
object Insights: NumberEight.OnConsentChangeListener, NumberEight.DataProvider, IConsentable {

    /**
     * Name of the preferences file that performDataRemoval clears completely.
     */
    const val PREFS_NAME: String = "ai.numbereight.insights"

    /**
     * The logger is created lazily inside startRecording's posted task and is reused across pauses
     * and restarts. While it is null, addMarker returns false and stopRecording and pauseRecording
     * do nothing past their first step.
     */
    @SuppressLint("StaticFieldLeak")
    private var logger: InsightsLogger? = null
    /**
     * Set only when uploads are wifi-only; stopRecording and pauseRecording cancel it.
     */
    private var subscription: Engine.Subscription? = null
    /**
     * A new Timer replaces this on every successful start; stop and pause cancel the current one.
     */
    private var uploadTimer: Timer? = null
    /**
     * Kept so consentChanged and performDataRemoval can call startRecording again without the
     * caller.
     */
    private var apiToken: NumberEight.APIToken? = null
    /**
     * stopRecording and a failed start set this to null, which stops consentChanged from
     * restarting; pauseRecording leaves it so consent can resume recording.
     */
    private var recordingConfig: RecordingConfig? = null

    private val syncLock = Any()

    // ============================================================
    // Public interface

    /**
     * Adds a 'Marker' event to the database.
     *
     * @param name name associated with the event.
     * @param parameters optional `Bundle` of parameters to associate wtih the event
     * @return `true` if recording is active and an event was added, `false` otherwise.
     */
    @JvmStatic
    @JvmOverloads
    fun addMarker(name: String, parameters: Bundle = Bundle()): Boolean {
        // The timestamp is taken from a throwaway Event before any database work, so the marker
        // carries the call time, not the write time.
        val requestTimestamp = Event("", 0.0).timestamp()

        val logger = this.logger
        val added = if (logger != null) {
            // The session is refreshed before sessionId is read, so a null here means no session
            // could be obtained.
            logger.refreshSession()
            val session = logger.sessionId
            if (session != null) {
                Log.v("InsightsLogger", "New marker event for session ${logger.sessionId}")
                val database: SQLiteDatabase = logger.database.writableDatabase
                // If any step before setTransactionSuccessful throws, the endTransaction in
                // finally rolls back the write, so a failed marker leaves no partial row.
                database.beginTransaction()
                try {
                    val data = JSONObject()
                    data.put("type", "marker")
                    val payload = JSONObject()
                    payload.put("timestamp", requestTimestamp)
                    payload.put("id", name)
                    val params = JSONObject()
                    // Each bundle value is wrapped on its own; a key that fails is logged and
                    // skipped, and the marker is still written without it.
                    for (key in parameters.keySet()) {
                        try {
                            params.put(key, JSONObject.wrap(parameters.get(key)))
                        } catch (ex: JSONException) {
                            Log.e("InsightsLogger", "Unable to save extra parameter $key.", ex)
                        }
                    }
                    payload.put("params", params)
                    data.put("payload", payload)

                    val values = ContentValues()
                    values.put("session", session)
                    values.put("data", data.toString())
                    // The logger's current state is stored beside the event, so each row records
                    // the context at the time of writing.
                    values.put("state", logger.currentState().toString())
                    values.put("timestamp", requestTimestamp)
                    // insertOrThrow turns an insert failure into an exception, which the catch
                    // below turns into a false result.
                    database.insertOrThrow("sessiondata", null, values)
                    database.setTransactionSuccessful()
                    true
                } catch (ex: Exception) {
                    Log.e("InsightsLogger", "Failed to write to database", ex)
                    false
                } finally {
                    database.endTransaction()
                }
            } else {
                Log.e("InsightsLogger", "No recording session has been started")
                false
            }
        } else {
            false
        }

        // An upload is attempted only after a successful insert, and always as wifi-only, whatever
        // the config says.
        if (added) {
            performUpload(wifiOnly = true)
        }

        return added
    }

    /**
     * Start recording data to the internal database.
     *
     * @param apiToken the `APIToken` for license verification
     * @param config an optional [RecordingConfig] to override the recording parameters
     * @param onStart the startup listener callback
     */
    @JvmStatic
    @JvmOverloads
    fun startRecording(
        apiToken: NumberEight.APIToken,
        config: RecordingConfig = RecordingConfig(),
        onStart: NumberEight.OnStartListener? = null
    ) {
        // When recording is already running, this returns at once, and onStart is never called.
        if (this.isRecording()) {
            return
        }

        // Without a caller listener, results are only logged, and consent failures are logged as
        // warnings rather than errors.
        val callback = onStart ?: object: NumberEight.OnStartListener {
            override fun onSuccess() {
                Log.i("Insights", "NumberEight Insights started successfully.")
            }
            override fun onFailure(ex: Exception) {
                if (ex is ConsentException) {
                    Log.w("Insights", ex.message.toString())
                } else {
                    Log.e("Insights", "NumberEight Insights failed to start.", ex)
                }
            }
        }

        // The token and config are stored before the consent check, so consentChanged can start
        // recording later once consent is granted.
        _initializeRecording(apiToken, config)

        if (!NumberEight.consentOptions.hasRequiredConsent(this)) {
            callback.onFailure(ConsentException(
                "NumberEight Insights does not have the appropriate consent required to run."))

            return
        }

        // The logger is built and started on the token's daemon handler, so the callback fires
        // from there or from the logger's own completion, not on the calling thread.
        apiToken.daemonHandler.post {
            try {
                synchronized(syncLock) {
                    if (this.logger == null) {
                        this.logger = InsightsLogger(apiToken, NumberEight.engine)
                    }

                    // Uploads are scheduled only when start reports no error, so a failed start
                    // leaves no timer running.
                    this.logger!!.start(config) { _, error ->
                        if (error == null) {
                            this.scheduleUploads(config.initialUploadDelay, config.uploadInterval, config.uploadWithWifiOnly)
                            callback.onSuccess()
                        } else {
                            callback.onFailure(error)
                        }
                    }
                }
            } catch(ex: Exception) {
                // Clearing the config here means a later consent change will not retry a start
                // that threw.
                callback.onFailure(ex)
                this.recordingConfig = null
            }
        }
    }

    /**
     * Stops data recording.
     */
    @JvmStatic
    fun stopRecording() {
        synchronized(syncLock) {
            // The listener is removed even when recording never started.
            NumberEight.removeOnConsentChangeListener(this)

            val logger = this.logger ?: return

            // The logger itself is kept, so a later startRecording reuses it.
            logger.stop()
            this.uploadTimer?.cancel()
            this.subscription?.cancel()
            this.recordingConfig = null
        }
    }


    /**
     * Pause recording data to the database
     */
    @Suppress("MemberVisibiilityCanBePrivate")
    @JvmStatic
    fun pauseRecording() {
        // Unlike stopRecording, this keeps the consent listener and recordingConfig, so
        // consentChanged can restart recording.
        synchronized(syncLock) {
            val logger = this.logger ?: return
            logger.stop()
            // Uploads stop with the recording; a resumed start schedules them again.
            this.uploadTimer?.cancel()
            this.subscription?.cancel()
        }
    }

    // ============================================================
    // Internal

    /**
     * Helper method to store our params.
     */
    fun _initializeRecording(apiToken: NumberEight.APIToken, config: RecordingConfig) {
        NumberEight.addOnConsentChangeListener(this)
        this.apiToken = apiToken
        this.recordingConfig = config
    }

    private fun scheduleUploads(initialDelay: Long, interval: Long, wifiOnly: Boolean = true) {
        val timer = Timer()
        this.uploadTimer = timer

        // Timer.schedule with a period runs at a fixed delay in milliseconds. For example, a delay
        // of 60000 and an interval of 3600000 runs the first upload after one minute, then roughly
        // hourly, each run timed from when the previous one actually started.
        timer.schedule(object : TimerTask() {
            override fun run() {
                performUpload(wifiOnly = wifiOnly)
            }
        }, initialDelay, interval)

        if (wifiOnly) {
            // This subscription only cancels running jobs when the network becomes metered; it
            // never starts uploads again by itself.
            this.subscription = NumberEight.engine.subscribe("reachability") { _, event ->
                val reachability = event!!.value() as NEReachability

                // Cancels ongoing upload jobs if user not on WiFi.
                if (reachability.isMetered) {
                    synchronized(syncLock) {
                        Log.d(
                            "Insights",
                            "Cancelling uploads because one of the following was false: " +
                                "onWifiOnly=$wifiOnly, isMetered=${reachability.isMetered}"
                        )
                        this.logger?.cancelJobs()
                    }
                }
            }
        }
    }

    internal fun performUpload(wifiOnly: Boolean) {
        // Each upload asks once for the current reachability and decides from that single value.
        NumberEight.engine.request("reachability") { _, event ->
            val reach = event!!.value() as NEReachability

            // Uploads that allow metered networks carry on and pass the metered flag through to
            // upload.
            if (wifiOnly && reach.isMetered) {
                Log.d("Insights",
                    "Skipping upload because one of the following was false: " +
                        "onWifiOnly=$wifiOnly, isMetered=${reach.isMetered}"
                )
                return@request
            }

            // Launching under the lock and adding the job to logger.jobs lets cancelJobs, which
            // also runs under the lock, see and cancel every job launched here.
            synchronized(syncLock) {
                val logger = this.logger
                if (logger != null) {
                    val isMetered = reach.isMetered
                    // Launch the upload on the logger's scope and track the job so it can be cancelled.
                    val job = logger.scope.launch {
                        logger.upload(isMetered)
                    }
                    logger.jobs.add(job)
                }
            }
        }
    }

    /**
     * Accessor for current recording config
     */
    @Suppress("unused")
    val config: RecordingConfig? get() = this.recordingConfig

    /**
     * Accessor for the current [Context]
     */
    @Suppress("unused")
    val context: Context? get() = this.apiToken?.context

    // ============================================================
    // IMPLEMENTATION: IConsentable

    override val requiredConsentOptions: List<ConsentOptionsProperty> = listOf(
        ConsentOptionsProperty.ALLOW_PROCESSING,
        ConsentOptionsProperty.ALLOW_STORAGE,
        ConsentOptionsProperty.ALLOW_USE_FOR_REPORTING
    )

    // ============================================================
    // IMPLEMENTATION: DataProvider

    fun isRecording(): Boolean {
        // Reports false before the first start, because the logger is still null.
        return synchronized(syncLock) {
            logger?.isRunning() ?: false
        }
    }

    @SuppressLint("ApplySharedPref")
    override fun performDataRemoval(context: Context) {
        Log.d("Insights", "Insights is deleting its data, stopping.")

        // Stop recording (and uploads).
        val isRecording: Boolean = isRecording()
        val token: NumberEight.APIToken? = apiToken
        val config: RecordingConfig? = recordingConfig
        if (isRecording) {
            stopRecording()
        }
        // Jobs are cancelled even when not recording, because a paused logger may still have
        // uploads in flight.
        logger?.cancelJobs()

        // Ensure that all recording data and metadata is deleted.
        SessionDatabaseHelper(context).writableDatabase.use { database ->
            database.execSQL("DELETE FROM sessionmeta")
            database.execSQL("DELETE FROM sessiondata")
        }

        // Remove any Shared Preferences used by Insights.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
        // The uploader stores memberships in the audiences file; they go too, with their cache.
        context.getSharedPreferences("ai.numbereight.audiences", Context.MODE_PRIVATE).edit().remove("memberships").commit()
        ext.audienceMemberships = null

        // Interrupted recording resumes.
        if (isRecording && token != null && config != null) {
            // The restart passes no listener, so its outcome is only logged.
            startRecording(token, config)
            Log.d("Insights", "Data deleted, restarting.")
            return
        }

        Log.d("Insights", "Data deleted.")
    }

    // ============================================================
    // IMPLEMENTATION: OnConsentChangeListener

    /**
     * Implementation of [NumberEight.OnConsentChangeListener]
     *
     * @param consentOptions the new `ConsentOptions` object provided by the [NumberEight] singleton
     */
    override fun consentChanged(consentOptions: ConsentOptions) {
        // Nothing happens here if recording was never started or was stopped, because token or
        // config is then null.
        if (consentOptions.hasRequiredConsent(this)) {
            // Re-start the Insights recorder.
            val token = this.apiToken ?: return
            val config = this.recordingConfig ?: return
            this.startRecording(token, config)

            Log.i("Insights", "NumberEight Insights now has consent to run, resuming.")
        } else {
            // Pausing keeps the stored token and config, so a later grant resumes recording
            // through the branch above.
            this.pauseRecording()
            Log.w("Insights", "NumberEight Insights no longer has appropriate consent, pausing.")
        }
    }

    /**
     * This runs on first access to the object, so the data removal hook is registered only once
     * Insights is used.
     */
    init {
        // Register with the `NumberEight` singleton as a data provider
        NumberEight.addDataProvider(this)
    }
}
