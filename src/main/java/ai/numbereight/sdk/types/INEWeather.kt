/*
 * Declares weather as mutable conditions and temperature values from NEWeather's nested types.
 */
package ai.numbereight.sdk.types

interface INEWeather {
    var conditions: NEWeather.Conditions
    var temperature: NEWeather.Temperature
}
