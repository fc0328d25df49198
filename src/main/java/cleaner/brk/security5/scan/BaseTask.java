/*
 * Base for background jobs. start runs the task now through TaskScheduler and startDelay runs it
 * after a delay, each only if checkValid passes; otherwise an error is logged and nothing runs.
 */
package cleaner.brk.security5.scan;

import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseTask implements Runnable {

    /**
     * Subclasses read this flag to stop early; nothing in this class sets it.
     */
    protected AtomicBoolean cancelled = new AtomicBoolean(false);

    protected boolean checkValid() {
        return true;
    }

    public final void start() {
        if (!checkValid()) {
            Logger.error(new Exception("Failed check for start environment"));
            return;
        }
        TaskScheduler.run(this);
    }

    public final void startDelay(long delayMillis) {
        if (!checkValid()) {
            Logger.error(new Exception("Failed check for start environment"));
            return;
        }
        TaskScheduler.schedule(delayMillis, this);
    }
}
