/*
 * Carries a longPress flag, false by default, set through a chainable setter that returns this.
 */
package cleaner.brk.security5.model.events;

public class HomeKeyEvent {
    public boolean longPress = false;

    public HomeKeyEvent setLongPress(boolean longPress) {
        this.longPress = longPress;
        return this;
    }
}
