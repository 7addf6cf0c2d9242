/*
 * Adapts a Resolver to Runnable so a Handler can post it.
 */
package ai.numbereight.sdk.common.authorization

internal class DelayedResolver(private val resolver: AuthorizationChallengeHandler.Resolver)
    : Runnable {
    override fun run() {
        resolver.resolve()
    }
}
