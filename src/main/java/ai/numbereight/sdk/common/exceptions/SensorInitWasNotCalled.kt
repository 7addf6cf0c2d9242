/*
 * Checked exception signalling that sensor init was not called, with an optional message.
 */
package ai.numbereight.sdk.common.exceptions

class SensorInitWasNotCalled : Exception {

    constructor() : super()
    constructor(what: String?) : super(what)
}
