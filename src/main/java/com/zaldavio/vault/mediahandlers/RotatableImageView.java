/*
 * An image view that can show an image rotated on old platform versions as well as new ones.
 * rotate uses the view's own rotation on newer versions, and otherwise stores the angle so that
 * onDraw can turn the image through its image matrix. Setting a drawable switches the scale type
 * back to center crop, and that scale type is the signal onDraw uses to apply the stored angle
 * once more.
 */
package com.zaldavio.vault.mediahandlers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * RotatableImageView is a custom ImageView for specifying rotation angles for
 * devices that are pre-Honeycomb
 *
 */
public class RotatableImageView extends ImageView {
    /**
     * Angle in degrees; only read by onDraw on older versions.
     */
    private float rotation = 0.0f;

    public RotatableImageView(Context context) {
        super(context);
    }

    public RotatableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotatableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    public void rotate(float rotation) {
        // Newer versions rotate the whole view directly; older ones keep the angle for onDraw.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            this.setRotation(rotation);
        } else {
            this.rotation = rotation;
        }

    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Re-arms the rotation in onDraw: each new drawable starts as center crop, so the stored
        // angle is applied to it on the next draw.
        this.setScaleType(ScaleType.CENTER_CROP);
        super.setImageDrawable(drawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // pre-Honeycomb: apply the stored rotation through the image matrix
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && getScaleType() == ScaleType.CENTER_CROP) {
            try {
                Matrix matrix = getImageMatrix();
                // Turns about the drawable's centre, e.g. a 200x100 drawable pivots at (100, 50).
                matrix.preRotate(rotation, getDrawable().getIntrinsicWidth()*.5f, getDrawable().getIntrinsicHeight()*.5f);
                setImageMatrix(matrix);
                // Switching to matrix makes the rotated matrix take effect and stops the condition
                // above from matching, so the rotation is not added again on every draw.
                setScaleType(ScaleType.MATRIX);
            } catch (Exception e) {
                // could not rotate; draw unrotated
            }
        }

        super.onDraw(canvas);
    }
}
