/*
 * Declares a single mutable Boolean value, which NEBoolean implements with native accessors.
 */
package ai.numbereight.sdk.types

interface INEBoolean {
    var value: Boolean
}
