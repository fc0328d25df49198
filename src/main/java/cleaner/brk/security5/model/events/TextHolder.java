package cleaner.brk.security5.model.events;

/**
 * Mutable single-text wrapper whose text stays null until it is set.
 */
public class TextHolder {
    public String text;
}
