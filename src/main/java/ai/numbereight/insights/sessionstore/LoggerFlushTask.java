/*
 * Timer task that, each time it fires, invokes the callback held by the given
 * InsightsLogger.StartCallback; the constructor's flag and error arguments are not stored.
 */
package ai.numbereight.insights.sessionstore;

import ai.numbereight.insights.logging.InsightsLogger;

import java.util.TimerTask;

public final class LoggerFlushTask extends TimerTask {
    public final InsightsLogger.StartCallback flusher;

    public LoggerFlushTask(InsightsLogger.StartCallback callback, boolean flag, Exception error) {
        super();
        flusher = callback;

    }


    @Override
    public void run() {
        flusher.callback.invoke();
    }
}
