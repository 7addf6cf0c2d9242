package ai.numbereight.sdk.engine

interface ISubscription {
    /**
     * The topic and UUID of the subscription
     */
    val topic: String
    /**
     * Compare by content; == checks reference only.
     */
    val uuid: ByteArray

    /**
     * Cancels a subscription
     */
    fun cancel()
}
