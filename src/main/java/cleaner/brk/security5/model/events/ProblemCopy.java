package cleaner.brk.security5.model.events;

import cleaner.brk.security5.model.pojo.NamedEntry;

public class ProblemCopy {
    public NamedEntry problem;

    public ProblemCopy(NamedEntry problem) {
        // Keeps a new NamedEntry built from the argument, never the argument itself.
        this.problem = new NamedEntry(problem);
    }
}
