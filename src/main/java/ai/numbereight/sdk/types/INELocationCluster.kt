/*
 * Declares a location cluster as an integer ID plus latitude and longitude.
 */
package ai.numbereight.sdk.types

interface INELocationCluster {
    var clusterID: Int
    var latitude: Double
    var longitude: Double
}
