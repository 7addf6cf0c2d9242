/*
 * Declares a situation as a mutable pair of major and minor categories.
 */
package ai.numbereight.sdk.types

interface INESituation {
    var major: NESituation.Major
    var minor: NESituation.Minor
}
