package cleaner.brk.security5.scan;

public class RetentionReportTask extends BaseTask {

    public interface PostFinishListener {
        public void postFinish(boolean success);
    }

    PostFinishListener callback;

    /**
     * Optional listener. Returns this so the call can be chained before start.
     */
    public RetentionReportTask setCallback(PostFinishListener callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public void run() {
    }
}
