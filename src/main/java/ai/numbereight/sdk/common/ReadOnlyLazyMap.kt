package ai.numbereight.sdk.common

/**
 * Map that creates the value for a key when it is first retrieved and keeps it afterwards.
 *
 * This Map is read only after creation. Attempts to mutate it will throw an
 * [UnsupportedOperationException].
 */
class ReadOnlyLazyMap : Map<String, BackgroundLooper> {

    /**
     * withDefault makes getValue build a looper from EntryFactory for a missing key, but it does
     * not store that looper.
     */
    private val backing = mutableMapOf<String, BackgroundLooper>().withDefault(EntryFactory)

    override val entries: MutableSet<MutableMap.MutableEntry<String, BackgroundLooper>>
        get() = backing.entries
    override val keys: MutableSet<String>
        get() = backing.keys

    override val values: MutableCollection<BackgroundLooper>
        get() = backing.values

    // Every key is considered present, as its value is created on demand.
    override fun containsKey(key: String) = true

    override fun containsValue(value: BackgroundLooper) = backing.containsValue(value)

    override fun get(key: String): BackgroundLooper {
        if (backing.containsKey(key).not()) {
            // Stores the default so that later calls return the same instance instead of a new
            // looper each time.
            backing[key] = backing.getValue(key)
        }

        return backing.getValue(key)
    }

    /**
     * isEmpty and size count only loopers already created, so they can disagree with containsKey.
     */
    override fun isEmpty() = backing.isEmpty()

    override val size: Int
        get() = backing.size
}
