package cleaner.brk.security5.model.events;

/**
 * Stores two strings in order. Neither one is checked for null.
 */
public class NamePair {
    public String first;
    public String second;

    public NamePair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
