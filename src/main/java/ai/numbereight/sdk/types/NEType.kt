package ai.numbereight.sdk.types

import ai.numbereight.sdk.NumberEight
import ai.numbereight.sdk.common.annotations.NativeHandle

/**
 * Base of every NE value type; the value itself is held natively.
 */
abstract class NEType : INEType {

    // Stores pointer to cached C++ class
    @NativeHandle
    private var mHandle: Long = 0

    /**
     * Keep below mHandle: subclass init blocks write through native setters, so the native
     * object must exist before they run.
     */
    init {
        create()
    }

    protected abstract fun create()
    protected abstract fun destroy()

    /**
     * Frees the native object only when the garbage collector finalizes this instance.
     */
    protected fun finalize() {
        destroy()
    }

    /**
     * A copy of the same concrete type.
     */
    public external override fun clone(): NEType
    external override fun serialize(): String

    /**
     * The type name that "type:" filters match, e.g. "NEReachability".
     */
    override val type: String
        external get

    external override fun toString(): String

    /**
     * Equality is native and must stay consistent with hashCode.
     */
    external override fun equals(other: Any?): Boolean
    external override fun hashCode(): Int

    override fun <T : NEType?> `as`(type: Class<T>): T {
        return type.cast(this)
    }

    companion object {
        /**
         * Loads the native library before any constructor reaches the external create.
         */
        init {
            NumberEight.load()
        }
    }
}
