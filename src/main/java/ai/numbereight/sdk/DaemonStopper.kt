/*
 * Under NumberEight's lock, stops the daemon if one exists and marks the SDK as not started.
 */
package ai.numbereight.sdk

/**
 * Stop the daemon.
 */
internal object DaemonStopper : Runnable {
    override fun run() {
        with(NumberEight) {
            synchronized(lock) {
                daemon?.stop()
                started = false
            }
        }
    }
}
