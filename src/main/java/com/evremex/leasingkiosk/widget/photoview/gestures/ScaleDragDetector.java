/*
 * Turns raw MotionEvents into drag, fling and scale callbacks on one OnGestureListener. Every
 * event goes first to android's ScaleGestureDetector, whose onScale forwards pinches. A single
 * active pointer is then tracked by id for drags, with a VelocityTracker that exists from down
 * until up or cancel. A two-finger move can therefore both scale and drag.
 */
package com.evremex.leasingkiosk.widget.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * GestureDetector built on android's ScaleGestureDetector for pinches, plus its own tracking of
 * one pointer for drags and flings.
 */
public class ScaleDragDetector implements GestureDetector, ScaleGestureDetector.OnScaleGestureListener {

    private final ScaleGestureDetector mScaleDetector;
    /**
     * Distance in pixels the finger must move from its start before drags are reported.
     */
    private final float mTouchSlop;
    /**
     * Pixels per second the faster axis must reach for a fling on release.
     */
    private final float mMinimumVelocity;
    private OnGestureListener mListener;
    private VelocityTracker mVelocityTracker;
    private boolean mDragging;
    /**
     * Tracked by id because a pointer's index changes as other fingers go down or up.
     */
    private int mActivePointerId;
    private float mLastTouchX;
    private float mLastTouchY;

    public ScaleDragDetector(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mScaleDetector = new ScaleGestureDetector(context, this);
    }

    @Override
    public void setOnGestureListener(OnGestureListener listener) {
        mListener = listener;
    }

    @Override
    public boolean isScaling() {
        return mScaleDetector.isInProgress();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mScaleDetector.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mActivePointerId = ev.getPointerId(0);
            // A fresh tracker per gesture; recycle() frees it at up or cancel.
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.addMovement(ev);
            mLastTouchX = ev.getX();
            mLastTouchY = ev.getY();
            mDragging = false;
            break;
        case MotionEvent.ACTION_MOVE: {
            int index = ev.findPointerIndex(mActivePointerId);
            // Skips moves whose tracked pointer is gone or that come without a preceding down.
            if (index < 0 || mVelocityTracker == null)
                break;
            float x = ev.getX(index);
            float y = ev.getY(index);
            float dx = x - mLastTouchX;
            float dy = y - mLastTouchY;
            if (!mDragging)
                mDragging = Math.sqrt(dx * dx + dy * dy) >= mTouchSlop;
            if (mDragging) {
                if (mListener != null)
                    mListener.onDrag(dx, dy);
                mLastTouchX = x;
                mLastTouchY = y;
                // Only moves that count as dragging feed the velocity, besides the down event.
                mVelocityTracker.addMovement(ev);
            }
            break;
        }
        case MotionEvent.ACTION_POINTER_UP: {
            // When the tracked finger lifts, the drag continues with another one.
            int index = ev.getActionIndex();
            if (ev.getPointerId(index) == mActivePointerId) {
                // The remaining finger at index 1 or 0 takes over, and its position becomes the
                // base for the next delta so the image does not jump.
                int newIndex = (index == 0) ? 1 : 0;
                mActivePointerId = ev.getPointerId(newIndex);
                mLastTouchX = ev.getX(newIndex);
                mLastTouchY = ev.getY(newIndex);
            }
            break;
        }
        case MotionEvent.ACTION_UP:
            if (mDragging && mVelocityTracker != null) {
                mVelocityTracker.addMovement(ev);
                // 1000 gives velocities in pixels per second.
                mVelocityTracker.computeCurrentVelocity(1000);
                float vx = mVelocityTracker.getXVelocity();
                float vy = mVelocityTracker.getYVelocity();
                if (Math.max(Math.abs(vx), Math.abs(vy)) >= mMinimumVelocity && mListener != null)
                    mListener.onFling(mLastTouchX, mLastTouchY, vx, vy);
            }
            recycle();
            break;
        case MotionEvent.ACTION_CANCEL:
            recycle();
            break;
        }
        // Always claims the event so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void recycle() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mDragging = false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        // A NaN or infinite factor is dropped and false is returned.
        if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor))
            return false;
        if (mListener != null)
            mListener.onScale(scaleFactor, detector.getFocusX(), detector.getFocusY());
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Accepting the scale gesture is what makes onScale events follow.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
