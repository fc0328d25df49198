/*
 * Every static method except isMainThread forwards to one TaskExecutor made when the class is
 * first loaded, so all callers in the app share its threads, timers and queue. Callers never
 * create or hold an executor themselves, and no method here checks its arguments before passing
 * them on.
 */
package cleaner.brk.security5.thread;

import android.os.Looper;

/**
 * Static front over one shared TaskExecutor: background pool, delayed and repeating tasks,
 * the ordered queue thread and the main (UI) looper.
 */
public class TaskScheduler {
    /**
     * Created once, during class initialization; the three constructor arguments are passed
     * through as they stand.
     */
    private static final TaskExecutor executor = new TaskExecutor(4, 8, 2);

    public static void run(Runnable runnable) {
        executor.executeTask(runnable);
    }

    public static void schedule(long delayMs, Runnable runnable) {
        executor.scheduleTask(delayMs, runnable);
    }

    public static void scheduleInQueue(Runnable runnable) {
        executor.scheduleOnQueue(runnable);
    }

    public static void runOnUiThread(Runnable runnable) {
        executor.runTaskOnUiThread(runnable);
    }

    public static void scheduleTaskOnUiThread(long delayMs, Runnable runnable) {
        executor.scheduleTaskOnUiThread(delayMs, runnable);
    }

    public static void scheduleTaskAtFixedRateIgnoringTaskRunningTime(long delayMs, long periodMs, Runnable runnable) {
        executor.scheduleTaskAtFixedRateIgnoringTaskRunningTime(delayMs, periodMs, runnable);
    }

    public static void scheduleTaskAtFixedRateIncludingTaskRunningTime(long delayMs, long periodMs, Runnable runnable) {
        executor.scheduleTaskAtFixedRateIncludingTaskRunningTime(delayMs, periodMs, runnable);
    }

    public static boolean removeScheduledTask(Runnable runnable) {
        return executor.removeScheduledTask(runnable);
    }

    /**
     * Compares the calling thread's looper with the main looper; a worker thread that never
     * prepared a looper gets null from myLooper, so it returns false.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
