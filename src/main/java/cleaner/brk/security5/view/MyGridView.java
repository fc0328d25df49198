/*
 * Grid that reports its full content height and tells a listener about touches that fall between
 * or outside items. onMeasure asks for room for all rows, and onTouchEvent passes blank-area down,
 * up and move events to the TouchBlankListener before the grid's own handling.
 */
package cleaner.brk.security5.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class MyGridView extends GridView {

    public MyGridView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is shifted right by two because MeasureSpec keeps the mode in the top two bits;
        // AT_MOST with this large bound lets the grid measure every row rather than one screen, as
        // needed inside a scrolling parent.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    public interface TouchBlankListener {
        void onTouchBlank(MotionEvent event);
    }

    /**
     * Where the last blank-area down landed, reset to 0 on a blank-area up.
     */
    private float downX, downY;

    private TouchBlankListener mTouchBlankListener;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener the grid behaves as a plain GridView.
        if (mTouchBlankListener != null) {
            if (!isEnabled()) {
                // A disabled view that is clickable still consumes the touch
                // events, it just doesn't respond to them.
                return isClickable() || isLongClickable();
            }

            int action = event.getActionMasked();
            final float x = event.getX();
            final float y = event.getY();
            int position = pointToPosition((int) x, (int) y);
            // Touches over an item go only to the grid's normal handling.
            if (position == INVALID_POSITION) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        downX = x;
                        downY = y;
                        mTouchBlankListener.onTouchBlank(event);
                        break;

                    case MotionEvent.ACTION_UP:
                        downX = 0;
                        downY = 0;
                        mTouchBlankListener.onTouchBlank(event);
                        break;

                    // A move is reported once it is more than 10 px from the down point on either
                    // axis; 15 px right and 2 px down counts, 6 and 6 does not.
                    case MotionEvent.ACTION_MOVE:
                        float disX = Math.abs(downX - x);
                        if (disX > 10) {
                            mTouchBlankListener.onTouchBlank(event);
                        } else {
                            float disY = Math.abs(downY - y);
                            if (disY > 10) {
                                mTouchBlankListener.onTouchBlank(event);
                            }
                        }

                }
            }
        }
        // Reported blank touches are still passed on to GridView.
        return super.onTouchEvent(event);
    }


    public void setOnTouchBlankPositionListener(TouchBlankListener listener) {
        this.mTouchBlankListener = listener;
    }


}
