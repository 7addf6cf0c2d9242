/*
 * Wraps a Double kept natively, so reads and writes of value go through native accessors.
 */
package ai.numbereight.sdk.types

class NEDouble(value: Double) : NEType(), INEDouble {
    override var value: Double
        external get
        external set

    /**
     * Runs after NEType's init has called create(), so the native object already exists.
     */
    init {
        this.value = value
    }

    protected override external fun create()

    protected override external fun destroy()

    companion object {
        @JvmStatic
        external fun unserialize(serialized: String): NEDouble
    }
}
