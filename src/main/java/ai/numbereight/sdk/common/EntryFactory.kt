/*
 * Builds each named BackgroundLooper at Thread.MIN_PRIORITY, as a function object.
 */
package ai.numbereight.sdk.common

internal object EntryFactory : (String) -> BackgroundLooper {
    override fun invoke(name: String) = BackgroundLooper(name, Thread.MIN_PRIORITY)
}
