/*
 * Checks that ConsentOptions.withConsentString rejects a string that is not valid base64 by
 * throwing IllegalArgumentException, not some other exception.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.ConsentOptions
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppConsentStringTest {
    @Test
    fun malformedConsentStringThrowsIllegalArgument() {
        assertThrows(IllegalArgumentException::class.java) { ConsentOptions.withConsentString("not base64!") }
    }
}
