/*
 * Carries one public packageName field, which stays null until a caller assigns it.
 */
package cleaner.brk.security5.model.events;

public class PackageAddedEvent {
    public String packageName;
}
