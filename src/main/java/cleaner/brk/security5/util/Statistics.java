/*
 * Analytics entry points with empty bodies. Every call returns at once and records nothing.
 */
package cleaner.brk.security5.util;

import android.content.Context;

import java.util.Map;

public class Statistics {
	public static void initStatisticSys() {
	}

	public static void logEvent(String category) {
	}

	public static void logEvent(String category, Map eventMap) {
	}

	public static void logEvent(String category, boolean printTime) {
	}

	public static void endTimedEvent(String event) {
	}

	public static void onStartSession(Context context) {
	}

	public static void onEndSession(Context context) {
	}
}
