/*
 * Records in createdAt the wall-clock milliseconds at which each instance was constructed.
 */
package cleaner.brk.security5.model.events;

public class LanguageChangedEvent {
    public long createdAt = System.currentTimeMillis();
}
