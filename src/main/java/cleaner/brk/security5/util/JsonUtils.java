/*
 * Each getter returns def when json is null, the key is missing or the value has the wrong type,
 * so nested lookups can be chained without null checks.
 */
package cleaner.brk.security5.util;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lookups that return the default instead of throwing (also for a null object). */
public class JsonUtils {
    public static int getInt(JSONObject json, String key, int def) {
        // optInt also converts numeric strings, so "12" gives 12.
        return json == null ? def : json.optInt(key, def);
    }

    public static JSONObject getJSONObject(JSONObject json, String key, JSONObject def) {
        JSONObject value = json == null ? null : json.optJSONObject(key);
        return value == null ? def : value;
    }

    public static JSONArray getJSONArray(JSONObject json, String key, JSONArray def) {
        JSONArray value = json == null ? null : json.optJSONArray(key);
        return value == null ? def : value;
    }
}
