/*
 * Android helpers that check whether a permission is declared in the app manifest or granted to
 * the running process, and convert a platform Location into an NELocation that copies optional
 * fields only when the source reports them.
 */
package ai.numbereight.sdk.common

import ai.numbereight.sdk.types.NELocation

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Process

internal fun Context.isDeclaredInManifest(permission: String): Boolean {
    val packageInfo: PackageInfo = packageManager
            .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)

    val requestedPermissions = packageInfo.requestedPermissions

    // requestedPermissions is null when the manifest requests none, and the result is then false.
    return requestedPermissions?.contains(permission) == true
}

// True only if every given permission is granted
fun Context.hasAllPermissions(permissions: Array<String>): Boolean {
    // An empty array yields true; once one check fails, && skips hasPermission for the remaining
    // entries.
    return permissions.fold(true) { acc, permission -> acc && hasPermission(permission) }
}

fun Context.hasPermission(permission: String): Boolean {

    val res = checkPermission(permission, Process.myPid(), Process.myUid())

    return (res == PackageManager.PERMISSION_GRANTED)
}

fun Location.toNELocation(): NELocation {
    val neLocation = NELocation(this.latitude, this.longitude)

    if (this.hasSpeed()) {
        neLocation.speed = this.speed.toDouble()
    }

    if (this.hasAltitude()) {
        neLocation.altitude = this.altitude
    }

    if (this.hasBearing()) {
        neLocation.course = this.bearing.toDouble()
    }

    // An accuracy of 0 or less leaves horizontalAccuracy unset.
    if (this.hasAccuracy() && this.accuracy > 0) {
        neLocation.horizontalAccuracy = this.accuracy.toDouble()
    }

    // Vertical accuracy exists only from API 26 (O) upward.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (this.hasVerticalAccuracy() && this.verticalAccuracyMeters > 0) {
            neLocation.verticalAccuracy = this.verticalAccuracyMeters.toDouble()
        }
    }

    return neLocation
}
