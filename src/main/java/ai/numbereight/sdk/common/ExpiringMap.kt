package ai.numbereight.sdk.common

import android.os.SystemClock
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * A map whose entries expire once they are older than a maximum age.
 * Expired entries are evicted whenever the map is accessed, and optionally by a scheduled cleanup task.
 *
 * @param K The key type
 * @param V The value type
 */
class ExpiringMap<K, V> private constructor(private val listener: ((K, V) -> Unit)?, private val maxAgeMillis: Long) : MutableMap<K, V> {
    private val storage = mutableMapOf<K, V>()
    /**
     * Holds the elapsedRealtime at which each key was last put.
     */
    private val insertedAt: MutableMap<K, Long> = mutableMapOf()

    /**
     * Remove all values from the map that are known to be expired
     */
    private fun evictExpired() {
        // elapsedRealtime counts from boot, including deep sleep, so wall-clock changes do not
        // alter entry ages.
        val now = SystemClock.elapsedRealtime()
        // filter builds a separate map, so remove() below can change insertedAt without disturbing
        // this iteration. A maxAgeMillis of 0 or less means entries never expire. Example: put at
        // 10_000 with a max age of 5_000 expires once now reaches 15_000.
        val expired = insertedAt.filter {
            maxAgeMillis > 0 && (it.value + maxAgeMillis) <= now
        }
        for (entry in expired) {
            // Going through remove() makes the listener fire for every expired entry.
            remove(entry.key)
        }
    }

    /**
     * Clears all entries in the map making it empty
     */
    override fun clear() {
        // Iterate over a copy, as remove() modifies the underlying map
        storage.keys.toList().forEach {
            // Each removal notifies the listener, which clearing storage directly would not.
            remove(it)
        }
    }

    /**
     * Check whether the map contains a key
     *
     * @param key The key to check with
     * @return true if present
     */
    override fun containsKey(key: K): Boolean {
        evictExpired()
        return storage.containsKey(key)
    }

    /**
     * Check whether the map contains a value
     *
     * @param value The value to check with
     * @return true if present
     */
    override fun containsValue(value: V): Boolean {
        evictExpired()
        return storage.containsValue(value)
    }

    /**
     * Get all the non-expired entries of the map as a set
     *
     * @return The current set of entries
     */
    override val entries: MutableSet<MutableMap.MutableEntry<K, V>>
        get() {
            evictExpired()
            return storage.entries
        }

    /**
     * Get all the non-expired keys of the map as a set
     *
     * @return The current set of keys
     */
    override val keys: MutableSet<K>
        get() {
            evictExpired()
            return storage.keys
        }

    /**
     * Get the size of the map, calling this will evict all expired entries from the map and return the number remaining
     *
     * @return The size of the map
     */
    override val size: Int
        get() {
            evictExpired()
            return storage.size
        }

    /**
     * Get a list of non-expired values held in the map
     *
     * @return The list of values in the map
     */
    override val values: MutableCollection<V>
        get() {
            evictExpired()
            return storage.values
        }

    /**
     * Get the non-expired value associated with a key, if it exists
     *
     * @param key The key
     * @return The value held in the map, if any
     */
    override fun get(key: K): V? {
        evictExpired()
        return storage[key]
    }

    /**
     * Check whether the map is empty, calling this will evict all expired entries from the map
     *
     * @return true if the map is now empty
     */
    override fun isEmpty(): Boolean {
        evictExpired()
        return storage.isEmpty()
    }

    /**
     * Put a new value into the map
     *
     * @param key The key
     * @param value The value to assign to the key
     * @return The old value held in the map, if any
     */
    override fun put(key: K, value: V): V? {
        // Overwriting the timestamp restarts the age of a key that is put again.
        insertedAt[key] = SystemClock.elapsedRealtime()
        return storage.put(key, value)
    }

    /**
     * Add all entries from another map into this one
     *
     * @param from The other map
     */
    override fun putAll(from: Map<out K, V>) {
        // Every key in the batch shares one timestamp, so they all expire together.
        val now = SystemClock.elapsedRealtime()
        insertedAt.putAll(from.keys.associateWith { now })
        storage.putAll(from)
    }

    /**
     * Remove an entry from the map if it exists, the removal listener will be called if the entry existed
     *
     * @param key The key of the entry to remove
     * @return The value of the entry removed, if any
     */
    override fun remove(key: K): V? {
        val value = storage.remove(key)
        if (value != null) {
            insertedAt.remove(key)
            listener?.invoke(key, value)
        }
        return value
    }

    /**
     * Class representing an instance of an ExpiringMap Builder
     */
    class Builder<K, V> {
        /**
         * With these zero defaults entries never expire and no cleanup is scheduled.
         */
        private var maxAgeMillis: Long = 0
        private var cleanupIntervalMillis: Long = 0
        private var listener: ((K, V) -> Unit)? = null

        /**
         * Set a removal listener to be called each time an entry is removed from the map
         *
         * @param listener The listener to set
         * @return The builder instance
         */
        fun setListener(listener: (K, V) -> Unit): Builder<K, V> {
            this.listener = listener
            return this
        }

        /**
         * Set the interval at which expired entries are cleaned up from the map
         *
         * @param time The interval
         * @param unit The unit to measure the interval in
         * @return The builder instance
         */
        fun setCleanupInterval(time: Long, unit: TimeUnit): Builder<K, V> {
            // The conversion truncates, so anything under a millisecond becomes 0 and no cleanup
            // is scheduled.
            this.cleanupIntervalMillis = TimeUnit.MILLISECONDS.convert(time, unit)
            return this
        }

        /**
         * Set the maximum age for entries in the map
         *
         * @param time The maximum age
         * @param unit The unit to measure the age in
         * @return The builder instance
         */
        fun setMaxAge(time: Long, unit: TimeUnit): Builder<K, V> {
            // The conversion truncates, so anything under a millisecond becomes 0, which means
            // entries never expire.
            this.maxAgeMillis = TimeUnit.MILLISECONDS.convert(time, unit)
            return this
        }

        /**
         * Build an instance of the map from the current builder instance
         *
         * @return A new ExpiringMap based on the builder
         */
        fun build(): ExpiringMap<K, V> {
            val map = ExpiringMap<K, V>(listener = listener, maxAgeMillis = maxAgeMillis)
            if (cleanupIntervalMillis > 0) {
                val timer = Timer()
                val cleanupTask = ExpiryTask(map)
                // Runs every cleanupIntervalMillis, the first time one interval after build().
                timer.schedule(cleanupTask, cleanupIntervalMillis, cleanupIntervalMillis)
            }
            return map
        }

        /**
         * Nested in ExpiringMap, so it may call the private evictExpired(). The star projection is
         * enough because eviction needs no key or value types.
         */
        private class ExpiryTask(private val map: ExpiringMap<*, *>) : TimerTask() {
            override fun run() {
                map.evictExpired()
            }
        }
    }
}
