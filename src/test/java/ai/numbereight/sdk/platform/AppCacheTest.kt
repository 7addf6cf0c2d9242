/*
 * Checks CacheService on a started SDK. A value written under SHARED is read back only under
 * SHARED. An observer hears later writes until it is cancelled. A boolean the app writes into its
 * own default shared preferences reaches the observer as the string "1".
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.platform.CacheService.Visibility
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppCacheTest {
    @Test
    fun cachedValueIsReadBackAndObservedUntilCancelled() {
        // Clears, among the rest, the stores the cache keeps for the process, so this app's
        // preferences are read afresh.
        resetSdk()
        NumberEight.start("key", RuntimeEnvironment.getApplication(), ConsentOptions.withConsentToAll())
        CacheService.set("colour", "red", Visibility.SHARED)
        assertEquals("red", CacheService.get("colour", Visibility.SHARED))
        // The same key under PRIVATE lives in a separate store and has no value.
        assertNull(CacheService.get("colour", Visibility.PRIVATE))

        val heard = mutableListOf<String?>()
        val callback = object : CacheService.ObserverCallback {
            override fun onChange(newValue: String?) { heard.add(newValue) }
        }
        // Only writes made after observe are heard; the earlier "red" is not replayed.
        val observer = CacheService.observe("colour", Visibility.SHARED, callback)
        CacheService.set("colour", "blue", Visibility.SHARED)
        // "green" is written after cancel and must not be heard.
        observer.cancel()
        CacheService.set("colour", "green", Visibility.SHARED)
        assertEquals(listOf<String?>("blue"), heard)
        assertEquals("green", CacheService.get("colour", Visibility.SHARED))

        // A boolean the app itself stores under an observed shared key arrives as the cache reads it
        CacheService.observe("flag", Visibility.SHARED, callback)
        val app = RuntimeEnvironment.getApplication()
        // Written through the app's default preferences file, not through CacheService.
        app.getSharedPreferences(app.packageName + "_preferences", 0).edit().putBoolean("flag", true).apply()
        // The boolean true arrives as "1". The callback object is reused, so the list still starts
        // with "blue".
        assertEquals(listOf<String?>("blue", "1"), heard)
    }
}
