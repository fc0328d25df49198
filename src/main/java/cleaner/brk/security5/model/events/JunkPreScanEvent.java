package cleaner.brk.security5.model.events;

public class JunkPreScanEvent {
    /**
     * The total junk size in bytes, stored exactly as the caller gives it.
     */
    public long junkSize;

    public JunkPreScanEvent(long junkSize) {
        this.junkSize = junkSize;
    }
}
