/*
 * Records finger strokes into one Path, drawn with a round-capped black stroke 3 dp wide. onDraw
 * paints that Path on screen, and capture() renders the same Path onto a white bitmap.
 * onTouchEvent starts a subpath on down, extends it through every historical and current point on
 * move, and closes the stroke on up. lineTo tracks the last point and the drawing flag, and
 * clear() resets both the Path and the flag.
 */
package com.evremex.leasingkiosk.widget.signatureview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Signature pad: finger strokes are drawn in black; capture() returns them on a white bitmap of
 * the view's size.
 */
public class SignatureView extends View {

    private final Path mPath = new Path();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Only lineTo sets this, so a touch-down with no move or up after it still counts as no
     * drawing.
     */
    private boolean mHasDrawing;
    /**
     * The last point added to the path; ACTION_UP compares against it to detect a tap that never
     * moved.
     */
    private float mLastX;
    private float mLastY;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                getResources().getDisplayMetrics()));
    }

    /** Removes every stroke. */
    public void clear() {
        mPath.reset();
        mHasDrawing = false;
        invalidate();
    }

    public boolean hasDrawing() {
        return mHasDrawing;
    }

    /** The strokes on a white background, at the view's size. */
    public Bitmap capture() {
        // Before layout the width or height can still be 0, and Math.max(1, …) keeps createBitmap
        // from receiving a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(mPath, mPaint);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled pad returns false, so the touch goes to other views and no stroke is
        // recorded.
        if (!isEnabled())
            return false;
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Strokes are not handed to a scrolling parent.
            if (getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(true);
            mPath.moveTo(x, y);
            mLastX = x;
            mLastY = y;
            return true;
        case MotionEvent.ACTION_MOVE:
            // One MOVE event can batch several samples, so each historical point is added before
            // the current one to keep fast strokes from cutting corners.
            for (int i = 0; i < event.getHistorySize(); i++)
                lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
            lineTo(x, y);
            break;
        case MotionEvent.ACTION_UP:
            // A tap leaves a dot.
            if (x == mLastX && y == mLastY)
                x += 1;
            lineTo(x, y);
            break;
        // Other actions, such as CANCEL, leave the path unchanged and are not consumed.
        default:
            return false;
        }
        invalidate();
        return true;
    }

    private void lineTo(float x, float y) {
        mPath.lineTo(x, y);
        mLastX = x;
        mLastY = y;
        mHasDrawing = true;
    }
}
