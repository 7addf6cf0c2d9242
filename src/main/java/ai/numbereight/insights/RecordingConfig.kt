package ai.numbereight.insights

/**
 * Parameters used to configure the recording service.
 *
 * @property deviceId An identifier for the device or user, to be associated with the recorded data.
 *
 * @property uploadWithWifiOnly Whether data should be uploaded only when the
 * device is connected to a WiFi network (true), or always (false).
 *
 * @property initialUploadDelay How long to wait before uploading data for the first time.
 *
 * @property uploadInterval How long to wait between uploads.
 *
 * @property mostProbableOnly If true, then only the most probable value for each topic will be recorded.
 *
 * @property topics Controls which context topics the recording service should record.
 *
 * @property filters Specifies the filter applied to each topic, e.g. `uniq` or `movavg:20s|uniq`.
 */
data class RecordingConfig (
        var deviceId: String? = null,
        var uploadWithWifiOnly: Boolean = false,
        var initialUploadDelay: Long = 3000,
        var uploadInterval: Long = 5 * 60 * 1000,
        var mostProbableOnly: Boolean = true,
        var topics: List<String> = listOf(
                "activity",
                "device_position",
                "indoor_outdoor",
                "reachability",
                "situation",
                "place",
                "time",
                "weather"
        ),
        var filters: Map<String, String> = mapOf(
                "activity" to "movavg:20s|uniq",
                "device_position" to "movavg:10s|uniq",
                "indoor_outdoor" to "movavg:20s|uniq",
                "reachability" to "movavg:20s|uniq",
                "situation" to "uniq",
                "place" to "uniq",
                "time" to "uniq",
                "weather" to "uniq"
        )
)
