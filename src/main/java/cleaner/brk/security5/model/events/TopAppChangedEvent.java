package cleaner.brk.security5.model.events;

/**
 * Stores the new and the previous foreground package. Neither one is checked for null.
 */
public class TopAppChangedEvent {
    public String packageName;
    public String lastPackageName;

    public TopAppChangedEvent(String packageName, String lastPackageName) {
        this.packageName = packageName;
        this.lastPackageName = lastPackageName;
    }
}
