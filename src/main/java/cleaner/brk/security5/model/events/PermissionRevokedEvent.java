/*
 * Declares an empty class whose instances hold no fields or data.
 */
package cleaner.brk.security5.model.events;

public class PermissionRevokedEvent {
}
