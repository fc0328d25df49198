/*
 * Scroll container that wraps one content group, fades a shadow view as it scrolls and, on finger
 * release, animates back to the top or down to a threshold. prepareContent must run first: it
 * installs the wrapper and registers this view as its own scroll listener, and
 * setShadowBrotherView and bindStubAction do nothing before it. Scroll events arrive from
 * ObservableScrollView with a direction of 3 or 4, drive the shadow alpha and the settle
 * animation, and are passed on to the ScrollCallback. Clicks on bound content views are forwarded
 * to other views by performClick.
 */
package cleaner.brk.security5.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import cleaner.brk.security5.stats.Logger;
import cleaner.brk.security5.thread.TaskScheduler;
import cleaner.brk.security5.util.AppConstants;
import cleaner.brk.security5.util.ScreenUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * the scroll view within the app
 */
public class MainPageScrollView extends ObservableScrollView implements View.OnClickListener, ObservableScrollView.ScrollChangedListener {

    public static String suctionType = "suction_type";

    private boolean prepared;
    /**
     * Maps a content view id to the view whose click it triggers; filled by bindStubAction and
     * read by onClick.
     */
    private Map<Integer, View> stubViews = new HashMap<>();
    private View shadowBrotherView;

    private MainPageScrollView.ScrollCallback scrollCallback;

    /**
     * Scroll offset in pixels where the content counts as fully down; also the end point of a
     * downward settle.
     */
    private float scrollThreshold = AppConstants.LIST_HEIGHT;
    /**
     * Set when a settle starts and cleared on the next down or move event.
     */
    private boolean animating = false;


    public MainPageScrollView(Context context) {
        super(context);
    }

    public MainPageScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainPageScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Ignored until prepareContent has run, so call order matters.
     */
    public void setShadowBrotherView(View shadowBrotherView) {
        if (prepared) {
            this.shadowBrotherView = shadowBrotherView;
        }
    }

    public View getStubView(int viewId) {
        return findViewById(viewId);
    }

    public void setListener(MainPageScrollView.ScrollCallback onScrollCallback) {
        this.scrollCallback = onScrollCallback;
    }

    /**
     * Each id's view inside the content gets this as its click listener. An id with no view makes
     * findViewById return null; the exception is logged and the loop goes on, though the entry
     * stays in stubViews.
     */
    public void bindStubAction(Map<Integer, View> viewMap) {
        if (!prepared) {
            Logger.error(new Exception("MainPageScrollView should be prepared before bindStubAction"));
            return;
        }
        stubViews.putAll(viewMap);
        for (int viewId : viewMap.keySet()) {
            try {
                findViewById(viewId).setOnClickListener(this);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Delegates with a status bar height of 240.
     */
    public void prepareContent(Activity activity, ViewGroup src) {
        prepareContent(activity, 240, src);
    }

    /**
     * Only the first call has effect; later calls, even with another src, are ignored because
     * prepared stays true.
     */
    public void prepareContent(Activity activity, int statusBarHeight, ViewGroup src) {
        if (!prepared) {
            // The wrapper holds src at full width and its own height, so the scroll range follows
            // src's content.
            LinearLayout wrap = new LinearLayout(activity);
            wrap.addView(src, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            addView(wrap,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            prepared = true;
            setScrollViewListener(this);
        }
    }


    /**
     * The Class argument only fixes T; the cast is unchecked, so a wrong type fails as a
     * ClassCastException where the caller uses the result.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(Class<T> clz, int id) {
        View view = findViewById(id);
        return view == null ? null : (T) view;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Clicks on ids not bound through bindStubAction are ignored.
        if (stubViews.containsKey(id)) {
            stubViews.get(id).performClick();
        }
    }


    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY, MotionEvent lastEvent, final int scrollType) {
        if (null != shadowBrotherView) {
            // With a threshold of 400 and scrollY 100, direction 4 gives min(1, 100 / 200) = 0.5,
            // while direction 3 gives 1 - min(1, 300 / 400) = 0.25; scrollThreshold is a float, so
            // the division is not truncated.
            if (4 == scrollType) {
                // scrolling down, totally shown at half the threshold
                shadowBrotherView.setAlpha(Math.min(1, getScrollY() / (scrollThreshold / 2)));
            } else {
                // scrolling up
                shadowBrotherView.setAlpha(1 - Math.min(1, (scrollThreshold - getScrollY()) / scrollThreshold));
            }
        }
        boolean settling = false;
        // ObservableScrollView calls this once while handling a release, with the position
        // unchanged, so the release is seen even if nothing scrolled. A cancel falls to default
        // and starts no settle.
        switch (lastEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animating = false;
                break;
            case MotionEvent.ACTION_UP:
                // on release, settle fully down or back to the top
                if (getScrollY() > ScreenUtils.dp2Px(10)
                        && (4 == scrollType
                        || (3 == scrollType && getScrollY() < scrollThreshold - ScreenUtils.dp2Px(10)))) {
                    // Example with 10dp as 30 px and a threshold of 400: a release at 200 going
                    // direction 3 settles to 0; at 380 it does not, since 380 is not below 370;
                    // direction 4 at 200 settles down to 400.
                    animating = true;
                    settling = true;
                    final int startY = getScrollY();
                    // Captured so the fade continues from the alpha the shadow has at release.
                    final float startAlpha = null == shadowBrotherView ? 0 : shadowBrotherView.getAlpha();
                    TaskScheduler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final int endY;
                            if (4 == scrollType) {
                                // A downward settle never scrolls back up: past the threshold,
                                // endY stays at startY.
                                endY = Math.max(startY, (int) scrollThreshold);
                            } else {
                                endY = 0;
                            }
                            final ObjectAnimator animator = ObjectAnimator.ofInt(MainPageScrollView.this, "scrollY", startY, endY);
                            animator.setInterpolator(new LinearInterpolator());
                            animator.setDuration(200);
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    // startY is over 10dp, so the upward divisor is not zero.
                                    // Scrolling up, alpha falls linearly from startAlpha to 0;
                                    // scrolling down, it rises from startAlpha to 1 at endY (1 at
                                    // once when endY is startY).
                                    int value = (Integer) valueAnimator.getAnimatedValue();
                                    // adjust shadow background
                                    if (null == shadowBrotherView) {
                                        return;
                                    }
                                    if (4 == scrollType) {
                                        // scrolling down
                                        shadowBrotherView.setAlpha(endY == startY ? 1 : (value - startY) * (1 - startAlpha) / (endY - startY) + startAlpha);
                                    } else {
                                        // scrolling up
                                        shadowBrotherView.setAlpha(value * startAlpha / startY);
                                    }
                                }
                            });
                            animator.start();
                        }
                    });
                }
                break;
            case MotionEvent.ACTION_MOVE:
                animating = false;
                break;
            default:
                break;
        }
        // settling tells the callback that a settle animation was started for this event; the
        // callback runs for every forwarded scroll event.
        if (null != scrollCallback) {
            scrollCallback.onScroll(getScrollY(), scrollType, settling);
        }
    }


    /**
     * Discards the fling velocity, so releasing never carries the content on by momentum.
     */
    @Override
    public void fling(int velocityY) {
        super.fling(0);
    }

    /**
     * Receives the scroll offset, direction 3 or 4, and whether a settle was started.
     */
    public interface ScrollCallback {
        void onScroll(int scrollY, int scrollType, boolean settling);
    }

}
