/*
 * Decides whether a hot dot reminder should show and which feature and MainActivity page it points
 * to, from per-feature last-use timestamps kept in AppPrefs. setLastHotDotInfo stores the shown
 * feature and time when applyCount with 1 succeeds, and resetHotDotInfo clears it only when passed
 * that same feature. getHotDotFeaturePageInfo and getBackDestIntent turn stored state into a page
 * index.
 */
package cleaner.brk.security5.manager;

import android.content.Context;
import android.content.Intent;

import cleaner.brk.security5.activity.MainActivity;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.model.repo.SecurityProblemDao;
import cleaner.brk.security5.util.DateUtils;
import cleaner.brk.security5.util.IntentUtils;

public class HotDotHelper {

    /**
     * Targets the first feature not run today: junk clean gives 0, then security scan gives 2; if
     * both ran today the target is 1.
     */
    public static Intent getBackDestIntent(Context context) {
        Intent intent = IntentUtils.createActivityStartIntent(context, MainActivity.class);
        if(!DateUtils.isToday(AppPrefs.getLong("last_junk_clean", 0L))) {
            intent.putExtra("jump_target", 0);
        } else if(!DateUtils.isToday(AppPrefs.getLong("last_security_scan", 0L))) {
            intent.putExtra("jump_target", 2);
        } else {
            intent.putExtra("jump_target", 1);
        }
        return intent;
    }

    public static boolean shouldShowHotDot() {
        boolean showHotDot = false;
        // At most once a day, and only inside a window from the getTodayZeroTime value plus 13 h
        // (46,800,000 ms) to plus 22 h (79,200,000 ms), both ends inclusive.
        if(!DateUtils.isToday(AppPrefs.getLong("last_show_hot_dot_time", 0L))) {
            long fromTime = DateUtils.getTodayZeroTime() + 13 * 60 * 60 * 1000;
            long toTime = DateUtils.getTodayZeroTime() + 22 * 60 * 60 * 1000;
            if(System.currentTimeMillis() >= fromTime && System.currentTimeMillis() <= toTime) {
                // Any one of these five features not run today is enough to show the dot.
                if(!DateUtils.isToday(AppPrefs.getLong("last_junk_clean", 0L)) ||
                        !DateUtils.isToday(AppPrefs.getLong("last_boost_time", 0L)) ||
                        !DateUtils.isToday(AppPrefs.getLong("last_battery_save", 0L)) ||
                        !DateUtils.isToday(AppPrefs.getLong("last_cooler_time", 0L)) ||
                        !DateUtils.isToday(AppPrefs.getLong("last_security_scan", 0L))) {
                    showHotDot = true;
                }
            }
        }
        return showHotDot;
    }

    public static int getHotDotFeature() {
        // 1 means neither a full nor a half junk clean ran today; 16 means no unhandled security
        // problem and no scan today; 0 means nothing to point at.
        if(!DateUtils.isToday(AppPrefs.getLong("last_junk_clean", 0L))
                && !DateUtils.isToday(AppPrefs.getLong("last_half_junk_clean", 0L))) {
            return 1;
        } else if(SecurityProblemDao.getUnHandleProblem().size() == 0 && !DateUtils.isToday(AppPrefs.getLong("last_security_scan", 0L))) {
            return 16;
        }
        return 0;
    }

    public static void resetHotDotInfo(int feature) {
        int lastHotDotFeature = AppPrefs.getInt("last_hot_dot_feature", 0);
        // A feature other than the stored one leaves the stored feature and the count untouched.
        if(lastHotDotFeature == feature) {
            AppPrefs.setInt("last_hot_dot_feature", 0);
            thirdparty.a.c_2.applyCount(ApplicationEx.getInstance(), 0);
            Logger.logDebug("hotDot", "resetHotDotInfo: " + feature);
        }
    }

    public static void setLastHotDotInfo(int feature) {
        // Time and feature are stored only when applyCount returns true, so a failed call lets the
        // dot be tried again the same day.
        if(thirdparty.a.c_2.applyCount(ApplicationEx.getInstance(), 1)){
            AppPrefs.setLong("last_show_hot_dot_time", System.currentTimeMillis());
            AppPrefs.setInt("last_hot_dot_feature", feature);
            Logger.logDebug("hotDot", "setLastHotDotInfo: " + feature);
        }else{
            Logger.logDebug("hotDot", "setLastHotDotInfo failed: " + feature);
        }
    }

    public static int getHotDotFeaturePageInfo() {
        int lastHotDotFeature = AppPrefs.getInt("last_hot_dot_feature", 0);
        // Stored 1 maps to page 0, 2 to page 1 and 16 to page 2; 0 or any other value falls back
        // to default_show_page, whose default is 1.
        if(1 == lastHotDotFeature) {
            return 0;
        } else if(2 == lastHotDotFeature) {
            return 1;
        } else if(16 == lastHotDotFeature) {
            return 2;
        } else {
            return AppPrefs.getInt("default_show_page",1);
        }
    }

}
