/*
 * Stand-in for the com.theartofdev.edmodo.cropper library (CropImageView), written from the
 * app's calls only.
 *
 * Does: holds the CropShape enum the app passes to CropImage.ActivityBuilder.setCropShape, and
 * is the plain ImageView CropImageActivity shows the picture in, with the crop area (the centred
 * square when the aspect ratio is fixed, else the whole picture) outlined as a rectangle or an
 * oval in the border line colour, with corner marks in the border corner colour.
 * Doesn't: let the user move or resize the crop area, rotate, flip or zoom; no XML attributes.
 */
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum CropShape {
        RECTANGLE,
        OVAL
    }

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CropShape cropShape = CropShape.RECTANGLE;
    private boolean fixAspectRatio = false;

    CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setAdjustViewBounds(false);
        float density = context.getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        borderPaint.setColor(Color.argb(170, 255, 255, 255));
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeWidth(4 * density);
        cornerPaint.setColor(Color.WHITE);
    }

    void setCropShape(CropShape cropShape) {
        this.cropShape = cropShape;
        invalidate();
    }

    void setBorderLineColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    void setBorderCornerColor(int color) {
        cornerPaint.setColor(color);
        invalidate();
    }

    void setFixAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        // Where the picture is drawn on the view.
        RectF picture = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getImageMatrix().mapRect(picture);
        picture.offset(getPaddingLeft(), getPaddingTop());

        RectF crop = new RectF(picture);
        if (fixAspectRatio) {
            float side = Math.min(picture.width(), picture.height());
            crop.set(picture.centerX() - side / 2, picture.centerY() - side / 2,
                    picture.centerX() + side / 2, picture.centerY() + side / 2);
        }
        if (cropShape == CropShape.OVAL) {
            canvas.drawOval(crop, borderPaint);
        } else {
            canvas.drawRect(crop, borderPaint);
        }

        float mark = Math.min(crop.width(), crop.height()) / 8;
        canvas.drawLine(crop.left, crop.top, crop.left + mark, crop.top, cornerPaint);
        canvas.drawLine(crop.left, crop.top, crop.left, crop.top + mark, cornerPaint);
        canvas.drawLine(crop.right, crop.top, crop.right - mark, crop.top, cornerPaint);
        canvas.drawLine(crop.right, crop.top, crop.right, crop.top + mark, cornerPaint);
        canvas.drawLine(crop.left, crop.bottom, crop.left + mark, crop.bottom, cornerPaint);
        canvas.drawLine(crop.left, crop.bottom, crop.left, crop.bottom - mark, cornerPaint);
        canvas.drawLine(crop.right, crop.bottom, crop.right - mark, crop.bottom, cornerPaint);
        canvas.drawLine(crop.right, crop.bottom, crop.right, crop.bottom - mark, cornerPaint);
    }
}
