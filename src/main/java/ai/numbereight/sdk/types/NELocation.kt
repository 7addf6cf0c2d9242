/*
 * A location value whose seven properties all live natively behind external accessors. create and
 * destroy manage that native object, and unserialize rebuilds one from a string.
 */
package ai.numbereight.sdk.types

/**
 * Only the coordinate is set by the constructor; the other fields keep their native defaults
 * until set.
 */
class NELocation(latitude: Double, longitude: Double) : NEType(), INELocation {
    override var horizontalAccuracy: Double
        external get
        external set
    override var verticalAccuracy: Double
        external get
        external set
    override var altitude: Double
        external get
        external set
    override var speed: Double
        external get
        external set
    override var coordinate: NELocationCoordinate2D
        external get
        external set
    override var course: Double
        external get
        external set
    override var floor: Int
        external get
        external set

    init {
        // Builds a separate, natively backed NELocationCoordinate2D and stores it through the
        // external setter. For example, (51.5, -0.1) gives a coordinate with latitude 51.5.
        this.coordinate = NELocationCoordinate2D(latitude, longitude)
    }

    protected external override fun create()
    protected external override fun destroy()

    companion object {
        @JvmStatic
        external fun unserialize(serialized: String): NELocation
    }
}
