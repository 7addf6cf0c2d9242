/*
 * Singleton that links audience recording to the SDK's consent system and to Insights recording.
 * startRecording keeps the token, registers for consent changes, and resolves a stable ID. If the
 * Insights config holds a different device ID, it restarts Insights with that ID, then starts
 * Insights only when all four required consent options are granted. consentChanged later restarts
 * with the kept token or pauses. Memberships are read back from a serialized string on the
 * Insights extension, and data removal clears the preferences file that holds the stored ID.
 */
package ai.numbereight.audiences

import ai.numbereight.insights.Insights
import ai.numbereight.insights.RecordingConfig
import ai.numbereight.insights.ext
import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.IConsentable
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.NumberEight.APIToken
import ai.numbereight.sdk.NumberEight.DataProvider
import ai.numbereight.sdk.NumberEight.OnConsentChangeListener
import ai.numbereight.sdk.NumberEight.OnStartListener
import ai.numbereight.sdk.common.Log
import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.types.ConsentOptionsProperty

import android.annotation.SuppressLint
import android.content.Context

object Audiences : OnConsentChangeListener, DataProvider, IConsentable {

    /**
     * Null until startRecording first runs, so consent changes before then never trigger a
     * restart.
     */
    private var token: APIToken? = null

    private val requiredConsent = listOf(
            ConsentOptionsProperty.ALLOW_PROCESSING,
            ConsentOptionsProperty.ALLOW_STORAGE,
            ConsentOptionsProperty.ALLOW_USE_FOR_AD_PROFILES,
            ConsentOptionsProperty.ALLOW_USE_FOR_REPORTING
    )

    init {
        // Runs on first access of the object, so the data provider is registered before any member
        // is used.
        NumberEight.addDataProvider(this)
    }

    override val requiredConsentOptions: List<ConsentOptionsProperty> get() {
        return requiredConsent
    }

    /**
     * Reads and returns the current device ID
     */
    private fun fetchDeviceId(context: Context): String {
        return NumberEight.getDeviceId(context)
    }

    /**
     * Uses the device ID from the Insights config if set, otherwise a stored ID,
     * which is created from the device ID on first use.
     */
    private fun resolveAudiencesId(context: Context): String {
        val configDeviceId = Insights.config?.deviceId
        if (configDeviceId != null) return configDeviceId

        // The stored ID is written once and reused even if the device ID later changes, until
        // performDataRemoval clears this file.
        val prefs = context.getSharedPreferences("ai.numbereight.audiences", Context.MODE_PRIVATE)
        val audienceID = prefs.getString("audiencesId", null)
        if (audienceID != null) {
            return audienceID
        } else {
            val deviceID = fetchDeviceId(context)
            prefs.edit().putString("audiencesId", deviceID).apply()
            return deviceID
        }
    }

    /**
     * Parse currenct latest memberships from Insights extension.
     */
    @JvmStatic
    val currentMemberships: Set<Membership> get() {
        // A missing extension value and an unparsable one both yield an empty set; only the parse
        // failure is logged.
        return Insights.ext.audienceMemberships?.let {
            try {
                Membership.unserialize(it).toSet()
            } catch (e: Exception) {
                Log.e("Audiences", "Unable to parse memberships", e)
                setOf()
            }
        } ?: setOf()
    }

    /**
     * Get Membership.Ids
     */
    @JvmStatic
    val currentIds: Set<String> get() = currentMemberships.map { it.id }.toSet()

    @JvmStatic
    @JvmOverloads
    fun startRecording(apiToken: APIToken, onStart: OnStartListener? = null) {
        // Used when the caller passes no listener, including every restart from consentChanged.
        val st: OnStartListener = onStart ?: object : OnStartListener {
            override fun onFailure(ex: Exception) {
                when (ex) {
                    is ConsentException -> Log.w("Audiences", ex.message.toString())
                    else -> Log.e("Audiences", "NumberEight Audiences failed to start.", ex)
                }
            }

            override fun onSuccess() {
                Log.i("Audiences", "NumberEight Audiences started successfully.")
            }

        }
        NumberEight.addOnConsentChangeListener(this)

        this.token = apiToken

        val deviceId = resolveAudiencesId(apiToken.context)
        // With no existing config, a new one drops the weather topic and allows uploads on any
        // network.
        val cfg = Insights.config
                ?: RecordingConfig().apply {
                    topics -= "weather"
                    uploadWithWifiOnly = false
                }
        // If the config already carries the resolved ID, Insights is left running untouched.
        if (cfg.deviceId != deviceId) {
            // The deviceId has changed, need to reinitialise Insights now so the new ID is used
            Insights.stopRecording()
            Insights.run {
                cfg.deviceId = deviceId
                ext._initializeInsights(apiToken, cfg)
            }
        }
        // Without consent Insights is not started, and st receives a ConsentException, which the
        // default listener logs as a warning. Otherwise st hears the outcome once: from Insights'
        // start, or at once when Insights is already recording (its start then reports nothing).
        if (NumberEight.consentOptions.hasRequiredConsent(this)) {
            if (Insights.isRecording()) st.onSuccess() else Insights.startRecording(apiToken, cfg, st)
        } else {
            st.onFailure(ConsentException("NumberEight Audiences does not have the appropriate consent required to run."))
        }
    }

    override fun consentChanged(consentOptions: ConsentOptions) {
        if (consentOptions.hasRequiredConsent(this)) {
            this.token?.let {
                // Restarts with the default listener, so the outcome is only logged.
                startRecording(it)
                Log.i("Audiences", "NumberEight Audiences now has consent to run, resuming.")
            }
        } else {
            pauseRecording()
            Log.w("Audiences", "NumberEight Audiences no longer has appropriate consent, stopping.")
        }
    }

    @JvmStatic
    fun pauseRecording() {
        Insights.pauseRecording()
    }

    @JvmStatic
    fun stopRecording() {
        NumberEight.removeOnConsentChangeListener(this)
        Insights.stopRecording()
    }

    @SuppressLint("ApplySharedPref")
    override fun performDataRemoval(context: Context) {
        Log.d("Audiences", "Audiences is deleting its data.")
        // commit writes synchronously, so the stored ID is gone before the method returns.
        context.getSharedPreferences("ai.numbereight.audiences", Context.MODE_PRIVATE).edit().clear().commit()
        Log.d("Audiences", "Data deleted.")
    }

}
