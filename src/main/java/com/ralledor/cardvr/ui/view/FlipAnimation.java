/*
 * Rotates a view about its vertical axis with a 3D camera while moving it along the depth axis,
 * giving a card-flip effect. Each frame interpolates the angle between the two given degrees,
 * builds the camera matrix, divides its perspective terms by the screen density and shifts the
 * result so the turn happens about the given pivot. The camera is created only in initialize, so
 * the view system must initialize the animation before any frame is applied.
 */
package com.ralledor.cardvr.ui.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FlipAnimation extends Animation {

    /**
     * Screen density taken from the context in the constructor; the 1.0 set first is always
     * overwritten there.
     */
    float density;

    private final float fromDegrees;
    private final float toDegrees;
    private final float depth;
    private Camera camera;

    private final float pivotX;
    private final float pivotY;
    private final boolean reverse;

    public FlipAnimation(Context context, float fromDegrees, float toDegrees, float centerX, float centerY, float depth, boolean reverse) {
        density = 1.0f;
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.pivotX = centerX;
        this.pivotY = centerY;
        this.depth = depth;
        this.reverse = reverse;
        density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {

        float fromDegrees = this.fromDegrees;
        // Linear blend of the two angles: going from 0 to -90, an interpolated time of 0.5 gives
        // -45.
        float degrees = fromDegrees
                + ((toDegrees - fromDegrees) * interpolatedTime);

        final float centerX = pivotX;
        final float centerY = pivotY;
        final Camera camera = this.camera;

        final Matrix matrix = t.getMatrix();

        camera.save();
        // With reverse set the view moves away by up to depth as time runs on; otherwise it starts
        // depth away and comes back to zero.
        if (reverse) {
            camera.translate(0.0f, 0.0f, depth * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
        }
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();

        // Scale the perspective entries by the display density
        float[] mValues = new float[9];
        matrix.getValues(mValues);          //获取数值
        mValues[6] = mValues[6] / density;   //数值修正
        mValues[7] = mValues[7] / density;   //数值修正
        matrix.setValues(mValues);          //重新赋值

        // Moving the pivot to the origin before the camera transform and back after it makes the
        // flip turn about (centerX, centerY) instead of the view's top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
