/*
 * Holds a connection state that is stored natively as an integer ordinal. The setter writes
 * state.ordinal, and the getter maps the stored integer back to a State, so all reads and writes
 * go through the native accessors.
 */
package ai.numbereight.sdk.types

class NEConnection @JvmOverloads constructor(state: State = State.Unknown) :
    NEType(),
    INEConnection {
    override var state: State
        get() {
            val nativeState = getStateNative()
            // Out-of-range native values read as Unknown. For example, 2 gives Connected, while -1
            // or 3 gives Unknown. The decoding depends on enum order, so reordering State changes
            // what stored values mean.
            return if (nativeState >= 0 && nativeState < State.values().size) State.values()[nativeState] else State.Unknown
        }
        set(state) {
            setStateNative(state.ordinal)
        }

    init {
        this.state = state
    }

    private external fun getStateNative(): Int
    private external fun setStateNative(value: Int)

    protected external override fun create()
    protected external override fun destroy()

    @Suppress("unused")
    enum class State {
        Unknown, Disconnected, Connected
    }

    companion object {
        @JvmStatic
        external fun unserialize(serialized: String): NEConnection
    }
}
