/*
 * Declares an empty class whose instances carry no fields or data.
 */
package cleaner.brk.security5.model.events;

public class ConfigUpdatedEvent {
}
