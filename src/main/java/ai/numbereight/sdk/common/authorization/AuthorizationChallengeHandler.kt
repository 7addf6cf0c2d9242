package ai.numbereight.sdk.common.authorization

import android.content.Context

/**
 * Handles requests for authorization.
 *
 * @see DelayedAuthorizationHandler for an implementation.
 */
interface AuthorizationChallengeHandler {

    /**
     * Called once the request is handled. resolve carries no result, so grant state must be
     * checked separately.
     */
    interface Resolver {
        fun resolve()
    }

    /**
     * Use this method to request authorization.
     *
     * @param context Context from which to request authorization.
     * @param permissions Which permissions to request authorization for.
     * @param resolver How it should be resolved.
     */
    fun requestAuthorization(context: Context, permissions: Array<String>, resolver: Resolver)
}
