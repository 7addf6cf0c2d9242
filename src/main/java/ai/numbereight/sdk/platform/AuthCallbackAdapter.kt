/*
 * Wraps a Kotlin lambda as an AuthService.AuthCallback and passes each authUpdated call's
 * arguments to it unchanged.
 */
package ai.numbereight.sdk.platform

import ai.numbereight.sdk.common.exceptions.AuthException

class AuthCallbackAdapter(
    private val callback: (Boolean, AuthException?) -> Unit
) : AuthService.AuthCallback {
    override fun authUpdated(success: Boolean, ex: AuthException?) {
        callback(success, ex)
    }
}
