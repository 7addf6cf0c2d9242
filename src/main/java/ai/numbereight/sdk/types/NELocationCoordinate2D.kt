/*
 * A latitude/longitude pair held natively. init writes both arguments through the external
 * setters, latitude first, and no range is checked here. unserialize rebuilds a pair from a
 * string.
 */
package ai.numbereight.sdk.types

class NELocationCoordinate2D(latitude: Double, longitude: Double) : NEType(), INELocationCoordinate2D {
    override var latitude: Double
        external get
        external set
    override var longitude: Double
        external get
        external set

    init {
        this.latitude = latitude
        this.longitude = longitude
    }

    protected external override fun create()
    protected external override fun destroy()

    companion object {
        @JvmStatic
        external fun unserialize(serialized: String): NELocationCoordinate2D
    }
}
