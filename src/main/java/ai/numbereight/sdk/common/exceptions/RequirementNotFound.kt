/*
 * Checked exception for a missing requirement, with an optional message.
 */
package ai.numbereight.sdk.common.exceptions

class RequirementNotFound : Exception {

    constructor() : super()
    constructor(what: String?) : super(what)
}
