@file:JvmName("AudiencesExtensionKt")

package ai.numbereight.insights

/**
 * Provides the {@link AudiencesExtension} instance from {@link Insights}.
 *
 * @see [AudiencesExtension]
 */
val Insights.ext: AudiencesExtension
    get() = AudiencesExtension
