package cleaner.brk.security5.model.events;

import android.view.View;

/**
 * Holds a View reference exactly as it was passed in.
 */
public class ViewHolder {
    public View view;

    public ViewHolder(View view){
        this.view = view;
    }
}
