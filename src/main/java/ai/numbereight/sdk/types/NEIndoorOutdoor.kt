/*
 * An indoor/outdoor value kept natively. The constructor's state, Unknown by default, is written
 * through the external setter, and unserialize rebuilds an instance from a string.
 */
package ai.numbereight.sdk.types

class NEIndoorOutdoor @JvmOverloads constructor(state: State = State.Unknown) :
    NEType(),
    INEIndoorOutdoor {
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
        Unknown
    }

    companion object {
        @JvmStatic
        external fun unserialize(serialized: String): NEIndoorOutdoor
    }
}
