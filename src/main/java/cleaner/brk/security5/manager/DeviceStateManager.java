package cleaner.brk.security5.manager;

/**
 * Process-wide singleton. LionWorkService only creates it at start; it holds no state yet.
 */
public class DeviceStateManager {
    private static final DeviceStateManager instance = new DeviceStateManager();

    private DeviceStateManager() {
    }

    public static DeviceStateManager getInstance() {
        return instance;
    }
}
