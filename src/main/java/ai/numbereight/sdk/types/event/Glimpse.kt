package ai.numbereight.sdk.types.event

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.annotations.NativeHandle
import ai.numbereight.sdk.types.NEType
import java.util.Date

/**
 * Represents what the sensors picked up at a recent point in time.
 */
@Suppress("unused")
class Glimpse<ValueType : NEType> : IGlimpse<ValueType> {

    /**
     * A pair held in Glimpse.possibilities.
     */
    data class ValuePair<ValueType>(
        @NativeHandle
        val value: ValueType,

        @NativeHandle
        val confidence: Double,
    )

    override val topic: String
        external get

    override val possibilities: List<ValuePair<ValueType>>
        get() = getPossibilitiesNative()

    /**
     * Reads index 0, so an empty possibilities list throws IndexOutOfBoundsException. The same
     * applies to mostProbableConfidence.
     */
    override val mostProbable: ValueType
        get() = possibilities[0].value

    override val mostProbableConfidence: Double
        get() = possibilities[0].confidence

    override val sensorUptime: Double
        external get

    override val createdAt: Date
        external get

    // Stores pointer to cached C++ class
    @NativeHandle
    private var mHandle: Long = 0

    companion object {
        /**
         * Loads the native library before any constructor reaches the external create.
         */
        init {
            NumberEight.load()
        }
    }

    /**
     * Creates a glimpse with a list of possible states and their probabilities.
     */
    constructor(possibilities: List<ValuePair<ValueType>>, topic: String, sensorUptime: Double = Double.NEGATIVE_INFINITY) {
        create(possibilities, topic, sensorUptime)
    }

    /**
     * Creates a glimpse with only one possibility (the most probable) and its confidence.
     */
    constructor(value: ValueType, topic: String, confidence: Double, sensorUptime: Double = Double.NEGATIVE_INFINITY): this(
        listOf(ValuePair(value, confidence)),
        topic,
        sensorUptime = sensorUptime,
    )

    private external fun create(values: List<ValuePair<ValueType>>, topic: String, sensorUptime: Double)
    private external fun destroy()
    override external fun serialize(): String
    override external fun toString(): String

    private external fun getPossibilitiesNative(): List<ValuePair<ValueType>>

    /**
     * Frees the native object only when the garbage collector finalizes this instance.
     */
    protected fun finalize() {
        destroy()
    }

    /**
     * Equality operator.
     * @param other other Object.
     * @return True if and only if other has the same possibilities.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Generic arguments are erased, so glimpses of different ValueType can still be equal if
        // their possibilities match.
        if (other?.javaClass != javaClass) return false

        other as Glimpse<*>

        // Topic, sensorUptime and createdAt are not part of equality.
        if (possibilities != other.possibilities) return false

        return true
    }

    /**
     * Calculates hash code based on the list of possibilities.
     * @return Integer hash code
     */
    override fun hashCode(): Int {
        // Uses only possibilities, matching equals.
        return possibilities.hashCode()
    }
}
