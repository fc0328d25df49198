/*
 * Shows toasts with the application context from any thread, posting to the UI thread when called
 * from elsewhere.
 */
package cleaner.brk.security5.util;

import android.widget.Toast;

import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.thread.TaskScheduler;

public class ToastUtils {
	/**
	 * 显示提示信息
	 */
	public static void showToast(final int id, final int duration) {
		// Toasts must be created on the main thread. A call from another thread is posted there,
		// so the string lookup and display happen later rather than before this method returns.
		if (TaskScheduler.isMainThread()) {
			Toast.makeText(ApplicationEx.getInstance(),
					ResourceUtils.getString(id), duration).show();
		} else {			
			TaskScheduler.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ApplicationEx.getInstance(),
							ResourceUtils.getString(id), duration).show();
				}
			});
		}
	}

	/**
	 * 显示提示信息
	 */
	public static void showToast(final String text, final int duration) {
		// Same thread handling as the resource overload, but the given text is shown directly.
		if (TaskScheduler.isMainThread()) {
			Toast.makeText(ApplicationEx.getInstance(), text, duration)
					.show();
		} else {
			TaskScheduler.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ApplicationEx.getInstance(), text,
							duration).show();
				}
			});
		}
	}
}
