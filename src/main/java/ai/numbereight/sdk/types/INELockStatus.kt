/*
 * Declares one mutable lock status state taken from NELockStatus.State.
 */
package ai.numbereight.sdk.types

interface INELockStatus {
    var state: NELockStatus.State
}
