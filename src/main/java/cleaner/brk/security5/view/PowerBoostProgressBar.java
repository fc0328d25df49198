/*
 * Vertical bar that fills from the bottom by progress out of maxProgress and draws a white shimmer
 * band over the filled part. setProgress redraws only for values up to the maximum; onDraw
 * computes the fill rectangle and the shimmer's horizontal span from shimmerOffset on each draw.
 */
package cleaner.brk.security5.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import cleaner.brk.security5.R;
import cleaner.brk.security5.util.ScreenUtils;

public class PowerBoostProgressBar extends View {

    /**
     * Progress scale; progress is drawn as its share of this value, so zero would divide by zero
     * in onDraw.
     */
    private float maxProgress = 100;
    private float progress = 50;

    private int alertColor = Color.argb(120, 230, 30, 35);
    private int progressColor = Color.rgb(26, 79, 178);

    private float strokeWidth = 4;

    /**
     * Left edge of the shimmer band in pixels; it starts one band width left of the view, so the
     * band begins just off the left edge.
     */
    private float shimmerOffset = 0f;

    public PowerBoostProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);

        a.recycle();
        float shimmerGradientWidth = ScreenUtils.dp2Px(32);
        shimmerOffset = -shimmerGradientWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth();
        float height = getHeight();
        RectF rect = new RectF(0, 0, height, width);

        Paint outline = new Paint();
        outline.setColor(getResources().getColor(android.R.color.transparent));
        canvas.drawRoundRect(rect,
                ScreenUtils.dp2Px(8),
                ScreenUtils.dp2Px(8),
                outline);

        //Progress
        Paint paint = new Paint();
        paint.setColor(progressColor);
        // Top edge = (max - progress) * height / max. Height 200, progress 50, max 100 gives 100,
        // so the lower half is filled.
        RectF progressRect = new RectF(0, (getMaxProgress() - progress) * height / getMaxProgress(), width, height);
        canvas.drawRect(progressRect, paint);

        float shimmerGradientWidth = ScreenUtils.dp2Px(32);


        float end = shimmerOffset + shimmerGradientWidth;
        // The band's right edge is held to progress * height / max; with height 200, progress 50
        // and max 100 it stops at 100 px.
        if (end >= progress * height / getMaxProgress()) end = height * progress / getMaxProgress();

        // The gradient runs from fully transparent white at the band's left to white at alpha 102
        // at its right, clamped beyond.
        final int startColour = Color.argb(0, 255, 255, 255);
        final int endColour = Color.argb(102, 255, 255, 255);


        LinearGradient shaderGradient = new LinearGradient(shimmerOffset, width, end, width,
                startColour, endColour, Shader.TileMode.CLAMP);

        Paint linePaint = new Paint();
        linePaint.setShader(shaderGradient);

        // Vertically the band covers only the filled part, from the fill's top down to the bottom.
        RectF lineRect = new RectF(shimmerOffset, progressRect.top, end, height);
        canvas.drawRect(lineRect, linePaint);
    }

    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    public float getMaxProgress() {
        return maxProgress;
    }

    public void setMaxProgress(float maxProgress) {
        this.maxProgress = maxProgress;
    }

    /**
     * Values above maxProgress are dropped without a redraw and the old progress stays.
     */
    public void setProgress(float progress) {
        if (progress <= maxProgress) {
            this.progress = progress;
            invalidate();
        }
    }

    public float getProgress() {
        return progress;
    }
}
