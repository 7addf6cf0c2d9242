package ai.numbereight.sdk.platform

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.Log

import android.content.Context

import java.io.File

/**
 * This wipes the log buffer contents, services, the daemon directory, and then each provider's
 * data, in that order.
 */
internal fun NumberEight.Companion.deleteUserDataImpl(context: Context) {
    // Clear buffers
    Log.buffer?.clear()

    // Clear services factory
    ServiceManager.INSTANCE.clear()

    // Delete the daemon's data directory
    File(InferenceDaemon.directoryPath(context)).deleteRecursively()

    // Delete user data for each data provider
    for (dataProvider in dataProviders) {
        dataProvider.performDataRemoval(context)
    }
}
