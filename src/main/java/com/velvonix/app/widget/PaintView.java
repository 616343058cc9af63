/*
 * Collects one Path from touch events and repaints it whenever it is invalidated; the path keeps
 * growing across strokes until clear resets it. Util.isDraw is the shared flag that records
 * whether anything has been drawn: every touch sets it and clear unsets it.
 */
package com.velvonix.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velvonix.app.util.Util;

/**
 * Signature pad: draws the finger's path in black on white and marks Util.isDraw.
 */
public class PaintView extends View {

    /**
     * A single final Path holds every stroke, so clear must reset it in place.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PaintView(Context context) {
        this(context, null);
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Painting white first wipes the previous frame, so only the current path shows.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The pad sits inside scroll views, which must not take the stroke.
        getParent().requestDisallowInterceptTouchEvent(true);
        // Every other action, including MOVE, UP and CANCEL, extends the current stroke; a bare
        // tap adds a zero-length segment but still sets isDraw.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path.moveTo(event.getX(), event.getY());
        } else {
            path.lineTo(event.getX(), event.getY());
        }
        Util.isDraw = true;
        invalidate();
        // Returning true keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    public void clear() {
        path.reset();
        Util.isDraw = false;
        invalidate();
    }
}
