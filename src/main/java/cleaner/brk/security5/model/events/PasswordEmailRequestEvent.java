/*
 * Carries the single Android View reference passed to its constructor.
 */
package cleaner.brk.security5.model.events;

import android.view.View;

public class PasswordEmailRequestEvent {
    public View view;

    public PasswordEmailRequestEvent(View view){
        this.view = view;
    }
}
