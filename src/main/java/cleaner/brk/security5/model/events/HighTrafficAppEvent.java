package cleaner.brk.security5.model.events;

import cleaner.brk.security5.model.pojo.AppSpeed;

public class HighTrafficAppEvent {
    public AppSpeed app;

    public HighTrafficAppEvent(AppSpeed app) {
        // Keeps a new AppSpeed built from the argument, never the argument itself.
        this.app = new AppSpeed(app);
    }
}
