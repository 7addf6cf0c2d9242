/*
 * Registers the singleton with native code from the background Looper thread and blocks the caller
 * until that registration has run. runOnLooperAndWait posts a LooperRegisterTask sharing a lock
 * and condition, and the task calls back into registerWithService and signals the condition.
 */
package ai.numbereight.sdk.platform;

import ai.numbereight.sdk.common.BackgroundLooper;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

/**
 * A tiny Service that registers itself with the native side
 * from a well-known Looper thread.
 */
public final class LooperAsyncService {
  public static final void registerWithService(LooperAsyncService service) {
    service.register();
  }

  @NotNull
  public static final LooperAsyncService INSTANCE;

  public final void runOnLooperAndWait() {
    try {
      final ReentrantLock lock = new ReentrantLock();
      final Condition condition = lock.newCondition();

      // The lock is held before posting, so the task cannot take it and signal until await has
      // released it, which keeps the signal from being lost.
      lock.lock();
      try {
        BackgroundLooper.Companion.core().getHandler()
            .post(new LooperRegisterTask(lock, condition));
        condition.await();
      } finally {
        lock.unlock();
      }
    } catch (Throwable thrown) {
      // Rethrows checked exceptions unchanged without declaring them
      throw sneakyThrow(thrown);
    }

  }

  private native void register();

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private LooperAsyncService() {
  }

  static {
    INSTANCE = new LooperAsyncService();
  }

}
