package cleaner.brk.security5.model.events;

public class TimeStamp {
    /**
     * Stores the time exactly as the caller gives it; no unit is enforced here.
     */
    public long time;

    public TimeStamp(long time) {
        this.time = time;
    }
}
