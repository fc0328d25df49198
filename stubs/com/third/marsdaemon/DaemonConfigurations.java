// Stand-in for the Mars keep-alive daemon configuration: the two process/service/receiver pairs
// that would keep each other alive. Plain stand-in: the processes are not rebuilt, so nothing is kept.
package com.third.marsdaemon;

public class DaemonConfigurations {
    public DaemonConfigurations(DaemonConfiguration persistentConfig, DaemonConfiguration daemonAssistantConfig,
                                DaemonListener listener) {
    }

    public static class DaemonConfiguration {
        public DaemonConfiguration(String processName, String serviceName, String receiverName) {
        }
    }

    /** Type of the third constructor argument (callers pass null). */
    public interface DaemonListener {
    }
}
