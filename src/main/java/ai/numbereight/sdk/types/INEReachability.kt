/*
 * Declares network reachability: overall and internet checks, slow and metered flags, cell and
 * Wi-Fi states each with an on-check, and a raw flags byte.
 */
package ai.numbereight.sdk.types

interface INEReachability {
    val isGood: Boolean
    var isSlow: Boolean
    var isMetered: Boolean
    fun setInternet(value: Boolean)
    fun hasInternet(): Boolean
    var cellDataState: NEReachability.CellDataState
    var cellState: NEReachability.CellState
    var wifiState: NEReachability.WifiState
    var flags: Byte
    val isCellDataStateOn: Boolean
    val isCellStateOn: Boolean
    val isWifiStateOn: Boolean
}
