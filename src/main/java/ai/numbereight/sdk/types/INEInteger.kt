/*
 * Declares one mutable Int value property for the types that implement it.
 */
package ai.numbereight.sdk.types

interface INEInteger {
    var value: Int
}
