/*
 * Checked exception for a closed channel, with an optional message.
 */
package ai.numbereight.sdk.common.exceptions

class ChannelClosed : Exception {

    constructor() : super()
    constructor(what: String?) : super(what)
}
