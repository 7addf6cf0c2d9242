/*
 * Declares one mutable indoor/outdoor state taken from NEIndoorOutdoor.State.
 */
package ai.numbereight.sdk.types

interface INEIndoorOutdoor {
    var state: NEIndoorOutdoor.State
}
