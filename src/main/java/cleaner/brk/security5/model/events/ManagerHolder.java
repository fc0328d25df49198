/*
 * Wraps one c_2 reference, set by the constructor and returned unchanged by getManager, with no
 * setter.
 */
package cleaner.brk.security5.model.events;

import com.b.a.a.c_2;

public class ManagerHolder {
    private c_2 manager;

    public ManagerHolder(c_2 manager) {
        this.manager = manager;
    }

    public c_2 getManager() {
        return manager;
    }
}
