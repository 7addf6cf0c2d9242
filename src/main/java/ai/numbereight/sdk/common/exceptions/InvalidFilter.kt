/*
 * Checked exception for an invalid filter, with an optional message.
 */
package ai.numbereight.sdk.common.exceptions

class InvalidFilter : Exception {
    constructor() : super()
    constructor(what: String?) : super(what)
}
