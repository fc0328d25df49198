/*
 * Marker event with no payload; only its type carries meaning.
 */
package cleaner.brk.security5.model.events;

public class ScreenOffEvent {
}
