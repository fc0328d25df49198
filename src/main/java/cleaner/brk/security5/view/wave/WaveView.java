/*
 * Draws two sine curves filled down to the bottom edge, with the water line set by progress (0 to
 * 100). A repeating ValueAnimator moves a shared phase from 0 to 2π, and each update redraws. Both
 * waves use that phase, with the back wave offset by a quarter period. onVisibleChanged owns the
 * animator: it creates it on VISIBLE, cancels it on anything else, and detaching from the window
 * stops it.
 */
package cleaner.brk.security5.view.wave;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Two sine waves (one behind the other) filling the view from the bottom up to progress percent of
 * its height. onVisibleChanged(VISIBLE) starts the waves moving, GONE stops them.
 */
public class WaveView extends View {

    /**
     * The value is always kept within 0 to 100 by setProgress, and 0 draws nothing.
     */
    private int progress;
    private int mAboveWaveColor = 0xFF17E269;
    /**
     * The back wave uses the same colour as the front wave at a much lower alpha, so it shows
     * through as a lighter layer.
     */
    private int mBelowWaveColor = 0x3217E269;
    /**
     * This is the wave shift in radians, from 0 to 2π, written by the animator and read by onDraw.
     */
    private float phase;
    private ValueAnimator waveAnimator;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setAboveWaveColor(int color) {
        mAboveWaveColor = color;
        invalidate();
    }

    public void setBelowWaveColor(int color) {
        mBelowWaveColor = color;
        invalidate();
    }

    /**
     * Repeated VISIBLE calls reuse the running animator instead of starting a second one.
     * INVISIBLE also stops the animation, since only VISIBLE starts it.
     */
    public void onVisibleChanged(int visibility) {
        if (visibility == View.VISIBLE) {
            if (waveAnimator == null) {
                // One full wave length every 2 s, repeated until stopped.
                waveAnimator = ValueAnimator.ofFloat(0f, (float) (2 * Math.PI));
                waveAnimator.setDuration(2000);
                waveAnimator.setRepeatCount(ValueAnimator.INFINITE);
                waveAnimator.setInterpolator(new LinearInterpolator());
                waveAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        phase = (Float) animation.getAnimatedValue();
                        invalidate();
                    }
                });
                waveAnimator.start();
            }
        } else if (waveAnimator != null) {
            waveAnimator.cancel();
            waveAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stopping on detach prevents the animator from invalidating a view that is no longer in a
        // window.
        onVisibleChanged(View.GONE);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress == 0 || getWidth() == 0) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        // Amplitude is a thirtieth of the height, capped at 12dp; a 300px-tall view gets 10px.
        float amplitude = Math.min(height / 30f, 12f * getResources().getDisplayMetrics().density);
        // A full bar still shows the wave crests inside the view.
        float level = height - (height - amplitude) * progress / 100f;
        // The back wave is drawn first so the front wave paints over it, and its quarter-period
        // shift keeps the crests apart.
        drawWave(canvas, width, height, level, amplitude, phase + (float) Math.PI / 2, mBelowWaveColor);
        drawWave(canvas, width, height, level, amplitude, phase, mAboveWaveColor);
    }

    private void drawWave(Canvas canvas, int width, int height, float level, float amplitude,
                          float offset, int color) {
        path.reset();
        // Starting at the bottom-left corner and closing at the bottom-right fills everything
        // below the curve.
        path.moveTo(0, height);
        // k fits exactly one full sine period across the view's width.
        double k = 2 * Math.PI / width;
        // Stepping 4px keeps the path short, because line segments that close together still look
        // smooth.
        for (int x = 0; x <= width; x += 4) {
            path.lineTo(x, level + amplitude * (float) Math.sin(k * x + offset));
        }
        // When the width is not a multiple of 4, the loop stops short of the right edge, so this
        // point ends the curve exactly at the width.
        path.lineTo(width, level + amplitude * (float) Math.sin(k * width + offset));
        path.lineTo(width, height);
        path.close();
        paint.setColor(color);
        canvas.drawPath(path, paint);
    }
}
