/*
 * Checked security exception signalling denied access, with an optional message.
 */
package ai.numbereight.sdk.common.exceptions

import java.security.GeneralSecurityException

class AccessDenied : GeneralSecurityException {

    constructor() : super()
    constructor(what: String?) : super(what)
}
