package ai.numbereight.sdk.types

/**
 * A fresh NESignal carries the native defaults: the sensors use its strength, base station ID
 * and remote address as their fallbacks.
 */
class NESignal() : NEType(), INESignal {
    override var strength: Int
        external get
        external set
    override var localAddress: String
        external get
        external set
    override var remoteAddress: String
        external get
        external set
    override var gatewayAddress: String
        external get
        external set
    override var baseStationID: String
        external get
        external set

    constructor(baseStationID: String, strength: Int) : this() {
        this.baseStationID = baseStationID
        this.strength = strength
    }

    protected external override fun create()
    protected external override fun destroy()

    companion object {
        @JvmStatic
        external fun unserialize(serialized: String): NESignal
    }
}
