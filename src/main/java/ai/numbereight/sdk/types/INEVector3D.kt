/*
 * Declares a mutable 3D vector with magnitude, squared magnitude and a normalized copy.
 */
package ai.numbereight.sdk.types

interface INEVector3D {
    var x: Double
    var y: Double
    var z: Double
    fun magnitudeSquared(): Double
    fun magnitude(): Double
    fun normalized(): NEVector3D
}
