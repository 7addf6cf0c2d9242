/*
 * A device-position value whose state and orientation live in native memory behind external
 * accessors. create and destroy manage that native side, and unserialize rebuilds an instance from
 * a string.
 */
package ai.numbereight.sdk.types

/**
 * Sets state through the primary constructor first, then the orientation.
 */
class NEDevicePosition @JvmOverloads constructor(
    state: State = State.Unknown,
    orientation: Orientation = Orientation.Unknown
) : NEType(), INEDevicePosition {
    override var state: State
        external get
        external set
    override var orientation: Orientation
        external get
        external set

    init {
        this.state = state
        this.orientation = orientation
    }

    protected external override fun create()
    protected external override fun destroy()

    @Suppress("unused")
    enum class State {
        // Unknown is the only constant, so the constructor can only be given Unknown.
        Unknown
    }

    @Suppress("unused")
    enum class Orientation {
        Unknown
    }

    companion object {
        @JvmStatic
        external fun unserialize(serialized: String): NEDevicePosition
    }
}
