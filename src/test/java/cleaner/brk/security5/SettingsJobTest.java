/*
 * Each test builds SettingActivity, picks an item from one row's dialog through choose, then
 * checks what AppPrefs stored and what the screen did next. Changing the language finishes the
 * screen and starts it again with the langchanged flag. The new screen and MainActivity then show
 * German text. Picking the language already stored starts nothing.
 */
package cleaner.brk.security5;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import cleaner.brk.security5.activity.MainActivity;
import cleaner.brk.security5.activity.SettingActivity;
import cleaner.brk.security5.manager.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The settings screen saves the language (shown on its pages), the start page and the quick-charging switch. */
public class SettingsJobTest extends AppTest {

    private static SettingActivity settings(Intent intent) {
        // setup() takes the activity through create, start and resume, so its rows exist and have
        // their click listeners before a test clicks them.
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /** Opens the dialog of the row and picks the item at position. */
    private static void choose(SettingActivity activity, int row, int list, int position) throws Exception {
        activity.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView listView = dialog.findViewById(list);
        // With a null view, performItemClick passes position both as the position and as the id,
        // so the dialog's item listener gets the same index either way.
        listView.performItemClick(null, position, position);
        // The caller reads prefs only after the dialog has closed, so the pick counts as handled
        // before any check runs.
        settleUntil(() -> !dialog.isShowing());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void choosingLanguageSavesItAndRelaunchesInIt() throws Exception {
        SettingActivity activity = settings(new Intent(app(), SettingActivity.class));
        choose(activity, R.id.layout_language, R.id.list, 3); // Deutsch
        assertEquals("de", AppPrefs.getString("lion_language", null));
        assertTrue(activity.isFinishing());
        Intent relaunch = nextStarted();
        assertEquals(SettingActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("langchanged", false));
        // The test builds the relaunch intent itself, not a fresh one, so the langchanged extra
        // reaches the new activity.
        SettingActivity relaunched = settings(relaunch);
        assertEquals("de", relaunched.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Deutsch", text(relaunched, R.id.tv_current_language));
        assertEquals("Einstellungen", text(relaunched, R.id.tv_title));
        // MainActivity is built after the language was saved, so its German button text shows that
        // the choice reaches other screens too.
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent(app(), MainActivity.class).putExtra("jump_target", 0)).setup().get();
        settleUntil(() -> home.findViewById(R.id.tv_junk_clean_button) != null);
        assertEquals("Junk bereinigen", text(home, R.id.tv_junk_clean_button));
    }

    @Test
    public void choosingTheCurrentLanguageOnlyClosesTheDialog() throws Exception {
        // commit() writes before it returns, so "en" is stored before the activity reads it while
        // it is built.
        app().getGlobalSettingPreference().edit().putString("lion_language", "en").commit();
        SettingActivity activity = settings(new Intent(app(), SettingActivity.class));
        choose(activity, R.id.layout_language, R.id.list, 0); // English
        assertFalse(activity.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void startPageAndQuickChargingAreSaved() throws Exception {
        SettingActivity activity = settings(new Intent(app(), SettingActivity.class));
        choose(activity, R.id.layout_selectTab, R.id.list_selectTab, 2);
        // Position 2 is stored as the int 2 and shown as Security; the default of -1 makes a
        // missing key fail the check.
        assertEquals(2, AppPrefs.getInt("default_show_page", -1));
        assertEquals("Security", text(activity, R.id.tv_current_tab));
        // Reading the switch state first lets the check pass whatever the default is: one click
        // must flip it either way.
        boolean before = AppPrefs.getBoolean("quick_charging_enable", false);
        activity.findViewById(R.id.layout_charging_switch).performClick();
        assertEquals(!before, AppPrefs.getBoolean("quick_charging_enable", false));
    }
}
