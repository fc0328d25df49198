package cleaner.brk.security5.model.events;

/**
 * Mutable wrapper whose package name stays null until it is set.
 */
public class PackageRemovedEvent {
    public String packageName;
}
