/*
 * Pairs a list of names, stored as the caller's reference, with a checked flag; the one-argument
 * constructor sets checked to true.
 */
package cleaner.brk.security5.model.events;

import java.util.ArrayList;

public class NameList {
    public ArrayList<String> names;
    public boolean checked;

    public NameList(ArrayList<String> names) {
        this.names = names;
        this.checked = true;
    }

    public NameList(ArrayList<String> names, boolean checked) {
        this.names = names;
        this.checked = checked;
    }
}
