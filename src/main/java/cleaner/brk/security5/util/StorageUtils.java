/*
 * Reads storage volumes through reflection and reports removable volumes' paths and summed
 * capacity. It falls back to the primary external storage directory on API level 10 and below.
 */
package cleaner.brk.security5.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import cleaner.brk.security5.stats.Logger;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {
	public static String getStorageVolumePath(Object storageVolume) {
		String result = "";
		try {
			// Calls getPath by reflection, because the volume is passed as a plain Object. Any
			// failure returns an empty string.
			Method getterPath = storageVolume.getClass().getMethod("getPath");
			result = (String) getterPath.invoke(storageVolume);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static boolean getStorageVolumeRemovable(Object storageVolume) {
		boolean isRemovable = false;
		try {
			Method getterRemove = storageVolume.getClass().getMethod(
					"isRemovable");
			// Any reflection failure, or a null result that fails to unbox, leaves the value
			// false, so that volume is treated as not removable.
			isRemovable = (Boolean) getterRemove.invoke(storageVolume);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isRemovable;
	}

	private static long getPathTotalSize(String path) {
		long total = 0l;
		try {
			final StatFs stat = new StatFs(path);
			// Block size is held as a long, so the product is computed in 64 bits and large
			// volumes do not overflow. An unreadable path gives 0.
			final long blockSize = stat.getBlockSize();
			total = stat.getBlockCount() * blockSize;
		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
		return total;
	}

	public static long getExternalStorageTotalSize(Context context) {
		long total = 0l;
		try {
			try {
				// Newer platforms sum every removable volume and skip the non-removable ones.
				// Example: removable volumes of 16 GB and 32 GB plus internal storage give 48 GB.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					StorageVolumes volumes = new StorageVolumes(context);
					Object[] volumeList = volumes.getVolumeList();
					if (volumeList != null) {
						for (Object volume : volumeList) {
							if (getStorageVolumeRemovable(volume)) {
								total += getPathTotalSize(getStorageVolumePath(volume));
							}
						}
					}
				} else {
					String path = Environment.getExternalStorageDirectory()
							.getPath();
					total = getPathTotalSize(path);
				}
			} catch (Exception e) {
				// An exception part way through the loop keeps the sizes already added. The outer
				// Throwable catch also swallows Errors and returns that partial total.
				Logger.error(e);
			}
		} catch (Throwable ignored) {
		}
		return total;
	}

	public static List<String> getExternalStoragePaths(Context context) {
		List<String> paths = new ArrayList<String>();
		try {
			try {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					StorageVolumes volumes = new StorageVolumes(context);
					Object[] volumeList = volumes.getVolumeList();
					if (volumeList != null) {
						for (Object volume : volumeList) {
							if (getStorageVolumeRemovable(volume)) {
								String p = getStorageVolumePath(volume);
								File file = new File(p);
								// A volume is listed only if its path currently exists as a
								// directory, which drops unmounted volumes. Order follows the
								// volume list.
								if (file.exists() && file.isDirectory()) {
									paths.add(p);
								}
							}
						}
					}
				} else {
					File file = Environment.getExternalStorageDirectory();
					if (file.exists() && file.isDirectory()) {
						paths.add(file.getAbsolutePath());
					}
				}
			} catch (Exception e) {
				Logger.error(e);
			}
		} catch (Throwable ignored) {
		}
		return paths;
	}
}
