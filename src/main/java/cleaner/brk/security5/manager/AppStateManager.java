package cleaner.brk.security5.manager;

/**
 * Process-wide singleton. LionWorkService only creates it at start; it holds no state yet.
 */
public class AppStateManager {
    private static final AppStateManager instance = new AppStateManager();

    private AppStateManager() {
    }

    public static AppStateManager getInstance() {
        return instance;
    }
}
