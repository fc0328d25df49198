package cleaner.brk.security5.scan;

public class ActivityDayReportTask extends BaseTask {

    public interface PostFinishListener {
        public void postFinish(boolean success);
    }

    PostFinishListener callback;

    /**
     * Optional listener. Returns this so the call can be chained before start.
     */
    public ActivityDayReportTask setCallback(PostFinishListener callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void run() {
    }
}
