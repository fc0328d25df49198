/*
 * Settings screen that lets the user pick the interface language, choose which of three pages
 * opens first, and flip the quick-charging switch. onCreate fills the language and tab lists and
 * shows the current values. It then sends every row click through onClick to a dialog or a toggle.
 * The language dialog saves the choice, refreshes the locale, finishes this screen, posts a
 * LanguageChangedEvent and relaunches the screen with the langchanged extra. The tab dialog and
 * the charging switch store their values under the AppPrefs keys default_show_page and
 * quick_charging_enable, which the views and adapters read back.
 */
package cleaner.brk.security5.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cleaner.brk.security5.R;
import cleaner.brk.security5.app.ApplicationEx;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.model.events.LanguageChangedEvent;
import cleaner.brk.security5.model.pojo.LanguageInfo;
import cleaner.brk.security5.util.IntentUtils;
import cleaner.brk.security5.util.LocaleManager;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.Statistics;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Display name and short code pairs, in the order the language dialog lists them; a position
     * clicked in that dialog indexes straight into this list.
     */
    private List<LanguageInfo> languages = new ArrayList<LanguageInfo>();
    private LocaleManager languageManager;
    /**
     * Taken from the langchanged launch extra; it is true in the instance started again by the
     * language dialog, and finishSetting checks it.
     */
    private boolean languageChanged;

    private ListView tabListView;
    /**
     * Three entries whose list position equals their tabIndex, so the stored default_show_page
     * value can index this list directly.
     */
    private List<TabItem> tabs = new ArrayList<>();
    private TabAdapter tabAdapter = new TabAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // initData must assign languageManager before initLanguages reads it, and it fills the
        // lists that the dialogs read later.
        initData();
        bindClickListeners();
    }

    @Override
    public void onBackPressed() {
        // System back goes through finishSetting, so it runs the same languageChanged check as the
        // on-screen back row.
        finishSetting();
    }

    /**
     * Builds the sixteen-entry list, then labels the current language with its native name; a code
     * outside these sixteen leaves the label as the layout set it.
     */
    private void initLanguages() {
        LanguageInfo en = new LanguageInfo("English", "en");
        LanguageInfo zh = new LanguageInfo("中文", "zh");
        LanguageInfo ar = new LanguageInfo("العربية", "ar");
        LanguageInfo de = new LanguageInfo("Deutsch", "de");
        LanguageInfo es = new LanguageInfo("Español", "es");
        LanguageInfo fr = new LanguageInfo("Français", "fr");
        LanguageInfo hi = new LanguageInfo("हिन्दी", "hi");
        LanguageInfo in = new LanguageInfo("Indonesia", "in");
        LanguageInfo it = new LanguageInfo("Italiano", "it");
        LanguageInfo ja = new LanguageInfo("日本語", "ja");
        LanguageInfo ko = new LanguageInfo("한국어", "ko");
        LanguageInfo pt = new LanguageInfo("Português", "pt");
        LanguageInfo ru = new LanguageInfo("Русский", "ru");
        LanguageInfo th = new LanguageInfo("ไทย", "th");
        LanguageInfo tr = new LanguageInfo("Türkçe", "tr");
        LanguageInfo vi = new LanguageInfo("Tiếng Việt", "vi");

        languages.add(en);
        languages.add(zh);
        languages.add(ar);
        languages.add(de);
        languages.add(es);
        languages.add(fr);
        languages.add(hi);
        languages.add(in);
        languages.add(it);
        languages.add(ja);
        languages.add(ko);
        languages.add(pt);
        languages.add(ru);
        languages.add(th);
        languages.add(tr);
        languages.add(vi);

        // Each branch calls getLanguage() again; these names repeat the ones in the list above, so
        // the two must change together.
        if(languageManager.getLanguage().equals("en")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("English");
        }else if(languageManager.getLanguage().equals("zh")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("中文");
        }else if(languageManager.getLanguage().equals("ar")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("العربية");
        }else if(languageManager.getLanguage().equals("de")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Deutsch");
        }else if(languageManager.getLanguage().equals("es")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Español");
        }else if(languageManager.getLanguage().equals("fr")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Français");
        }else if(languageManager.getLanguage().equals("hi")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("हिन्दी");
        }else if(languageManager.getLanguage().equals("in")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Indonesia");
        }else if(languageManager.getLanguage().equals("it")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Italiano");
        }else if(languageManager.getLanguage().equals("ja")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("日本語");
        }else if(languageManager.getLanguage().equals("ko")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("한국어");
        }else if(languageManager.getLanguage().equals("pt")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Português");
        }else if(languageManager.getLanguage().equals("ru")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Русский");
        }else if(languageManager.getLanguage().equals("th")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("ไทย");
        }else if(languageManager.getLanguage().equals("tr")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Türkçe");
        }else if(languageManager.getLanguage().equals("vi")) {
            findViewById(TextView.class, R.id.tv_current_language).setText("Tiếng Việt");
        }
    }

    private void initData() {
        languageManager = LocaleManager.get();
        initLanguages();
        // Defaults to false on a normal launch; the restart from the language dialog puts true
        // here.
        languageChanged = getIntent().getBooleanExtra("langchanged",false);
        findViewById(TextView.class,R.id.tv_title).setText(R.string.settings);
        // Defaults to 1, so with nothing stored the label shows the boost page title; the stored
        // value has to stay within 0 to 2 because it indexes tabs directly.
        int tabIndex = AppPrefs.getInt("default_show_page", 1);
        tabs.add(new TabItem(0, ResourceUtils.getString(R.string.clean_page)));
        tabs.add(new TabItem(1, ResourceUtils.getString(R.string.boost_page)));
        tabs.add(new TabItem(2, ResourceUtils.getString(R.string.security_page)));
        findViewById(TextView.class,R.id.tv_current_tab).setText(tabs.get(tabIndex).tabTitle);
        //快速充电开关
        boolean quickChargingEnable = AppPrefs.getBoolean("quick_charging_enable",false);
        // Shows the on or off icon from the stored flag, which defaults to off.
        findViewById(ImageView.class,R.id.iv_charging_switch).setImageResource(quickChargingEnable?R.drawable.ic_setting_on:R.drawable.ic_setting_off);
    }

    private void bindClickListeners() {
        findViewById(R.id.layout_language).setOnClickListener(this);
        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.layout_selectTab).setOnClickListener(this);
        findViewById(R.id.layout_charging_switch).setOnClickListener(this);
    }

    /**
     * Returns early while the activity is finishing, since a dialog cannot attach to a window that
     * is being torn down.
     */
    private void showLanguageDialog() {
        if (isFinishing()) return;
        final Dialog dialog = new Dialog(this, R.style.dialog);
        View contentView = View.inflate(this, R.layout.dialog_setting_language, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(contentView);
        ListView listView = contentView.findViewById(R.id.list);
        listView.setAdapter(new LanguageAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                // The check uses the lion_language entry in the global preferences, not
                // LocaleManager; picking the language already stored there only closes the dialog.
                String savedLanguage = app.getGlobalSettingPreference().getString("lion_language", "");
                String selectedLanguage = languages.get(position).getShortName();
                if (!savedLanguage.equals(selectedLanguage)) {
                    // Saves through LocaleManager, applies the locale again, and copies the code
                    // into lion_language so the next comparison sees the new choice.
                    languageManager.saveLanguage(languages.get(position).getShortName());
                    LocaleManager.get().refreshLanguage();
                    app.getGlobalSettingPreference().edit().putString("lion_language", selectedLanguage).commit();
                    // This instance finishes and a fresh one starts with langchanged set, so the
                    // screen inflates its strings again under the new locale; the posted event
                    // lets EventBus subscribers elsewhere react.
                    finish();
                    EventBus.getDefault().post(new LanguageChangedEvent());
                    Intent intent = IntentUtils.createActivityStartIntent(SettingActivity.this, SettingActivity.class);
                    intent.putExtra("langchanged", true);
                	SettingActivity.this.languageChanged = true;
                    startActivity(intent);
                }
            }
        });
        dialog.show();
    }

    private void onLanguageChanged() {

    }

    /**
     * 切换快速充电开关
     */
    private void toggleQuickCharging() {
        // The stored preference, not the icon, decides the new state: a stored false becomes true
        // and the on icon is shown, and the next tap reverses it.
        boolean enable = !AppPrefs.getBoolean("quick_charging_enable", false);
        AppPrefs.setBoolean("quick_charging_enable", enable);
        ImageView imageView = findViewById(ImageView.class, R.id.iv_charging_switch);
        imageView.setImageResource(enable ? R.drawable.ic_setting_on : R.drawable.ic_setting_off);
        // Opens and closes a statistics session around this single event, which records whether
        // the switch was turned on or off.
        Statistics.onStartSession(ApplicationEx.getInstance());
        Statistics.logEvent(enable ? "SmartLock开启-设置项" : "SmartLock关闭-设置项");
        Statistics.onEndSession(ApplicationEx.getInstance());
    }

    /**
     * Runs the language-change hook when this instance came from a language restart, then closes
     * the screen.
     */
    private void finishSetting(){
        if(languageChanged){
            onLanguageChanged();
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // Handles the four rows registered in bindClickListeners; any other id is ignored.
        switch (v.getId()) {
            case R.id.ll_back:
                finishSetting();
                break;
            case R.id.layout_language:
                showLanguageDialog();
                break;
            case R.id.layout_charging_switch:
                toggleQuickCharging();
                break;
            case R.id.layout_selectTab:
                showTabDialog();
                break;
            default:
                break;
        }
    }

    private void showTabDialog(){
        if (isFinishing()) return;
        final Dialog dialog = new Dialog(this, R.style.dialog);
        View contentView = View.inflate(this, R.layout.diolog_setting_selecttab, null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(contentView);
        // The field is reassigned each time the dialog opens, while the single shared tabAdapter
        // is reused.
        tabListView = contentView.findViewById(R.id.list_selectTab);
        tabListView.setAdapter(tabAdapter);
        tabListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TabItem item = tabs.get(position);
                // Stores the item's tabIndex, which equals its position, and updates the label at
                // once, so the screen does not need reloading.
                AppPrefs.setInt("default_show_page", item.tabIndex);
                findViewById(TextView.class, R.id.tv_current_tab).setText(item.tabTitle);
                dialog.dismiss();

                Map<String,String> params = new HashMap<>();
                // The index is sent as a string, for example "2" when the security page is picked.
                params.put("key",""+item.tabIndex);
                Statistics.logEvent("设置启动页面",params);
            }
        });
        dialog.show();
    }

    /**
     * Pairs a page index with its localized title; initData builds all three once.
     */
    private class TabItem{
        int tabIndex;
        String tabTitle;

        public TabItem(int tabIndex,String tabTitle){
            this.tabIndex = tabIndex;
            this.tabTitle = tabTitle;
        }
    }

    /**
     * Backs the start-page dialog with the tabs list; it reads the stored default each time a row
     * is drawn.
     */
    class TabAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Object getItem(int position) {
            return tabs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored.
            View view = View.inflate(SettingActivity.this, R.layout.layout_tab_choose_item, null);
            TabItem item = (TabItem) getItem(position);
            TextView tabTitle = view.findViewById(R.id.tv_tabshow);
            ImageView image = view.findViewById(R.id.iv_selected);
            tabTitle.setText(item.tabTitle);
            // Reads AppPrefs again for each row, so the check mark follows the latest stored pick;
            // with nothing stored, the boost row (index 1) is marked.
            int index = AppPrefs.getInt("default_show_page", 1);
            if(index == item.tabIndex){
                image.setVisibility(View.VISIBLE);
            }else{
                image.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * Backs the language dialog with the languages list; its positions match the indexes used by
     * the click handler in showLanguageDialog.
     */
    class LanguageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return languages.size();
        }

        @Override
        public Object getItem(int position) {
            return languages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Like TabAdapter, this inflates a fresh row each time and ignores convertView.
            View view = View.inflate(SettingActivity.this, R.layout.layout_language_choose_item, null);
            TextView textView = view.findViewById(R.id.tv_country);
            ImageView imageView = view.findViewById(R.id.iv_checked);
            textView.setText(languages.get(position).getLanguageName());

            // Marks each row whose short code ends the lowercased language of the current
            // configuration; for example, a locale language of "fr" marks the Français row.
            String currentLanguage = getResources().getConfiguration().locale.getLanguage().toLowerCase();
            if(currentLanguage.endsWith(languages.get(position).getShortName())) {
                imageView.setVisibility(View.VISIBLE);
            }else {
                imageView.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
