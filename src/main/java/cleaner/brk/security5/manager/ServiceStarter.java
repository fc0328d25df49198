/*
 * Checks whether one of three app services is running in the app's main process and starts it when
 * it is not. serviceNames maps each id to the class name that is compared against
 * ActivityManager.getRunningServices. A switch on the same id builds the Intent, and any params
 * are copied into it as string extras.
 */
package cleaner.brk.security5.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import cleaner.brk.security5.service.ForegroundToolBarService;
import cleaner.brk.security5.service.LionWorkService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import thirdparty.daemon.RemoteService;

public class ServiceStarter {

    private static final int LION_SERVICE = 1;
    private static final int MAIN_SERVICE = 2;
    private static final int DAEMON_SERVICE = 3;

    /**
     * Used both to look up the expected class name for an id and, in startAllServiceIfNeed, as the
     * list of ids to try.
     */
    private static SparseArray<String> serviceNames = new SparseArray<String>() {
        {
            put(LION_SERVICE, LionWorkService.class.getName());
            put(MAIN_SERVICE, ForegroundToolBarService.class.getName());
            put(DAEMON_SERVICE, RemoteService.class.getName());
        }
    };

    // start all service if necessary
    public static void startAllServiceIfNeed(Context context) {
        for (int i = 0; i < serviceNames.size(); i++) {
            // Each id is checked and, if needed, started without extras.
            startServiceIfNeed(context, serviceNames.keyAt(i), null);
        }
    }

    public static boolean startServiceIfNeed(Context context, int serviceId,
                                             Map<String, String> params) {
        // start defaults to true, so this overload starts a missing service.
        return startServiceIfNeed(context, serviceId, params, true);
    }

    /**
     * Returns whether the service was already running, not whether a start was sent. With start
     * true and the service stopped, the Intent goes out and false comes back. Passing start false
     * makes the call a pure check.
     */
    public static boolean startServiceIfNeed(Context context, int serviceId,
                                             Map<String, String> params, boolean start) {
        boolean isServiceRunning = false;

        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will report.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        // An unknown id gets an empty name, matches no running service and falls to the default
        // branch, so nothing starts and false is returned.
        String serviceName = serviceNames.get(serviceId, "");

        for (ActivityManager.RunningServiceInfo service : services) {
            // Only a service whose process name equals the package name matches. The same class
            // running in a process such as pkg:remote is not counted as running.
            if (service.process.equals(context.getPackageName())
                    && service.service.getClassName().equals(serviceName)) {
                isServiceRunning = true;
                break;
            }
        }

        if (!isServiceRunning && start) {
            Intent intent = null;
            switch (serviceId) {
                case LION_SERVICE:
                    intent = new Intent(context, LionWorkService.class);
                    break;
                case MAIN_SERVICE:
                    intent = new Intent(context, ForegroundToolBarService.class);
                    break;
                case DAEMON_SERVICE:
                    intent = new Intent(context, RemoteService.class);
                    break;
                default:
                    break;
            }

            if (intent != null) {
                if (params != null) {
                    for (Iterator<Map.Entry<String, String>> iterator = params.entrySet()
                            .iterator(); iterator.hasNext();) {
                        Map.Entry<String, String> entry = iterator.next();
                        intent.putExtra(entry.getKey(), entry.getValue());
                    }
                }
                context.startService(intent);
            }
        }

        return isServiceRunning;
    }
}
