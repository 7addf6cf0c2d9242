/*
 * Declares a mutable location fix: coordinate, altitude, horizontal and vertical accuracy, speed,
 * course and floor number.
 */
package ai.numbereight.sdk.types

interface INELocation {
    var horizontalAccuracy: Double
    var verticalAccuracy: Double
    var altitude: Double
    var speed: Double
    var coordinate: NELocationCoordinate2D
    var course: Double
    var floor: Int
}
