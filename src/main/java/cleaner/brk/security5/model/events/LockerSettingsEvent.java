package cleaner.brk.security5.model.events;

/**
 * Marker event posted after the locker password, pattern or mode changed.
 */
public class LockerSettingsEvent {
}
