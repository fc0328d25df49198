package cleaner.brk.security5.model.events;

import cleaner.brk.security5.model.pojo.NamedEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ProblemSummary {
    public long count;
    public ArrayList<NamedEntry> problems = new ArrayList<>();
    public long total;

    public ProblemSummary(ArrayList<NamedEntry> problems) {
        if (null != problems && !problems.isEmpty()) {
            // Collections.copy needs a destination at least as long as the source, hence the
            // null-filled list of equal size. The entries themselves are shared, not cloned.
            ArrayList<NamedEntry> tmp = new ArrayList<>(Arrays.asList(new NamedEntry[problems.size()]));
            Collections.copy(tmp, problems);
            this.problems =tmp;
        }
        this.total = 0;
        this.count = 0;
        // total sums timestamps and count sums sizes, so sizes 3 and 5 give a count of 8. Null or
        // empty input leaves both at 0.
        for (NamedEntry pro : this.problems) {
            this.total += pro.timestamp;
            this.count += pro.size;
        }
    }
}
