/*
 * Draws the picture clipped to the largest circle centred in the view, then strokes a ring over
 * the circle's edge. The ring is gray until setBorderColor changes it, and each change redraws the
 * view.
 */
package com.melviria.lounger.partymode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that shows its picture as a circle inside a ring in the border colour.
 */
public class CircularImageView extends ImageView {

    private static final float BORDER_WIDTH = 4;
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circle = new Path();

    public CircularImageView(Context context) {
        this(context, null);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(BORDER_WIDTH);
        borderPaint.setColor(Color.GRAY);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius comes from the shorter side, so a 100x60 view gets a circle of radius 30
        // centred at (50, 30).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        circle.reset();
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, radius, Path.Direction.CW);
        // The clip is set between save and restore, so it limits only the picture; the ring drawn
        // after restore is not clipped.
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
        // A stroke is centred on its path, so pulling the radius in by half the 4-pixel width
        // makes the ring span from radius minus 4 to exactly radius, inside the view and over the
        // picture's clipped edge.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - BORDER_WIDTH / 2, borderPaint);
    }
}
