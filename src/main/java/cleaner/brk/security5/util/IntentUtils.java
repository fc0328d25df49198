/*
 * Builds Intents for starting activities and always sets a "parent_type" extra. The extra is empty
 * by default, or set to the caller's value.
 */
package cleaner.brk.security5.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cleaner.brk.security5.activity.AppDetailActivity;

public class IntentUtils {
	public static Intent createActivityStartIntent(Context context,
			Class activity) {
		Intent intent = new Intent(context, activity);
		intent.putExtra("parent_type", "");
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
		// is not an Activity, such as a service or the application.
		if (!Activity.class.isAssignableFrom(context.getClass())) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	public static Intent createActivityStartIntentWithFrom(Context context,
			Class activity, String from) {
		Intent intent = createActivityStartIntent(context, activity);
		// Replaces the empty "parent_type" set by createActivityStartIntent with the caller's
		// value.
		intent.putExtra("parent_type", from);
		return intent;
	}

	public static void showAppDetailPage(Activity activity, int pageType,
			String pkgName, boolean isSystem, String parentType) {
		// Started from an activity, so no new-task flag is needed.
		Intent intent = new Intent(activity, AppDetailActivity.class);
		// The detail page reads these four extras by their keys, so these names must match the
		// ones it reads.
		intent.putExtra("package_name", pkgName);
		intent.putExtra("detail_type", pageType);
		intent.putExtra("is_system", isSystem);
		intent.putExtra("parent_type", parentType);
		activity.startActivity(intent);
	}
}
