/*
 * Sets the common contract for NE types: cloning, string serialization, a type name, and casting
 * through the as function.
 */
package ai.numbereight.sdk.types

interface INEType : Cloneable {
    public override fun clone(): NEType

    fun serialize(): String

    val type: String

    override fun toString(): String

    fun <T : NEType?> `as`(type: Class<T>): T
}
