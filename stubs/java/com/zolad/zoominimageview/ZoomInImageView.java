/*
 * Stand-in for the com.zolad.zoominimageview library (ZoomInImageView), written from the app's
 * calls only.
 *
 * Does: an XML-inflatable ImageView that zooms its picture (1x to 4x, about the fingers' focus)
 * while the user pinches, and returns to 1x when the fingers are lifted. The zoom is applied to
 * the drawing only, so the View's own scaleX/scaleY (which the app animates) stay untouched.
 * Doesn't: pan, fling, double-tap zoom, or read any XML attributes of its own.
 */
package com.zolad.zoominimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class ZoomInImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final ScaleGestureDetector scaleDetector;
    private float zoom = 1f;
    private float focusX;
    private float focusY;

    public ZoomInImageView(Context context) {
        this(context, null);
    }

    public ZoomInImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomInImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                invalidate();
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && zoom != 1f) {
            zoom = 1f;
            invalidate();
        }
        super.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (zoom == 1f) {
            super.onDraw(canvas);
            return;
        }
        int saveCount = canvas.save();
        canvas.scale(zoom, zoom, focusX, focusY);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
