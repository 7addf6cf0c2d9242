/*
 * Declares a device position as a mutable state and orientation pair.
 */
package ai.numbereight.sdk.types

interface INEDevicePosition {
    var state: NEDevicePosition.State
    var orientation: NEDevicePosition.Orientation
}
