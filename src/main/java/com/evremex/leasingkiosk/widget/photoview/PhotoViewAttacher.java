/*
 * Controls an ImageView's image matrix for pinch-zoom, drag and fling. update() computes the
 * fitted base matrix, and gesture callbacks from ScaleDragDetector change only the supplementary
 * matrix. Every change goes through applyMatrix, which clamps the image position, sets base·supp
 * on the view and notifies the listener. Flings run on an OverScroller whose position is turned
 * into translations frame by frame.
 */
package com.evremex.leasingkiosk.widget.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.OverScroller;

import com.evremex.leasingkiosk.widget.photoview.gestures.GestureDetector;
import com.evremex.leasingkiosk.widget.photoview.gestures.OnGestureListener;
import com.evremex.leasingkiosk.widget.photoview.gestures.ScaleDragDetector;
import com.evremex.leasingkiosk.widget.photoview.log.Logger;

/**
 * Makes an ImageView zoomable and pannable through its image matrix. The drawn matrix is the
 * fit-centre base matrix followed by the pinch/drag matrix; the image is kept inside the view
 * (or centred when smaller) and scaled between 1x and 3x of the fitted size.
 */
public class PhotoViewAttacher implements View.OnTouchListener, OnGestureListener {

    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF rect);
    }

    private static final String LOG_TAG = "PhotoViewAttacher";
    /**
     * Limits apply to the supplementary matrix, so 1x is the fitted size, not the drawable's pixel
     * size.
     */
    private static final float MIN_SCALE = 1.0f;
    private static final float MAX_SCALE = 3.0f;
    private static final Logger LOGGER = new LogcatLogger();

    private final ImageView mImageView;
    private final GestureDetector mScaleDragDetector;
    private final OverScroller mScroller;
    /**
     * Fit-centre mapping from drawable to view, rebuilt only in update().
     */
    private final Matrix mBaseMatrix = new Matrix();
    /**
     * User zoom and pan; it only ever gets scales and translations, so its MSCALE_X is the current
     * zoom.
     */
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * One instance reused by getDisplayRect and handed to callers and to the listener.
     */
    private final RectF mDisplayRect = new RectF();
    private final float[] mMatrixValues = new float[9];
    private boolean mZoomEnabled = true;
    private OnMatrixChangedListener mMatrixChangeListener;
    /**
     * Last scroller position that was applied, so each frame translates only the change since the
     * previous one.
     */
    private int mFlingX;
    private int mFlingY;

    public PhotoViewAttacher(ImageView imageView) {
        mImageView = imageView;
        // ImageView only honours setImageMatrix in MATRIX scale type.
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        // Replaces any touch listener set on the view earlier.
        mImageView.setOnTouchListener(this);
        mScaleDragDetector = new ScaleDragDetector(imageView.getContext());
        mScaleDragDetector.setOnGestureListener(this);
        mScroller = new OverScroller(imageView.getContext());
    }

    public void setZoomable(boolean zoomable) {
        mZoomEnabled = zoomable;
        update();
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        mMatrixChangeListener = listener;
    }

    /** The image's bounds on screen after zoom and pan, or null without a drawable. */
    public RectF getDisplayRect() {
        Drawable d = mImageView.getDrawable();
        if (d == null)
            return null;
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        mDisplayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mDrawMatrix.mapRect(mDisplayRect);
        return mDisplayRect;
    }

    /** Fits the current drawable into the view again and drops any zoom; call on a new image or size. */
    public void update() {
        // Stops a running fling so its runnable stops translating the refitted image.
        mScroller.forceFinished(true);
        mSuppMatrix.reset();
        mBaseMatrix.reset();
        Drawable d = mImageView.getDrawable();
        int viewWidth = getViewWidth();
        int viewHeight = getViewHeight();
        // Before layout the size is 0, so the image stays unfitted until a later update() once the
        // view has a size.
        if (d == null || viewWidth <= 0 || viewHeight <= 0)
            return;
        if (d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            LOGGER.e(LOG_TAG, "Drawable has no intrinsic size; it cannot be fitted");
            return;
        }
        // Example: a 400x200 drawable in an 800x800 view scales by min(2,4)=2 to 800x400 and is
        // shifted down 200 to centre it.
        mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        applyMatrix();
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // Returning false leaves the touch to the view's normal handling when zoom is off or there
        // is no image.
        if (!mZoomEnabled || mImageView.getDrawable() == null)
            return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The image takes the whole gesture, so scrolling parents do not steal it.
            ViewParent parent = v.getParent();
            if (parent != null)
                parent.requestDisallowInterceptTouchEvent(true);
            // A new touch stops any fling in progress.
            mScroller.forceFinished(true);
        }
        try {
            return mScaleDragDetector.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Pointer indexes can be stale in some multi-touch sequences.
            LOGGER.e(LOG_TAG, "Touch event could not be handled", e);
            return true;
        }
    }

    @Override
    public void onDrag(float dx, float dy) {
        // The raw drag is applied first; applyMatrix then takes back any part that would open a
        // gap at an edge.
        mSuppMatrix.postTranslate(dx, dy);
        applyMatrix();
    }

    @Override
    public void onFling(float startX, float startY, float velocityX, float velocityY) {
        RectF rect = getDisplayRect();
        if (rect == null)
            return;
        // The fling runs over the scroll offset of the view's window on the image.
        mFlingX = Math.round(-rect.left);
        mFlingY = Math.round(-rect.top);
        int maxX = Math.max(0, Math.round(rect.width() - getViewWidth()));
        int maxY = Math.max(0, Math.round(rect.height() - getViewHeight()));
        mScroller.fling(mFlingX, mFlingY, Math.round(-velocityX), Math.round(-velocityY), 0, maxX, 0, maxY);
        mImageView.post(mFlingRunnable);
    }

    private final Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            // Becomes false when the fling ends or forceFinished stops it, which ends the repost
            // loop.
            if (!mScroller.computeScrollOffset())
                return;
            int x = mScroller.getCurrX();
            int y = mScroller.getCurrY();
            // Moving the scroll offset from 300 to 320 translates the image by -20, that is, 20
            // pixels to the left.
            mSuppMatrix.postTranslate(mFlingX - x, mFlingY - y);
            mFlingX = x;
            mFlingY = y;
            applyMatrix();
            // Reposts for about 60 frames a second until the scroller finishes.
            mImageView.postDelayed(this, 16);
        }
    };

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        mSuppMatrix.getValues(mMatrixValues);
        float scale = mMatrixValues[Matrix.MSCALE_X];
        // Example: current zoom 2.5 and pinch factor 1.5 give 3.75, clamped to 3, so the applied
        // factor is 3/2.5 = 1.2.
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * scaleFactor));
        float factor = target / scale;
        // Scaling about the pinch focus keeps the point under the fingers still, before bounds
        // correction.
        mSuppMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    /** Keeps the image inside the view, shows it and tells the listener. */
    private void applyMatrix() {
        RectF rect = getDisplayRect();
        if (rect == null)
            return;
        // The correction is added to the supplementary matrix, so it persists into later gestures.
        mSuppMatrix.postTranslate(boundDelta(rect.left, rect.right, getViewWidth()),
                boundDelta(rect.top, rect.bottom, getViewHeight()));
        mImageView.setImageMatrix(getDrawMatrix());
        if (mMatrixChangeListener != null)
            mMatrixChangeListener.onMatrixChanged(getDisplayRect());
    }

    private Matrix getDrawMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        return mDrawMatrix;
    }

    /** Shift that centres an image narrower than the view, or closes a gap at either edge. */
    private static float boundDelta(float start, float end, int viewSize) {
        // Example: a 400-wide image starting at 50 in an 800-wide view gets (800-400)/2-50 = 150,
        // which moves it to start at 200.
        if (end - start <= viewSize)
            return (viewSize - (end - start)) / 2 - start;
        // For an image wider than the view: starting at 30 gives -30, and ending at 700 in an 800
        // view gives +100; otherwise no shift.
        if (start > 0)
            return -start;
        if (end < viewSize)
            return viewSize - end;
        return 0;
    }

    private int getViewWidth() {
        // Content width inside the padding, the area the image matrix maps into.
        return mImageView.getWidth() - mImageView.getPaddingLeft() - mImageView.getPaddingRight();
    }

    private int getViewHeight() {
        return mImageView.getHeight() - mImageView.getPaddingTop() - mImageView.getPaddingBottom();
    }

    /** Logger that writes to android.util.Log. */
    private static class LogcatLogger implements Logger {
        public int d(String tag, String msg) { return Log.d(tag, msg); }
        public int d(String tag, String msg, Throwable tr) { return Log.d(tag, msg, tr); }
        public int e(String tag, String msg) { return Log.e(tag, msg); }
        public int e(String tag, String msg, Throwable tr) { return Log.e(tag, msg, tr); }
        public int i(String tag, String msg) { return Log.i(tag, msg); }
        public int i(String tag, String msg, Throwable tr) { return Log.i(tag, msg, tr); }
        public int v(String tag, String msg) { return Log.v(tag, msg); }
        public int v(String tag, String msg, Throwable tr) { return Log.v(tag, msg, tr); }
        public int w(String tag, String msg) { return Log.w(tag, msg); }
        public int w(String tag, String msg, Throwable tr) { return Log.w(tag, msg, tr); }
    }
}
