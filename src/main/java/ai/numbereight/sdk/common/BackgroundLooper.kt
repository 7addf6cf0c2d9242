package ai.numbereight.sdk.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread

/**
 * A class to start a new daemon thread running a looper
 *
 * @param name The name of the thread
 * @param priority The priority of the thread
 */
class BackgroundLooper(name: String, priority: Int) {
    /**
     * The underlying thread attached to the looper held by this instance
     */
    val thread: Thread by lazy(LazyThreadSafetyMode.PUBLICATION) { looper.thread }

    /**
     * A handler for the looper held in this object
     */
    val handler: Handler by lazy(LazyThreadSafetyMode.PUBLICATION) { Handler(looper) }

    /**
     * The underlying looper of this background looper instance
     */
    val looper: Looper by lazy(LazyThreadSafetyMode.SYNCHRONIZED, LooperStarter(name, priority))

    /**
     * Starts the thread and returns the looper prepared on it
     */
    private class LooperStarter(private val name: String, private val priority: Int) : () -> Looper {
        override fun invoke(): Looper {
            // The lazy delegate runs this once under SYNCHRONIZED, so each instance starts only
            // one thread.
            val lock = ReentrantLock()
            val condition = lock.newCondition()
            var looper: Looper? = null
            // The caller holds the lock before starting the thread. The new thread therefore
            // cannot signal until await() releases the lock, so the signal is not missed.
            lock.lock()
            try {
                thread(name = name, priority = priority, isDaemon = true) {
                    Looper.prepare()
                    lock.lock()
                    try {
                        looper = Looper.myLooper()
                        condition.signal()
                    } finally {
                        lock.unlock()
                    }
                    // loop() blocks for the life of the thread, so it must come after the looper
                    // is handed back.
                    Looper.loop()
                }
                // Block until the Looper has been created; await can also return spuriously
                while (looper == null) {
                    condition.await()
                }
            } finally {
                lock.unlock()
            }
            // Fall back to the main looper if the thread provided none
            return looper ?: Looper.getMainLooper()
        }
    }

    /**
     * getValue throws NoSuchElementException when registry has no entry for the name.
     */
    companion object {
        /**
         * Gets the instance of the daemon background looper
         *
         * @return daemon background looper
         */
        fun daemon(): BackgroundLooper = registry.getValue("NE Daemon")

        /**
         * Gets the instance of the core background looper
         *
         * @return core background looper
         */
        fun core(): BackgroundLooper = registry.getValue("NE Core")
    }
}
