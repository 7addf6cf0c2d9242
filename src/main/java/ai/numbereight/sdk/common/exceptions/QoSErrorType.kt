package ai.numbereight.sdk.common.exceptions

/**
 * Passed to QoSError's native create call as its type.
 */
enum class QoSErrorType {
    /**
     * An unknown error occurred
     */
    UnknownError,
    /**
     * The user tried to request a requirement that is invalid
     */
    InvalidRequirement,
    /**
     * One or more requirements has not been met, Please refer to the specific exception.
     */
    NotMeetingRequirement
}
