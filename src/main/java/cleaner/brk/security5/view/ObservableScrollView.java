/*
 * Scroll view that tracks the finger's vertical direction across touch events and reports scroll
 * changes, with that direction and the last touch event, to one ScrollChangedListener.
 * onTouchEvent sets the direction from each move, forces a report on release, then clears it;
 * onScrollChanged forwards only while a direction is set.
 */
package cleaner.brk.security5.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {

    /**
     * 0 means no direction yet; 3 and 4 are set from moves and kept until a large enough opposite
     * move or a release.
     */
    private int scrollDirection;
    private MotionEvent lastEvent;
    private ScrollChangedListener scrollListener = null;

    /**
     * Y of the previous touch event, used to measure each move.
     */
    private float lastY = 0;

    public interface ScrollChangedListener {
        void onScrollChanged(ObservableScrollView scrollView,
                             int x, int y, int oldX, int oldY, MotionEvent lastEvent, int scrollDirection);
    }

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollChangedListener scrollViewListener) {
        this.scrollListener = scrollViewListener;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastEvent = ev;
                // Old and new positions are equal here, so the listener hears of the release even
                // when nothing scrolled; this runs before the direction is cleared.
                onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
                scrollDirection = 0;
                lastY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // The first event in the view's life has no predecessor, so no direction is set
                // from it.
                if (null != lastEvent) {
                    // Distances are per event: from Y 300 to 315 gives 15 and direction 3; a move
                    // of under 10 px keeps the previous direction.
                    float upDistance = ev.getY() - lastY;
                    float downDistance = lastY - ev.getY();
                    // 3: finger moved down, 4: finger moved up
                    if (upDistance >= 10) {
                        scrollDirection = 3;
                    } else if (downDistance >= 10) {
                        scrollDirection = 4;
                    }
                }
                break;
        }
        lastEvent = ev;
        lastY = ev.getY();
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Scrolls with no direction, such as those before the first 10 px move or after release,
        // are not reported.
        if (null != scrollListener && 0 != scrollDirection) {
            scrollListener.onScrollChanged(this, l, t, oldl, oldt, lastEvent, scrollDirection);
        }
    }

}
