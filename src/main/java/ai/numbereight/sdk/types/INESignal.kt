/*
 * Declares a signal reading as an integer strength plus local, remote, gateway and base-station
 * identifiers held as strings.
 */
package ai.numbereight.sdk.types

interface INESignal {
    var strength: Int
    var localAddress: String
    var remoteAddress: String
    var gatewayAddress: String
    var baseStationID: String
}
