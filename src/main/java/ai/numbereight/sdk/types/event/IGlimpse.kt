/*
 * Read-only contract for a glimpse: its topic, candidate values with confidences, sensor uptime,
 * creation time and serialized form.
 */
package ai.numbereight.sdk.types.event

import ai.numbereight.sdk.types.NEType
import java.util.Date

interface IGlimpse<ValueType: NEType> {
    val topic: String
    val possibilities: List<Glimpse.ValuePair<ValueType>>
    /**
     * Glimpse takes this from the first entry of possibilities.
     */
    val mostProbable: ValueType
    val mostProbableConfidence: Double
    val sensorUptime: Double
    /// The time this glimpse was created at.
    val createdAt: Date
    fun serialize(): String
}
