/*
 * Answers every authorization request by calling the resolver 15 seconds later, whatever the
 * context or permissions.
 */
package ai.numbereight.sdk.common.authorization

import android.content.Context
import android.os.Handler

/**
 * Resolves the request after 15 seconds.
 */
class DelayedAuthorizationHandler : AuthorizationChallengeHandler {
    override fun requestAuthorization(
            context: Context,
            permissions: Array<String>,
            resolver: AuthorizationChallengeHandler.Resolver
    ) {
        val delaySeconds: Long = 15
        // Handler() binds to the calling thread's Looper, so the resolver runs on that thread.
        val mainHandler = Handler()
        val onTimeout = DelayedResolver(resolver)

        mainHandler.postDelayed(onTimeout, delaySeconds * 1000)
    }
}
