package cleaner.brk.security5.model.events;

/**
 * Carries a toggle's on/off state together with a count. Both fields stay mutable.
 */
public class ToggleState {

    public boolean enabled;

    public int count;

    public ToggleState(boolean enabled , int count){
        this.enabled = enabled;
        this.count = count;
    }
}
