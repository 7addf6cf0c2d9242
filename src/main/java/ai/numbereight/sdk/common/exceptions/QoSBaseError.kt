/*
 * Open unchecked base for QoS errors, with an optional message.
 */
package ai.numbereight.sdk.common.exceptions

open class QoSBaseError : RuntimeException {
    constructor() : super()
    constructor(what: String?) : super(what)
}
