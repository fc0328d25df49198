/*
 * Declares a class with no fields or methods; instances carry no data.
 */
package cleaner.brk.security5.model.events;

public class ScreenOnEvent {
}
