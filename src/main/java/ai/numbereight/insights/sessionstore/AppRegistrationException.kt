package ai.numbereight.insights.sessionstore

/**
 * Unchecked error that RecordingStartLambda logs as an app registration failure.
 */
internal class AppRegistrationException(message: String) : RuntimeException(message)
