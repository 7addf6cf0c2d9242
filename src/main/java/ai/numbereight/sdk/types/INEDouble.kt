/*
 * Declares one mutable Double value property for the types that implement it.
 */
package ai.numbereight.sdk.types

interface INEDouble {
    var value: Double
}
