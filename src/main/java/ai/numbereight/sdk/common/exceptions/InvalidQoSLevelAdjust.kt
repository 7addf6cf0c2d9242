/*
 * Unchecked QoS error for an invalid QoS level adjustment.
 */
package ai.numbereight.sdk.common.exceptions

class InvalidQoSLevelAdjust : QoSBaseError {
    constructor() : super()
    constructor(what: String?) : super(what)
}
