package ai.numbereight.sdk.engine

import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.types.event.Event

/**
 * Implemented by Engine.PublishChannel, whose equality compares uuid bytes rather than identity.
 */
interface IPublishChannel {
    /**
     * The UUID, ID, topic and path of the channel
     */
    val topic: String
    val id: Int
    val path: String
    /**
     * A ByteArray, so compare it with contentEquals: == only checks identity.
     */
    val uuid: ByteArray

    /**
     * Whether or not the publish channel is currently active/running
     */
    val isActive: Boolean

    /**
     * Whether or not the channel is open
     */
    val isOpen: Boolean

    /**
     * Publish an event
     *
     * @param event An event to publish
     */
    @Throws(ChannelClosed::class)
    fun publish(event: Event)

    /**
     * Closes publish channel
     */
    fun close()
}
