/*
 * Holds an activity value whose state and mode of transport live in native storage and are reached
 * only through external accessors. create and destroy are the native lifecycle hooks overridden
 * from NEType. The primary constructor writes only the state, and the secondary constructor then
 * also writes the mode. unserialize rebuilds an instance natively from a serialized string.
 */
package ai.numbereight.sdk.types

class NEActivity @JvmOverloads constructor(state: State = State.Unknown) :
    NEType(),
    INEActivity {
    override var modeOfTransport: Mode
        external get
        external set
    override var state: State
        external get
        external set

    init {
        this.state = state
    }

    constructor(state: State, modeOfTransport: Mode) : this(state) {
        this.modeOfTransport = modeOfTransport
    }

    protected external override fun create()
    protected external override fun destroy()

    @Suppress("unused")
    enum class State {
        Unknown, Stationary, Walking, Running, Cycling, InVehicle
    }

    @Suppress("unused")
    enum class Mode {
        Unknown, Bicycle, Bus, Car, Motorbike, Subway, Train, Tram, Boat, Aircraft
    }

    companion object {
        @JvmStatic
        external fun unserialize(serialized: String): NEActivity
    }
}
