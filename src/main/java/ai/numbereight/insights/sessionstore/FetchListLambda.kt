package ai.numbereight.insights.sessionstore

import ai.numbereight.insights.logging.InsightsLogger

/**
 * Does nothing when the logger has no uploader. singleBatch is passed on unchanged.
 */
internal class FetchListLambda(private val logger: InsightsLogger, private val singleBatch: Boolean) {

    suspend fun run() {
        logger.uploader?.uploadPendingSessions(logger.apiToken, singleBatch)
    }

}
