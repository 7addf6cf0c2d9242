/*
 * Lists the consent options a sensor factory can require. The _begin and _end entries bracket the
 * real options, so the real ordinals start at 1.
 */
package ai.numbereight.sdk.types

enum class ConsentOptionsProperty {
    ConsentOptionsProperty_begin,
    ALLOW_PROCESSING,
    ALLOW_SENSOR_ACCESS,
    ALLOW_STORAGE,
    ALLOW_USE_FOR_AD_PROFILES,
    ALLOW_USE_FOR_PERSONALISED_CONTENT,
    ALLOW_USE_FOR_REPORTING,
    ALLOW_USE_FOR_IMPROVEMENT,
    ALLOW_LINKING_DEVICES,
    ALLOW_USE_OF_DEVICE_INFO,
    ALLOW_USE_FOR_SECURITY,
    ALLOW_USE_FOR_DIAGNOSTICS,
    ALLOW_PRECISE_GEOLOCATION,
    ConsentOptionsProperty_end
}
