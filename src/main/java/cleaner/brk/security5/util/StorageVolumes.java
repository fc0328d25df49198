/*
 * Wraps StorageManager's getVolumeList, which is reached by reflection. The method is looked up
 * once in the constructor and invoked on each getVolumeList call; any failure there yields null.
 */
package cleaner.brk.security5.util;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class StorageVolumes {
	private Context context;
	private StorageManager storageManager;

	public StorageVolumes(Context context) {
		this.context = context;

		// With a null context the manager and method stay null. getVolumeList then fails inside
		// its catch and returns null.
		if (this.context != null) {
			storageManager = (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
			try {
				volumeListMethod = storageManager.getClass().getMethod(
						"getVolumeList");
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	private Method volumeListMethod;

	public Object[] getVolumeList() {
		Object[] result = null;
		try {
			// Returns null when the method was not found or the call throws. Callers check for
			// null before iterating.
			result = (Object[]) volumeListMethod.invoke(storageManager);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
