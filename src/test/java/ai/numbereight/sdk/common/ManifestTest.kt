package ai.numbereight.sdk.common

import android.Manifest
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManifestTest {
    @Test
    fun declaredPermissionsComeFromTheSdkManifest() {
        val ctx = RuntimeEnvironment.getApplication()
        assertTrue(ctx.isDeclaredInManifest(Manifest.permission.ACCESS_FINE_LOCATION))
        assertFalse(ctx.isDeclaredInManifest(Manifest.permission.CAMERA))
    }
}
