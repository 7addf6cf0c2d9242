/*
 * Holds a Boolean in native storage through external accessors, written once at construction, with
 * native create, destroy and unserialize.
 */
package ai.numbereight.sdk.types

class NEBoolean(value: Boolean) : NEType(), INEBoolean {
    override var value: Boolean
        external get
        external set

    init {
        this.value = value
    }

    protected override external fun create()

    protected override external fun destroy()

    companion object {
        @JvmStatic
        external fun unserialize(serialized: String): NEBoolean
    }
}
