package ai.numbereight.sdk.types.event

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.annotations.NativeHandle
import ai.numbereight.sdk.types.NEDouble
import ai.numbereight.sdk.types.NEType

/**
 * Represents an event from a source, holding one or more values with their confidences.
 */
@Suppress("unused")
class Event {

    /**
     * A pair returned from Event.values().
     */
    data class ValuePair(
        @NativeHandle
        var value: NEType,

        @NativeHandle
        var confidence: Double
    )

    /**
     * Confidence level.
     */
    enum class Confidence {
        /**
         * Order must match the integers from getConfidenceLevel, because confidenceLevel indexes
         * Confidence.values() by that integer. Any value outside 0..3 throws
         * ArrayIndexOutOfBoundsException.
         */
        NONE, //!< None
        LOW, //!< Low
        MED, //!< Medium
        HIGH //!< High
    }

    // Stores pointer to cached C++ class
    @NativeHandle
    private var mHandle: Long = 0

    val type: String
        external get

    // JNI methods
    external fun values(): List<ValuePair>
    /**
     * Index 0 is the first entry of values(). The single-value constructors store their value at
     * that index.
     */
    @JvmOverloads external fun confidence(i: Int = 0): Double
    @JvmOverloads external fun value(i: Int = 0): NEType
    external fun source(): String
    external fun timestamp(): String
    external fun serialize(): String

    private external fun create(source: String, values: List<ValuePair>)
    private external fun create(source: String, values: List<ValuePair>, sensorUptime: Double)
    private external fun destroy()
    private external fun getConfidenceLevel(confidence: Double): Int
    external override fun toString(): String

    companion object {
        /**
         * Runs before any instance is built, so the native library is loaded before create or any
         * other external call.
         */
        init {
            NumberEight.load()
        }
    }

    /**
     * Create an Event object from the event source name,
     * a value and an optional confidence value, which is 1 by default.
     * @param source String source name
     * @param value NEType value
     * @param confidence Double confidence value
     */
    @JvmOverloads
    constructor(source: String, value: NEType, confidence: Double = 1.0) {
        // Native create only accepts a list, so a single value is wrapped as a one-element list.
        val values = ArrayList<ValuePair>()
        values.add(ValuePair(value, confidence))
        create(source, values)
    }

    /**
     * Create an Event object from the event source name,
     * a value, a confidence value, and the sensor's uptime.
     * @param source String source name
     * @param value NEType value
     * @param confidence Double confidence value
     * @param sensorUptime Double
     */
    constructor(source: String, value: NEType, confidence: Double, sensorUptime: Double) {
        val values = ArrayList<ValuePair>()
        values.add(ValuePair(value, confidence))
        create(source, values, sensorUptime)
    }

    /**
     * Create an Event object from the event source name,
     * a numeric value and a confidence value.
     * @param source String source name
     * @param value Double
     * @param confidence Double confidence value
     */
    constructor(source: String, value: Double, confidence: Double)
            : this(source, NEDouble(value), confidence) {}

    /**
     * Create an Event object from the event source name,
     * a numeric value, a confidence value, and the sensor's uptime.
     * @param source String source name
     * @param value Double
     * @param confidence Double confidence value
     * @param sensorUptime Double
     */
    constructor(source: String, value: Double, confidence: Double, sensorUptime: Double)
            : this(source, NEDouble(value), confidence, sensorUptime) {}

    /**
     * Create an Event object from the event source name
     * and a numeric value, with a confidence of 1.
     * @param source String source name
     * @param value Double
     */
    constructor(source: String, value: Double)
            : this(source, NEDouble(value), 1.0) {}

    constructor(source: String, values: List<ValuePair>) {
        create(source, values)
    }

    constructor(source: String, values: List<ValuePair>, sensorUptime: Double) {
        create(source, values, sensorUptime)
    }
    /**
     * Only releases the native object when the garbage collector finalizes this instance, so the
     * timing is not predictable.
     */
    protected fun finalize() {
        destroy()
    }

    /**
     * Reads index 0 and converts it with `as`.
     */
    fun <T : NEType> value(type: Class<T>): T {
        return value(0, type)
    }

    fun <T : NEType> value(i: Int, type: Class<T>): T {
        val value = value(i)
        return value.`as`(type)
    }

    @JvmOverloads
    fun confidenceLevel(i: Int = 0): Confidence {
        return Confidence.values()[getConfidenceLevel(confidence(i))]
    }

    /**
     * Equality operator.
     * @param other other Object
     * @return True if and only if other has the same source, timestamp and value.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null)
            return false

        if (other !is Event)
            return false

        // Inside apply, unqualified calls resolve to other, while this@Event refers to the
        // receiver.
        other.apply {
            if (this@Event.source() != source())
                return false
            if (this@Event.timestamp() != timestamp())
                return false
            // Only the first value is compared. Confidences and any further values are ignored.
            if (this@Event.value() != value())
                return false
        }

        return true
    }

    /**
     * Calculates hash code by using source(), timestamp(), and value().
     * @return Integer hash code
     */
    override fun hashCode(): Int {
        // Uses the same three fields as equals, so equal events hash equally. For example, hash =
        // 3*s + 5*t + 7*v, where s, t and v are the three hash codes; Int overflow wraps.
        val prime1 = 3
        val prime2 = 5
        val prime3 = 7
        var result = source().hashCode() * prime1
        result += timestamp().hashCode() * prime2
        result += value().hashCode() * prime3
        return result
    }
}
