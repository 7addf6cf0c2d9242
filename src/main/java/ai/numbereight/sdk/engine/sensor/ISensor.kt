package ai.numbereight.sdk.engine.sensor

import ai.numbereight.sdk.common.exceptions.ChannelClosed
import ai.numbereight.sdk.engine.Engine

import java.io.Closeable

/**
 * Closeable, so a sensor works with use { } or try-with-resources.
 */
interface ISensor : Closeable {
    override fun close()
    /**
     * The path, id and isActive getters may throw ChannelClosed; topic does not.
     */
    val path: String
        @Throws(ChannelClosed::class) get

    val id: Int
        @Throws(ChannelClosed::class) get

    /** The metadata used for this sensor (e.g. sensor.location). */
    val topic: String

    /**
     * Init the sensor
     */
    fun init()

    /** Is the sensor actively publishing events */
    val isActive: Boolean
        @Throws(ChannelClosed::class) get

    /** Has the sensor been initialised */
    val isInitialized: Boolean

    /**
     * Request the last event published by this sensor
     */
    fun request(callback: Engine.Callback)
}
