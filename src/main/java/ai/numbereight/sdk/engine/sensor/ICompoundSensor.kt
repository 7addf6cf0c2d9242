/*
 * Narrows ISensor so callers know init may throw RequirementNotFound.
 */
package ai.numbereight.sdk.engine.sensor

import ai.numbereight.sdk.common.exceptions.RequirementNotFound

interface ICompoundSensor : ISensor {
    @Throws(RequirementNotFound::class)
    override fun init()
}
