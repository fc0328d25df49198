package cleaner.brk.security5.model.events;

/**
 * Pairs display text with a level. Neither value is checked for null.
 */
public class Notice {
    public enum Level {
        IMPORTANT,
        SYS,
        OTHERS,
        NOTDECISION
    }

    public String text;
    public Level level;

    public Notice(String text, Level level) {
        this.text = text;
        this.level = level;
    }
}
