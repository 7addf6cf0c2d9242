/*
 * Declares a two-dimensional coordinate as mutable latitude and longitude doubles.
 */
package ai.numbereight.sdk.types

interface INELocationCoordinate2D {
    var latitude: Double
    var longitude: Double
}
