package ai.numbereight.sdk.common

import ai.numbereight.sdk.common.annotations.NativeHandle
import ai.numbereight.sdk.common.exceptions.InvalidQoSLevelAdjust

/**
 * Describes a QoS (Quality of Service) level, backed by a native object.
 */
class QoSLevel {
    /**
     * hashCode reads these fields, not the native getters.
     */
    private var storedMinFrequency: Double = 0.0
    private var storedMaxFrequency: Double = 0.0

    /**
     * Handle to the native QoS level.
     */
    @NativeHandle
    private var mHandle: Long = 0

    companion object {
        @JvmStatic
        external fun combineLevels(qos1: QoSLevel, qos2: QoSLevel): QoSLevel
    }

    /**
     * Every instance allocates its native counterpart on construction, and mHandle refers to it.
     */
    init {
        create()
    }

    /**
     * Allocate the native QoS level
     */
    private external fun create()

    /**
     * Free the native QoS level
     */
    private external fun destroy()

    /**
     * Frees the native QoS level when the garbage collector finalizes this instance.
     */
    protected fun finalize() {
        destroy()
    }

    /**
     * Retrieve the minimum frequency this QoSLevel will report states on
     */
    external fun getMinFrequency(): Double

    /**
     * Sets the minimum frequency this QoSLevel will report states on.
     */
    @Throws(InvalidQoSLevelAdjust::class)
    external fun setMinFrequency(minFrequency: Double)

    /**
     * Retrieve the maximum frequency this QoSLevel will report states on
     */
    external fun getMaxFrequency(): Double

    /**
     * Sets the maximum frequency this QoSLevel will report states on.
     */
    @Throws(InvalidQoSLevelAdjust::class)
    external fun setMaxFrequency(maxFrequency: Double)

    /**
     * Checks whether this QoSLevel still has default values configured or not
     *
     * @return true if default values haven't been adjusted, false otherwise
     */
    external fun isDefault(): Boolean

    /**
     * Checks if two QoSLevels are equal
     */
    external
    /**
     * Equality is decided natively while hashCode is computed here. Equal levels must still
     * produce equal hashes.
     */
    override fun equals(other: Any?): Boolean

    /**
     * Calculate the hash code for this QoS
     */
    override fun hashCode(): Int {
        // Example: hash = 31 * min.hashCode() + max.hashCode().
        var result = storedMinFrequency.hashCode()
        result = 31 * result + storedMaxFrequency.hashCode()
        return result
    }

    /**
     * Converts this QoS value to a filter string
     */
    external fun toFilterStr(): String

}
