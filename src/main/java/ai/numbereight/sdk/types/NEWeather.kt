package ai.numbereight.sdk.types

/**
 * The NEWeather type captures the overall weather conditions as well as the temperature.
 */
@Suppress("unused")
class NEWeather @JvmOverloads constructor(
    temperature: Temperature = Temperature.Unknown,
    conditions: Conditions = Conditions.Unknown
) : NEType(), INEWeather {

    /** The possible weather conditions; used by NEWeather */
    enum class Conditions {
        Unknown,
        Clear,
        Sunny,
        Cloudy,
        Windy,
        Breezy,
        Snow,
        Rain,
        Drizzle,
        Thunderstorm,
        ExtremeStorm
    }

    /** The possible temperature categories; used by NEWeather */
    enum class Temperature {
        Unknown,
        VeryHot,
        Hot,
        Warm,
        Cold,
        Freezing,
    }

    /** The temperature category */
    override var temperature: Temperature
        external get
        external set

    /** The current weather condition */
    override var conditions: Conditions
        external get
        external set

    /**
     * These properties have no backing field, so the assignments go through the external setters
     * and the values are held on the native side.
     */
    init {
        this.temperature = temperature
        this.conditions = conditions
    }

    /**
     * Create JNI version of this class.
     */
    override external fun create()

    /**
     * Destroy JNI version of this class.
     */
    override external fun destroy()

    companion object {

        // PUBLIC CLASS API
        /**
         * Decode a serialized representation.
         * @return a NEWeather object
         */
        @JvmStatic
        external fun unserialize(serialized: String): NEWeather
    }
}
