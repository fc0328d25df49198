/*
 * Keeps the PackageInfoManager cache in step with installs and uninstalls, then posts a
 * PackageAddedEvent or PackageRemovedEvent on the default EventBus. The cache is changed before
 * the event is posted, so subscribers already see the new state.
 */
package cleaner.brk.security5.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cleaner.brk.security5.manager.PackageInfoManager;
import cleaner.brk.security5.model.events.PackageAddedEvent;
import cleaner.brk.security5.model.events.PackageRemovedEvent;

import de.greenrobot.event.EventBus;

/**
 * 程序改变广播接收器
 */

public class PackageChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			// The data string has the form "package:com.example.app", so index 1 of the split is
			// the package name.
			String packageName = intent.getDataString().split(":")[1];
			PackageInfoManager.getInstance().removePackageInfo(packageName);
			
			PackageRemovedEvent event = new PackageRemovedEvent();
			event.packageName = packageName;
			EventBus.getDefault().post(event);
		}
		
		// An app update is broadcast as a removal followed by an addition, and neither branch
		// checks EXTRA_REPLACING, so the entry is dropped and then rebuilt.
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			String packageName = intent.getDataString().split(":")[1];
			PackageAddedEvent holder = new PackageAddedEvent();
			holder.packageName = packageName;
			PackageInfoManager.getInstance().addPackageInfo(context, holder.packageName);
			EventBus.getDefault().post(holder);
		}
	}
}
