// Stand-in for the app-locker library's pattern lock view: a size x size grid (3x3 by default) the
// user draws on. Cells hit in order form the pattern; getPatternString() gives their indices as
// chars ('0'..'8' for 3x3, e.g. "0148").
package thirdparty.locker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A square grid, sized by the smaller inner side divided by size, is centred inside the padding,
 * and the touch stream builds an ordered list of cell indices. Touch down clears the list, and
 * down and move add any unused cell whose centre lies within 0.4 of a cell width of the finger.
 * Touch up calls onPatternDetected only if cells were added, and cancel clears the list and calls
 * onPatternCleared. While disableInput is in force, touches are ignored. onDraw draws outlined
 * cells, lines joining the chosen cells and a line to the finger, in red only in Wrong mode.
 */
public class PatternView extends View {
    public enum DisplayMode {
        Correct, Wrong
    }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded();

        void onPatternDetected();
    }

    private static final int COLOR_CELL = 0x80FFFFFF;
    private static final int COLOR_CORRECT = 0xFFFFFFFF;
    private static final int COLOR_WRONG = 0xFFFF4444;

    private final List<Integer> cells = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int size = 3;
    private boolean inputEnabled = true;
    private DisplayMode displayMode = DisplayMode.Correct;
    private OnPatternListener listener;
    private float touchX = -1;
    private float touchY = -1;

    public PatternView(Context context) {
        super(context);
    }

    public PatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSize(int size) {
        this.size = size;
        clearPattern();
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void clearPattern() {
        cells.clear();
        displayMode = DisplayMode.Correct;
        touchX = touchY = -1;
        invalidate();
    }

    public String getPatternString() {
        StringBuilder sb = new StringBuilder();
        for (int cell : cells) {
            sb.append((char) ('0' + cell));
        }
        return sb.toString();
    }

    public void disableInput() {
        inputEnabled = false;
    }

    public void enableInput() {
        inputEnabled = true;
    }

    public void setDisplayMode(DisplayMode mode) {
        displayMode = mode;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled || !isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                hit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getHistorySize(); i++) {
                    hit(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                hit(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                touchX = touchY = -1;
                invalidate();
                if (!cells.isEmpty() && listener != null) {
                    listener.onPatternDetected();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (listener != null) {
                    listener.onPatternCleared();
                }
                break;
        }
        return true;
    }

    /** Adds the cell under (x, y), if any and not yet used, and tracks the finger for drawing. */
    private void hit(float x, float y) {
        touchX = x;
        touchY = y;
        float cell = cellSize();
        if (cell <= 0) {
            return;
        }
        int col = (int) ((x - left()) / cell);
        int row = (int) ((y - top()) / cell);
        if (col >= 0 && col < size && row >= 0 && row < size) {
            int index = row * size + col;
            float dx = x - centerX(index);
            float dy = y - centerY(index);
            if (!cells.contains(index) && dx * dx + dy * dy <= cell * cell * 0.16f) {
                cells.add(index);
                if (listener != null) {
                    if (cells.size() == 1) {
                        listener.onPatternStart();
                    }
                    listener.onPatternCellAdded();
                }
            }
        }
        invalidate();
    }

    private float cellSize() {
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / (float) size;
    }

    private float left() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - cellSize() * size) / 2;
    }

    private float top() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - cellSize() * size) / 2;
    }

    private float centerX(int index) {
        return left() + (index % size + 0.5f) * cellSize();
    }

    private float centerY(int index) {
        return top() + (index / size + 0.5f) * cellSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = cellSize();
        if (cell <= 0) {
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(cell / 30);
        paint.setColor(COLOR_CELL);
        for (int i = 0; i < size * size; i++) {
            canvas.drawCircle(centerX(i), centerY(i), cell / 3, paint);
        }
        paint.setColor(displayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT);
        paint.setStrokeWidth(cell / 15);
        for (int i = 1; i < cells.size(); i++) {
            canvas.drawLine(centerX(cells.get(i - 1)), centerY(cells.get(i - 1)),
                    centerX(cells.get(i)), centerY(cells.get(i)), paint);
        }
        if (!cells.isEmpty() && touchX >= 0) {
            int last = cells.get(cells.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (int index : cells) {
            canvas.drawCircle(centerX(index), centerY(index), cell / 8, paint);
        }
    }
}
