/*
 * Hosts three card pages in a ViewPager and keeps one of them marked visible. Both swipes and
 * intents go through showPage, which hides the old page, initializes the new one and shows it. The
 * page to open comes from the launching or re-delivered intent, with HotDotHelper as the fallback.
 * Lifecycle calls and the back key are passed on to the pages, and resume reaches only pages
 * already initialized.
 */
package cleaner.brk.security5.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import cleaner.brk.security5.R;
import cleaner.brk.security5.home.base.BasePage;
import cleaner.brk.security5.home.base.PagerPageAdapter;
import cleaner.brk.security5.home.card.BoostCardPage;
import cleaner.brk.security5.home.card.JunkCleanCard;
import cleaner.brk.security5.home.card.SecurityCard;
import cleaner.brk.security5.manager.AppPrefs;
import cleaner.brk.security5.manager.HotDotHelper;
import cleaner.brk.security5.util.ResourceUtils;
import cleaner.brk.security5.util.ShortcutCreator;

/**
 * Home screen: the clean, boost and security cards in a pager.
 */
public class MainActivity extends BaseActivity {
    /**
     * Static and shared: set true in onCreate and false in onDestroy.
     */
    public static boolean isActive = false;

    private final BasePage[] pages = new BasePage[3];
    private ViewPager viewPager;
    /**
     * Stays -1 until the first page is shown; showPage and onBackPressed rely on it to skip the
     * hide step and the page's back handling.
     */
    private int currentPage = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
        setContentView(R.layout.activity_main);
        pages[0] = new JunkCleanCard(this, R.layout.layout_main_page, true);
        pages[1] = new BoostCardPage(this, R.layout.layout_main_page, true);
        pages[2] = new SecurityCard(this, R.layout.layout_main_page, true);
        viewPager = findViewById(ViewPager.class, R.id.view_pager);
        // A limit of 2 with three pages keeps every page view attached, so a swipe never asks the
        // adapter to rebuild one.
        viewPager.setOffscreenPageLimit(pages.length - 1);
        viewPager.setAdapter(new PagerPageAdapter(pages.length, new PagerPageAdapter.PageProvider() {
            @Override
            public View getViewPage(int position) {
                return pages[position].getView();
            }
        }));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        bindClick(R.id.iv_setting, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            }
        });
        if (!AppPrefs.getBoolean("shortcut_create", false)) {
            ShortcutCreator.createShortcut(ResourceUtils.getString(R.string.toolbar_boost), ShortcutActivity.class.getName(), R.drawable.ico_notify_boost, "加速页面-桌面快捷方式");
            ShortcutCreator.createShortcut(ResourceUtils.getString(R.string.security_scan), ShortcutSecurityActivity.class.getName(), R.drawable.ico_notify_security, "安全扫描-桌面快捷方式");
        }
        openPage(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls see the new jump target.
        setIntent(intent);
        openPage(intent);
    }

    /**
     * Opens the page of "jump_target"; without it, or with an unknown one, the hot-dot page or the
     * default page from the settings.
     */
    private void openPage(Intent intent) {
        int page = intent.getIntExtra("jump_target", -1);
        if (page < 0 || page >= pages.length) {
            page = HotDotHelper.getHotDotFeaturePageInfo();
        }
        // Jumps without animation; the explicit showPage that follows switches the page even when
        // the pager reports no selection, as when the item is already current.
        viewPager.setCurrentItem(page, false);
        showPage(page);
    }

    private void showPage(int position) {
        // Guards against switching twice when both the pager listener and openPage announce the
        // same page.
        if (position == currentPage) {
            return;
        }
        if (currentPage >= 0) {
            pages[currentPage].becomeInVisible();
        }
        currentPage = position;
        pages[position].initLazy();
        pages[position].becomeVisible();
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (BasePage page : pages) {
            // Only initialized pages are resumed, whereas onPause below reaches every page.
            if (page.didInit()) {
                page.pageOnResume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (BasePage page : pages) {
            page.pageOnPause();
        }
    }

    @Override
    public void onBackPressed() {
        // The current page may consume the back key by returning true; otherwise, or before any
        // page is shown, the activity handles it.
        if (currentPage < 0 || !pages[currentPage].onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isActive = false;
        for (BasePage page : pages) {
            page.onDestroy();
        }
    }
}
