/*
 * Animates a view turning about its vertical axis from fromDegrees to toDegrees while moving it
 * along the camera's depth axis, pivoting on a fixed point. The Camera is created in initialize,
 * which the animation framework calls before applyTransformation builds each frame's matrix.
 */
package cleaner.brk.security5.view;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * you can flip your view with this simple class.
 */
public class Flip3DAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float depth;
    private final float pivotX;
    private final float pivotY;
    private final boolean reverse;
    /**
     * Created in initialize, so it is null until the animation has been initialized.
     */
    private Camera camera;

    public Flip3DAnimation(float fromDegrees, float toDegrees, float pivotX, float pivotY, float depth, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.depth = depth;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();

    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = this.fromDegrees;
        // Linear interpolation: from 0 to 90 degrees, an interpolatedTime of 0.5 gives 45 degrees.
        float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
        final float pivotX = this.pivotX;
        final float pivotY = this.pivotY;
        final Camera camera = this.camera;
        final Matrix matrix = t.getMatrix();
        camera.save();
        // Reverse pushes the view away, from 0 to depth; otherwise it starts at depth and comes
        // back to 0.
        if (reverse) {
            camera.translate(0, 0, depth * interpolatedTime);
        } else {
            camera.translate(0, 0, depth * (1.0f - interpolatedTime));
        }

        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        // Restoring after each frame keeps this frame's translate and rotate from adding up across
        // frames.
        camera.restore();

        // Moving the pivot to the origin before the camera matrix and back after it makes the turn
        // happen about (pivotX, pivotY) rather than the top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }
}
