/*
 * Shows a full-screen charging page that the user swipes up to dismiss. initViews puts a
 * QuickChargingPage into a scroll view, picking a separate layout when the locale language is
 * "tr". The scroll listener drives the page's unlock animation, and the touch listener lets
 * scrolling happen only for gestures started near the screen bottom. The screen closes when the
 * swipe animation ends, on a broadcast with action "action_finish_quick_charging", or on a short
 * home key press from EventBus. The receiver and the bus registration made in onCreate are both
 * released in onDestroy.
 */
package cleaner.brk.security5.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import cleaner.brk.security5.R;
import cleaner.brk.security5.model.events.ScreenOnEvent;
import cleaner.brk.security5.model.events.HomeKeyEvent;
import cleaner.brk.security5.stats.CallerInfo;
import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.charging.QuickChargingPage;
import cleaner.brk.security5.util.LocaleManager;
import cleaner.brk.security5.util.ScreenUtils;
import cleaner.brk.security5.view.ObservableScrollView;

import de.greenrobot.event.EventBus;

/**
 * 快充界面
 */
public class QuickChargingActivity extends BaseActivity {

    private LinearLayout rootLayout;
    private ObservableScrollView scrollView;
    /**
     * True from a DOWN within 72dp of the screen bottom until the next UP or CANCEL. The touch
     * listener uses it to decide which events the scroll view gets.
     */
    private boolean touchingBottom;
    private QuickChargingPage page;




    /**
     * Created with the activity, so the same instance is registered in onCreate and unregistered
     * in onDestroy.
     */
    private FinishReceiver finishReceiver = new FinishReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quickcharge_screensaver);

        initViews();

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_finish_quick_charging");
        registerReceiver(finishReceiver, filter);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.logDebug("memory_detect", this.getClass().getName() + "-" + CallerInfo._FUNC_());
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Reapplied on each resume. hideSystemUiBarFromView skips the work when the sticky
            // flag is already set.
            this.hideSystemUiBarFromView(getWindow().getDecorView());
        } catch (Exception e) {
        }

        // page is set by initViews during onCreate, which runs before onResume.
        page.pageOnResume();
    }

    private void initViews() {
        int layout = LocaleManager.get().getLanguage().equals("tr") ? (R.layout.layout_quick_charging_page_tr) : (R.layout.layout_quick_charging_page);
        page = new QuickChargingPage(this, layout,false);
        rootLayout = findViewById(LinearLayout.class, R.id.layout_root);
        rootLayout.addView(page.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        scrollView = findViewById(ObservableScrollView.class, R.id.layout_scroll);
        scrollView.setSmoothScrollingEnabled(true);
        scrollView.setScrollViewListener(new ObservableScrollView.ScrollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt,
                                        MotionEvent event, int direction) {
                if (event != null) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // A release after scrolling at least 100dp with direction 4 slides the
                            // view up by its height minus the current offset, and finish runs when
                            // the 300ms animation ends. For example, a height of 1920px and t of
                            // 400px give a shift of -1520px. fillAfter holds the view at that end
                            // position.
                            if (t >= ScreenUtils.dp2Px(100) && 4 == direction) {
                                TranslateAnimation transAnimation = new TranslateAnimation(0, 0, 0, -(QuickChargingActivity.this.scrollView.getHeight() - t));
                                transAnimation.setDuration(300);
                                transAnimation.setFillAfter(true);
                                transAnimation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        finish();
                                    }
                                });
                                QuickChargingActivity.this.scrollView.clearAnimation();
                                QuickChargingActivity.this.scrollView.startAnimation(transAnimation);
                                // Stops the page's wave view while the dismiss animation runs.
                                page.enableWaveView(false);
                            } else {
                                // A shorter release, or one in another direction, snaps the
                                // content back to the top and resets the unlock animation to
                                // offset 0.
                                TaskScheduler.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        QuickChargingActivity.this.scrollView.smoothScrollTo(0, 0);
                                        page.doUnlockAnimation(0);
                                    }
                                });
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // While dragging, the page's unlock animation follows the scroll
                            // offset t.
                            page.doUnlockAnimation(t);
                            break;
                    }
                }
            }
        });

        // Every touch first hides an open menu. A press starting near the screen bottom sets
        // touchingBottom. While it is set the listener returns false, so the scroll view gets the
        // moves; otherwise the listener consumes them and nothing scrolls. The UP is passed on
        // only for a gesture that began at the bottom, and the flag is cleared on UP or CANCEL.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (page.isMenuShowed()) {
                    page.hideMenu();
                }
                boolean touchBottomUp = false; // 按在底部结束
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!touchingBottom) {
                            // For example, on a 1920px screen where 72dp is 216px, the threshold
                            // is 1704, so a press with y of 1704 or more counts as a bottom touch.
                            int bottomThreshold = ScreenUtils.getScreenHeight() - ScreenUtils.dp2Px(72);
                            if (event.getY() >= bottomThreshold) {
                                touchingBottom = true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        touchBottomUp = touchingBottom;
                        touchingBottom = false;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        touchingBottom = false;
                        break;
                }
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    return !touchBottomUp;
                }
                return !touchingBottom;
            }
        });

    }

    //隐藏虚拟按键
    public void hideSystemUiBarFromView(View decorView) {
        try {
            int uiOptions = decorView.getSystemUiVisibility();
            // The OR leaves uiOptions unchanged only when the sticky immersive bit is already set,
            // so the flags are built and applied only when that bit is missing. Below
            // JELLY_BEAN_MR2 the bit is never added, so this block runs on every call.
            if ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != uiOptions) {
                uiOptions = uiOptions | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    uiOptions = uiOptions | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    uiOptions = uiOptions | View.SYSTEM_UI_FLAG_FULLSCREEN;
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    uiOptions = uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
                decorView.setSystemUiVisibility(uiOptions);
            }
        } catch (Exception e) {
        }
    }

    public void onEventMainThread(ScreenOnEvent screenOnEvent) {
    }

    /**
     * Only a short home press closes the screen. A long press leaves it open.
     */
    public void onEventMainThread(HomeKeyEvent event) {
        if (!event.longPress)
            finish();
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations from onCreate. The receiver must be unregistered before the
        // activity is gone, or the system reports a leaked receiver.
        unregisterReceiver(finishReceiver);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so Back closes the screen only if the page does so itself.
        if (page != null) {
            page.onBackPressed();
        }
    }

    class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast matching the filter from onCreate closes the screen. The intent's
            // extras are not read.
            QuickChargingActivity.this.finish();
        }
    }

}
