package cleaner.brk.security5.model.events;

public class LongPressState {
    public boolean longPress = false;

    /**
     * Returns this, so the setter can be chained when the event is built.
     */
    public LongPressState setLongPress(boolean longPress) {
        this.longPress = longPress;
        return this;
    }
}
