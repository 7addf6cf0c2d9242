/*
 * Checks how NumberEight.getDeviceId makes the id stored in the ai.numbereight.sdk preferences,
 * and how it keeps it. Without consent the id is a bare uppercase UUID; with consent it names the
 * device; either way it is made once.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.ConsentOptions
import ai.numbereight.sdk.NumberEight
import android.content.Context
import android.os.Build
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDeviceIdTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun deviceIdIsMadeOnceAndNamesTheDeviceOnlyWithConsent() {
        resetSdk()
        val prefs = context.getSharedPreferences("ai.numbereight.sdk", Context.MODE_PRIVATE)
        // Clearing the preferences removes any stored id, so the next call makes a new one.
        prefs.edit().clear().commit()

        NumberEight.consentOptions = ConsentOptions.withConsentToNone()
        val id = NumberEight.getDeviceId(context)
        // Uppercase hex in 8-4-4-4-12 groups, with nothing naming the device.
        assertTrue(id, id.matches(Regex("[0-9A-F]{8}(-[0-9A-F]{4}){3}-[0-9A-F]{12}")))
        // Granting consent later keeps the stored id instead of making a named one.
        NumberEight.consentOptions = ConsentOptions.withConsentToAll()
        assertEquals(id, NumberEight.getDeviceId(context))

        prefs.edit().clear().commit()
        val named = NumberEight.getDeviceId(context)
        // A fresh id under consent starts with the manufacturer and model, spaces removed, each
        // followed by a dot, then seven more characters.
        assertEquals("${Build.MANUFACTURER}.${Build.MODEL}.".replace(" ", ""), named.dropLast(7))
        // Made once: the second call returns the stored value.
        assertEquals(named, NumberEight.getDeviceId(context))
    }
}
