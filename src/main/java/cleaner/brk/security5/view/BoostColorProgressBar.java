/*
 * Custom view that draws one rounded bar per frame from two clamped values, progress and
 * firstLevel. It paints the filled length in the second colour and then repaints its left part in
 * the first colour through a clip.
 */
package cleaner.brk.security5.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal bar (0-100) drawn in the first colour up to firstLevel and in the second colour above
 * it. With no level set (0) the whole bar takes the second colour.
 */
public class BoostColorProgressBar extends View {

    private int progress;
    private int firstLevel;
    private int firstProgressColor = 0x7AFFFFFF;
    private int secondProgressColor = 0x7AFFFFFF;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public BoostColorProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFirstLevel(int firstLevel) {
        this.firstLevel = Math.max(0, Math.min(100, firstLevel));
        invalidate();
    }

    public void setFirstProgressColor(int color) {
        firstProgressColor = color;
        invalidate();
    }

    public void setSecondProgressColor(int color) {
        secondProgressColor = color;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        // Half the height makes the ends fully round.
        float radius = (bottom - top) / 2;
        float left = getPaddingLeft();
        // The first-colour end never passes the filled end. With left 10, width 200, progress 80
        // and firstLevel 30, the bar runs 10-170 and the first colour 10-70.
        float levelX = left + width * Math.min(progress, firstLevel) / 100f;
        rect.set(left, top, left + width * progress / 100f, bottom);
        // Zero progress or no room after padding draws nothing, not even an empty track.
        if (rect.width() <= 0) {
            return;
        }
        paint.setColor(secondProgressColor);
        canvas.drawRoundRect(rect, radius, radius, paint);
        if (levelX > left) {
            // The part up to the level is redrawn in the first colour.
            canvas.save();
            // Redrawing the whole rounded shape under a clip keeps the rounded left end and gives
            // a straight edge at levelX.
            canvas.clipRect(left, top, levelX, bottom);
            paint.setColor(firstProgressColor);
            canvas.drawRoundRect(rect, radius, radius, paint);
            canvas.restore();
        }
    }
}
