/*
 * A movement value held natively. The constructor's state is Unknown unless Moving or NotMoving is
 * passed, and it goes through the external setter. unserialize rebuilds an instance from a string.
 */
package ai.numbereight.sdk.types

class NEMovement @JvmOverloads constructor(state: State = State.Unknown) :
    NEType(),
    INEMovement {
    override var state: State
        external get
        external set

    init {
        this.state = state
    }

    protected external override fun create()
    protected external override fun destroy()

    @Suppress("unused")
    enum class State {
        Unknown, NotMoving, Moving
    }

    companion object {
        @JvmStatic
        external fun unserialize(serialized: String): NEMovement
    }
}
