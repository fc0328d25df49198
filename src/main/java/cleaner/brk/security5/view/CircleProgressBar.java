/*
 * Custom ring view whose progress, colours, stroke width, start angle and direction come from XML
 * attributes or setters, each setter redrawing the view. Animation takes two steps:
 * setProgressAnim and setAnimationDuration only store values, and startCustomAnimation then drives
 * setProgress frame by frame with a ValueAnimator. One animator at a time is kept in the animator
 * field; starting again cancels it and begins from whatever progress it reached.
 */
package cleaner.brk.security5.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import cleaner.brk.security5.R;

/**
 * Ring progress (0-100): a background circle with the progress arc drawn over it from startAngle.
 * startCustomAnimation moves the progress from its current value to the setProgressAnim target
 * over the set duration and reports start and end to the Animation.AnimationListener.
 */
public class CircleProgressBar extends View {

    private int progress;
    private int circleColor = 0xFF17E269;
    private int circleBgColor = 0x1F000000;
    private float circleWidth;
    private int startAngle = -90;
    private boolean clockwise = true;

    private int animTarget;
    private long animDuration = 1000;
    private Animation.AnimationListener animationListener;
    private ValueAnimator animator;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
        progress = a.getInt(R.styleable.CircleProgressBar_progress, 0);
        // The default stroke is 4 dp converted to pixels with the display density.
        circleWidth = a.getDimension(R.styleable.CircleProgressBar_circleWidth, 4 * getResources().getDisplayMetrics().density);
        circleColor = a.getColor(R.styleable.CircleProgressBar_circleColor, circleColor);
        circleBgColor = a.getColor(R.styleable.CircleProgressBar_circleBgColor, circleBgColor);
        startAngle = a.getInt(R.styleable.CircleProgressBar_startAngle, startAngle);
        clockwise = a.getBoolean(R.styleable.CircleProgressBar_clockwise, clockwise);
        // All values are read before recycle, since the TypedArray must not be used afterwards.
        a.recycle();
        paint.setStyle(Paint.Style.STROKE);
        // Stroke style with round caps draws arcs as rings with rounded ends.
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setCirclePaintColor(int color) {
        circleColor = color;
        invalidate();
    }

    public void setCircleProgressBgColor(int color) {
        circleBgColor = color;
        invalidate();
    }

    public void setCircleWidth(int px) {
        circleWidth = px;
        invalidate();
    }

    public void setStartAngle(int degrees) {
        startAngle = degrees;
        invalidate();
    }

    public void setClockwise(boolean clockwise) {
        this.clockwise = clockwise;
        invalidate();
    }

    public void setProgressAnim(int target) {
        // Only stores the clamped target; nothing moves until startCustomAnimation runs.
        animTarget = Math.max(0, Math.min(100, target));
    }

    public void setAnimationDuration(long ms) {
        animDuration = ms;
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    public void startCustomAnimation() {
        if (animator != null) {
            // Cancelling fires the old animator's end callback while the field still points to it,
            // so the field is cleared and that run's cancelled flag suppresses its listener end.
            animator.cancel();
        }
        // The listener in place now gets this run's callbacks, even if it is replaced meanwhile.
        final Animation.AnimationListener listener = animationListener;
        // The listener interface takes an Animation, so this fixed-alpha one with the same
        // duration is passed to its callbacks; it is not started here.
        final Animation animation = new AlphaAnimation(1f, 1f);
        animation.setDuration(animDuration);
        // Starts from the current progress, so a run begun mid-way continues from where the last
        // one stopped; for example, progress 40 to target 90 over 1000 ms.
        final ValueAnimator current = ValueAnimator.ofInt(progress, animTarget);
        current.setDuration(animDuration);
        current.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                setProgress((Integer) a.getAnimatedValue());
            }
        });
        current.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator a) {
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationCancel(Animator a) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator a) {
                // Only the animator still held in the field clears it, so a late end from a
                // replaced run cannot drop the newer one.
                if (animator == current) {
                    animator = null;
                }
                if (!cancelled && listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        });
        animator = current;
        current.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = circleWidth / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // A content area no wider than the stroke leaves no room for a ring, so nothing is drawn.
        if (size <= circleWidth) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        // The oval is inset by half the stroke so the stroke stays inside the square; a 100 px
        // square with a 10 px stroke gives an oval from 5 to 95.
        oval.set(left + half, top + half, left + size - half, top + size - half);
        paint.setStrokeWidth(circleWidth);
        paint.setColor(circleBgColor);
        canvas.drawArc(oval, 0, 360, false, paint);
        if (progress > 0) {
            // Progress 25 gives a 90 degree sweep; from the default -90, which is 12 o'clock, it
            // ends at 3 o'clock when clockwise, and a negative sweep runs the other way.
            float sweep = 360f * progress / 100;
            paint.setColor(circleColor);
            canvas.drawArc(oval, startAngle, clockwise ? sweep : -sweep, false, paint);
        }
    }
}
