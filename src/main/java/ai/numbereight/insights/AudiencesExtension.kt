package ai.numbereight.insights

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log
import android.content.Context
import org.json.JSONArray

/**
 * A collection of functions and properties that let other SDKs add functionality to
 * {@link Insights} without exposing it directly to the public. While these members are publicly
 * accessible, using them from outside the SDKs is considered bad practice.
 */
object AudiencesExtension {
    /**
     * Initialises Insights by delegating to [Insights._initializeRecording].
     *
     * @see [Insights._initializeRecording]
     */
    fun _initializeInsights(apiToken: NumberEight.APIToken, config: RecordingConfig) {
        Insights._initializeRecording(apiToken, config)
    }

    /**
     * Check for cached memberships. Returns the memberships held in memory, otherwise those stored
     * in shared preferences, or null if no context is available or they could not be read.
     */
    var audienceMemberships: JSONArray?
        get() {
            // A value read from preferences is not cached, so until the setter runs every call
            // parses preferences again.
            if (cachedMemberships != null) return cachedMemberships

            return Insights.context?.let {
                val prefs = it.getSharedPreferences("ai.numbereight.audiences", Context.MODE_PRIVATE)
                try {
                    // The "[]" default turns an absent key into an empty array; null comes only
                    // from no context or unparseable stored text.
                    val json = prefs.getString("memberships", "[]")
                    JSONArray(json)
                } catch (e: Exception) {
                    Log.e("AudiencesExtension", "Could not read cached Audience memberships", e)
                    null
                }
            }
        }
        internal set(audiences) {
            Insights.context?.let {
                val prefs = it.getSharedPreferences("ai.numbereight.audiences", Context.MODE_PRIVATE)
                // Storing null removes the key, so later reads yield an empty array. Without a
                // context only memory is updated.
                prefs.edit().putString("memberships", audiences?.toString()).apply()
            }

            this.cachedMemberships = audiences
        }

    private var cachedMemberships: JSONArray? = null
}
