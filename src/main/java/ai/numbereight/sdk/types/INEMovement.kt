/*
 * Declares one mutable movement state taken from NEMovement.State.
 */
package ai.numbereight.sdk.types

interface INEMovement {
    var state: NEMovement.State
}
