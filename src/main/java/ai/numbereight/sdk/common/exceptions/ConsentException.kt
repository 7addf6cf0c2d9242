/*
 * Security exception for consent failures, optionally carrying a message and an underlying cause.
 */
package ai.numbereight.sdk.common.exceptions

import java.security.GeneralSecurityException

class ConsentException : GeneralSecurityException {

    constructor() : super()
    constructor(what: String?) : super(what)
    constructor(what: String?, cause: Throwable?) : super(what, cause)
}
