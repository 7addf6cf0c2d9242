package ai.numbereight.sdk.common

/**
 * Every key retrieved from this registry maps to a value which is created when it is first
 * retrieved and then subsequently returned.
 *
 * This is a read-only view; attempted mutations throw an [UnsupportedOperationException].
 */
val registry: Map<String, BackgroundLooper> = ReadOnlyLazyMap()
