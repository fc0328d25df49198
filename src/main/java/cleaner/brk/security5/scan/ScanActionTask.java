/*
 * Base for one scan step that reports its progress to a ScanActionListener on the UI thread.
 * Subclasses call responseStart, responseUpdated and responseFinish in that order from run. The
 * state field moves from -1 to 1, 2 and 3, or to 4 on error, and each call is ignored when the
 * state is not one it expects. Every report carries a fresh result from getResponseResult, stamped
 * with state, minimum duration and action type. A timeout armed at start calls responseError
 * unless responseFinish removes it first.
 */
package cleaner.brk.security5.scan;

import android.content.Context;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.model.pojo.ScanActionResult;
import cleaner.brk.security5.thread.TaskScheduler;

public abstract class ScanActionTask extends BaseTask {

    public interface ScanActionListener {
        void onError(ScanActionResult result);

        void onScanActionStart(ScanActionResult result);

        void onScanActionUpdated(ScanActionResult result);

        void onScanActionFinish(ScanActionResult result);
    }

    /**
     * ACTION_NONE:DNS:SSL:ARP::ENCRYPT:ROOT/SPITE/VIRUS
     */
    public enum ScanActionType {
        /**
         * The numeric codes returned by getType do not follow the declaration order.
         */
        ACTION_NONE(-1), ACTION_DNS_SAFE(1), ACTION_WIFI_ENCRYPT(4), ACTION_SSL_SAFE(2), ACTION_ARP_SAFE(3), ACTION_ROOT_SAFE(5), ACTION_SPITE_APP(6), ACTION_VIRUS(7);
        private int typeCode;

        private ScanActionType(int typeCode) {
            this.typeCode = typeCode;
        }

        public int getType() {
            return this.typeCode;
        }
    }

    public void setCallback(ScanActionListener listener) {
        this.listener = listener;
    }

    protected Context context = ApplicationEx.getInstance();

    private ScanActionListener listener;

    protected ScanActionType actionType = ScanActionType.ACTION_NONE;

    /**
     * -1 means not started, 1 started, 2 updated, 3 finished and 4 failed; subclasses'
     * getResponseResult switches on it to pick the message.
     */
    protected int state = -1;

    /**
     * Finish callbacks are delayed so the step seems to last at least this long; zero means no
     * delay.
     */
    protected long minDurationMillis;
    private long startTimeMillis;

    /**
     * Armed on the UI thread at start; if responseFinish has not removed it by then, the timeout
     * runnable calls responseError.
     */
    protected long timeoutMillis = 10 * 1000;

    /**
     * The function should only be called once in a task.
     */
    protected void responseStart() {
        if (state != -1) {
            return;
        }
        state = 1;
        startTimeMillis = System.currentTimeMillis();
        final ScanActionResult result = getResponseResult();
        // The result carries the state, the minimum duration and the action type.
        result.state = state;
        result.minDurationMillis = minDurationMillis;
        result.actionType = actionType;

        TaskScheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener == null)
                    return;
                listener.onScanActionStart(result);
                // The timeout is armed only when a listener exists, so a task without a listener
                // never times out.
                TaskScheduler.scheduleTaskOnUiThread(timeoutMillis, timeoutRunnable);
            }
        });
    }

    protected void responseUpdated() {
        if (state == 1) {
            state = 2;
            final ScanActionResult result = getResponseResult();
            result.state = state;
            result.minDurationMillis = minDurationMillis;
            result.actionType = actionType;
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener == null)
                        return;
                    listener.onScanActionUpdated(result);
                }
            });
        }
    }

    protected void responseFinish() {
        if (state == 2 || state == 1) {
            state = 3;
            final ScanActionResult result = getResponseResult();
            result.state = state;
            result.minDurationMillis = minDurationMillis;
            result.actionType = actionType;

            // Example: with minDurationMillis 5000, finishing 1200 ms after start gives a 3800 ms
            // delay; finishing after 6000 ms gives no delay.
            long timeGap = System.currentTimeMillis() - startTimeMillis;
            long delayMillis = 0;
            if (timeGap < minDurationMillis) {
                delayMillis = minDurationMillis - timeGap;
            }
            // Removing the timeout here keeps it from calling responseError after a finish.
            TaskScheduler.removeScheduledTask(timeoutRunnable);

            TaskScheduler.scheduleTaskOnUiThread(delayMillis, new Runnable() {
                @Override
                public void run() {
                    if (listener == null)
                        return;
                    listener.onScanActionFinish(result);
                }
            });
        }
    }

    public void responseError() {
        if (state == 2 || state == 1) {
            state = 4;
            // The state is already 4 here, so later finish calls are ignored even when there is no
            // listener.
            if (listener == null) {
                return;
            }
            final ScanActionResult result = getResponseResult();
            result.state = state;
            result.minDurationMillis = minDurationMillis;
            result.actionType = actionType;
            TaskScheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listener == null)
                        return;
                    listener.onError(result);
                    // Dropping the listener keeps a finish callback that is already scheduled from
                    // reaching it, since that callback checks for null.
                    listener = null;
                }
            });
        }
    }

    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            responseError();
        }
    };

    public ScanActionTask(ScanActionListener listener) {
        this.listener = listener;
    }

    protected abstract ScanActionResult getResponseResult();
}
