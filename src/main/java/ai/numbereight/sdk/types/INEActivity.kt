/*
 * Declares the mutable activity state and mode of transport that NEActivity implements.
 */
package ai.numbereight.sdk.types

interface INEActivity {
    var state: NEActivity.State
    var modeOfTransport: NEActivity.Mode
}
