/*
 * Displays an image through a matrix built from two parts: base fits and centres the drawable in
 * the view, and zoom holds the user's pinches and pans on top of it. fit recomputes base whenever
 * the drawable or the view size changes, while onScale and one-finger moves edit zoom. apply
 * combines the two into shown, pulls the result back against the view's edges and sets it as the
 * image matrix. The scale field tracks zoom's total scale factor so that pinches can be kept
 * between 1 and MAX_ZOOM.
 */
package com.obmeren.gesture;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view and lets the user zoom it with two fingers
 * (1x to 5x, around the fingers) and pan it with one, never past the image's edges.
 */
public class GestureImageView extends ImageView {
    private static final float MAX_ZOOM = 5f;
    private final Matrix base = new Matrix();
    private final Matrix zoom = new Matrix();
    private final Matrix shown = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float scale = 1f;
    private float lastX, lastY;

    public GestureImageView(Context context) {
        this(context, null);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is clamped so that scale times factor stays within [1, MAX_ZOOM]. For
                // example, at scale 4 with a pinch factor of 1.5, the upper bound is 5 / 4 = 1.25,
                // so scale ends at exactly 5.
                float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_ZOOM / scale));
                scale *= factor;
                zoom.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable starts unzoomed; zoom must be reset here because fit only rebuilds base.
        scale = 1f;
        zoom.reset();
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first, and panning below is skipped while it reports
        // a pinch in progress.
        scaleDetector.onTouchEvent(event);
        // By default lastX and lastY follow the highest-index pointer, which is the only pointer
        // during a one-finger pan.
        int last = event.getPointerCount() - 1;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    // The pan moves by the distance from the previous event's position; apply then
                    // clamps the result at the edges.
                    zoom.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    apply();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Keep panning from the finger that stays down.
                last = event.getActionIndex() == 0 ? 1 : 0;
                break;
        }
        // The position is recorded on every event, including ACTION_DOWN, so the first move of a
        // gesture pans only by the distance since the finger landed.
        lastX = event.getX(last);
        lastY = event.getY(last);
        return true;
    }

    /** The image fitted and centred in the view, as the unzoomed start. */
    private void fit() {
        Drawable d = getDrawable();
        // Before layout the view has zero size and the target rectangle would be empty;
        // onSizeChanged calls fit again once the size is known.
        if (d == null || getWidth() == 0 || getHeight() == 0) return;
        base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        apply();
    }

    /** Shows base then zoom, moved back so no gap opens between the image and the view's edges. */
    private void apply() {
        Drawable d = getDrawable();
        if (d == null) return;
        shown.set(base);
        shown.postConcat(zoom);
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        shown.mapRect(r);
        // An image narrower than the view is centred; a wider one is moved to close the gap at
        // whichever edge shows one. For example, in a 1000-wide view with the image mapped from
        // 100 to 1600, min(0, -100) gives -100 and max(0, 1000 - 1600) gives 0, so the image
        // shifts 100 left to sit flush at 0.
        float dx = r.width() <= getWidth() ? getWidth() / 2f - r.centerX()
                : Math.min(0, -r.left) + Math.max(0, getWidth() - r.right);
        float dy = r.height() <= getHeight() ? getHeight() / 2f - r.centerY()
                : Math.min(0, -r.top) + Math.max(0, getHeight() - r.bottom);
        // The correction goes into zoom as well as shown, so the next gesture starts from the
        // clamped position instead of snapping back.
        zoom.postTranslate(dx, dy);
        shown.postTranslate(dx, dy);
        setImageMatrix(shown);
    }
}
