package cleaner.brk.security5.model.events;

import cleaner.brk.security5.model.pojo.TrafficStats2;

/**
 * Holds a TrafficStats2 reference, stored by reference rather than copied.
 */
public class ProblemHolder {
    public TrafficStats2 problem;

    public ProblemHolder(TrafficStats2 problem) {
        this.problem = problem;
    }
}
