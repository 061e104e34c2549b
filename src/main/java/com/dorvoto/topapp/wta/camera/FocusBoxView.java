package com.dorvoto.topapp.wta.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay drawn over the camera preview: the screen is dimmed except for a centered strip where
 * the PIN should be placed. getBox gives that strip so the shot can be cropped to it.
 */
public class FocusBoxView extends View {

    // The box spans most of the width and is about as tall as one line of PIN digits.
    private static final float BOX_WIDTH_RATIO = 0.8f;
    private static final float BOX_HEIGHT_RATIO = 1f / 6f;
    private static final float BORDER_DP = 2f;

    private final Paint mMaskPaint;
    private final Paint mBorderPaint;

    public FocusBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaskPaint.setColor(0x99000000);
        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setColor(Color.WHITE);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(BORDER_DP * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The box in this view's coordinates, computed from the current size (empty before layout).
     */
    public Rect getBox() {
        int width = getWidth();
        int height = getHeight();
        int boxWidth = (int) (width * BOX_WIDTH_RATIO);
        int boxHeight = (int) (height * BOX_HEIGHT_RATIO);
        int left = (width - boxWidth) / 2;
        int top = (height - boxHeight) / 2;
        return new Rect(left, top, left + boxWidth, top + boxHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        Rect box = getBox();
        // Four rectangles around the box, so the box itself stays clear.
        canvas.drawRect(0, 0, width, box.top, mMaskPaint);
        canvas.drawRect(0, box.top, box.left, box.bottom, mMaskPaint);
        canvas.drawRect(box.right, box.top, width, box.bottom, mMaskPaint);
        canvas.drawRect(0, box.bottom, width, height, mMaskPaint);
        canvas.drawRect(box, mBorderPaint);
    }
}
