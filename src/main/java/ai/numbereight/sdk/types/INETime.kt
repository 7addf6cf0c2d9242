/*
 * Declares a time reading as mutable time and day-type values from NETime's nested types.
 */
package ai.numbereight.sdk.types

interface INETime {
    var time: NETime.Time
    var dayType: NETime.Type
}
