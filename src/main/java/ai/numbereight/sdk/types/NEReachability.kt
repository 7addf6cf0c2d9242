/*
 * Describes network reachability through native accessors on the object NEType creates. It covers
 * overall quality, slowness, metering, internet access, the cellular data, cellular radio and
 * Wi-Fi states, and a flag byte. isGood and the three is…On properties have no setter here.
 * unserialize restores an instance from its serialized form.
 */
package ai.numbereight.sdk.types

/**
 * All state lives natively, so every accessor of INEReachability is external.
 */
class NEReachability : NEType(), INEReachability {
    override val isGood: Boolean
        external get
    override var isSlow: Boolean
        external get
        external set
    override var isMetered: Boolean
        external get
        external set

    /**
     * Internet access is a setter and getter pair, not a property; the tests publish reachability
     * after calling setInternet(true).
     */
    external override fun setInternet(value: Boolean)
    external override fun hasInternet(): Boolean

    override var cellDataState: CellDataState
        external get
        external set
    override var cellState: CellState
        external get
        external set
    override var wifiState: WifiState
        external get
        external set
    override var flags: Byte
        external get
        external set
    override val isCellDataStateOn: Boolean
        external get
    override val isCellStateOn: Boolean
        external get
    override val isWifiStateOn: Boolean
        external get

    protected external override fun create()
    protected external override fun destroy()

    @Suppress("unused")
    enum class CellDataState {
        Unknown, Disconnected, Connected
    }

    @Suppress("unused")
    enum class CellState {
        Unknown, Off, NoService, InService
    }

    @Suppress("unused")
    enum class WifiState {
        Unknown, Off, Disconnected, Connected
    }

    companion object {
        @JvmStatic
        external fun unserialize(serialized: String): NEReachability
    }
}
