/*
 * Declares a mutable connection state, which NEConnection implements with range-checked native
 * storage.
 */
package ai.numbereight.sdk.types

interface INEConnection {
    var state: NEConnection.State
}
