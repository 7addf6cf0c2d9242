/*
 * Holds a three-dimensional vector natively. The init block stores x, y and z, 0.0 by default,
 * through the native setters. magnitudeSquared, magnitude and normalized are computed natively,
 * and normalized returns an NEVector3D.
 */
package ai.numbereight.sdk.types

class NEVector3D @JvmOverloads constructor(x: Double = 0.0, y: Double = 0.0, z: Double = 0.0) :
    NEType(),
    INEVector3D {
    override var x: Double
        external get
        external set
    override var y: Double
        external get
        external set
    override var z: Double
        external get
        external set

    init {
        this.x = x
        this.y = y
        this.z = z
    }

    external override fun magnitudeSquared(): Double
    external override fun magnitude(): Double
    external override fun normalized(): NEVector3D

    protected external override fun create()
    protected external override fun destroy()

    companion object {
        @JvmStatic
        external fun unserialize(serialized: String): NEVector3D
    }
}
