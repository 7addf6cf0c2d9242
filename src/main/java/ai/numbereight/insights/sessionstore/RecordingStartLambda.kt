/*
 * Starts a session through the uploader and reports the result to callback exactly once, as (true,
 * null) on success or as (false, exception) on any exception.
 */
package ai.numbereight.insights.sessionstore

import ai.numbereight.insights.logging.InsightsLogger
import ai.numbereight.sdk.common.Log

internal class RecordingStartLambda(
    private val logger: InsightsLogger,
    private val uploader: InsightsUploader,
    private val deviceData: InsightsLogger.DeviceData,
    private val callback: (Boolean, Exception?) -> Unit
) {

    suspend fun run() {
        try {
            uploader.startSession(logger.apiToken, deviceData)
            callback(true, null)
        } catch (e: AppRegistrationException) {
            Log.e(
                    "InsightsLogger",
                    "NumberEight Insights cannot be recorded from this app - have you registered the app via https://portal.numbereight.ai? (${e.message})"
            )
            callback(false, e)
        } catch (e: Exception) {
            Log.e("InsightsLogger", "NumberEight Insights cannot be recorded on this device.", e)
            callback(false, e)
        }
    }

}
