/*
 * Runnable posted to the background Looper that registers the LooperAsyncService singleton and
 * wakes the thread waiting in runOnLooperAndWait.
 */
package ai.numbereight.sdk.platform;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

final class LooperRegisterTask implements Runnable {
    final ReentrantLock lock;
    final Condition condition;

    /**
     * Runs this operation on the Looper.
     */
    @Override
    public final void run() {
        // Blocks until the posting thread is inside await, so the signal below always reaches it.
        lock.lock();

        try {
            LooperAsyncService.registerWithService(LooperAsyncService.INSTANCE);
            condition.signal();
        } finally {
            lock.unlock();
        }
    }

    LooperRegisterTask(ReentrantLock lock, Condition condition) {
        this.lock = lock;
        this.condition = condition;
    }
}
