package cleaner.brk.security5.model.events;

/**
 * Pairs a package name with a level. Neither value is checked for null.
 */
public class ScannedAppEvent {
    public enum Level {
        IMPORTANT,
        SYS,
        OTHERS,
        NOTDECISION
    }

    public String packageName;
    public Level level;

    public ScannedAppEvent(String packageName, Level level) {
        this.packageName = packageName;
        this.level = level;
    }
}
