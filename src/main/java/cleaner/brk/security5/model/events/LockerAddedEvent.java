/*
 * Empty class that LockerAppDao posts on EventBus after saving an app.
 */
package cleaner.brk.security5.model.events;

public class LockerAddedEvent {
    // 私密空间添加通知
}
