/*
 * Under NumberEight's lock, stops the daemon and its logging, then starts both again and tells
 * each queued start listener whether the restart succeeded or failed on consent, before emptying
 * the queue. If there is no daemon, nothing happens and the listeners stay queued.
 */
package ai.numbereight.sdk

import ai.numbereight.sdk.common.exceptions.ConsentException
import ai.numbereight.sdk.platform.startLogging
import ai.numbereight.sdk.platform.stopLogging

/**
 * Restart the daemon and notify the start listeners of the result.
 */
internal object DaemonRestarter : Runnable {

    override fun run() {

        with (NumberEight) {

            synchronized(lock) {

                // Stop the daemon, then start it again:
                daemon?.apply {
                    stop()
                    stopLogging()
                    // This is cleared before the restart, so a ConsentException from start leaves
                    // isStarted false.
                    started = false
                    try {
                        startLogging(context)
                        start()
                        started = true
                        startListeners.forEach {
                            it.onSuccess()
                        }
                    } catch (e: ConsentException) {
                        startListeners.forEach {
                            it.onFailure(e)
                        }
                    }
                    // The queue is emptied after either outcome, so no listener is notified twice.
                    startListeners.clear()
                }
            }
        }
    }
}
