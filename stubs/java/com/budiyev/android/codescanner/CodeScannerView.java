/*
 * Stand-in for the com.budiyev.android.codescanner library (CodeScannerView), written from the
 * app's calls only.
 *
 * Does: an XML-inflatable FrameLayout with a dark background and a square viewfinder frame drawn
 * in the middle.
 * Doesn't: show a camera preview (there is no camera here), draw a mask, flash or
 * autofocus buttons, or read any XML attributes of its own.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CodeScannerView extends FrameLayout {

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CodeScannerView(@NonNull Context context) {
        this(context, null);
    }

    public CodeScannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CodeScannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        if (getBackground() == null) {
            setBackgroundColor(Color.BLACK);
        }
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float side = Math.min(getWidth(), getHeight()) * 0.7f;
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        canvas.drawRect(left, top, left + side, top + side, framePaint);
    }
}
