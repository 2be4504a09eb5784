package com.evremex.leasingkiosk.widget.interceptscrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose touch handling reports the event as consumed only while the content is at
 * neither the top nor the bottom edge, or when it is the down event that starts a gesture.
 */
public class InterceptScrollView extends ScrollView {

    private float mPreviousXValue = 0;
    private float mPreviousYValue = 0;
    private boolean mReachedBottom = false;
    private boolean mReachedTop = false;

    public InterceptScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        if (getChildCount () > 0) {
            // Zero when the last child's bottom meets the viewport bottom. For example, child
            // bottom 1200, height 800 and scrollY 400 give 0.
            int bottomDiff = getChildAt(getChildCount() - 1).getBottom() - (getHeight() + getScrollY());
            // Zero when the first child's top equals scrollY, e.g. top 0 at scrollY 0.
            int topDiff    = getChildAt(0).getTop() - getScrollY();

            mReachedBottom = bottomDiff == 0;
            mReachedTop  = topDiff == 0;

        }

        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // The superclass scrolls first. Its return value is ignored.
        super.onTouchEvent(ev);

        Log.e("InterceptScrollView", "touched");

            Log.e("InterceptScrollView", "is " + ev.getAction());
            switch (ev.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    mPreviousXValue = ev.getX();
                    mPreviousYValue = ev.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    float currentX = ev.getX();
                    float currentY = ev.getY();

                    // The gesture counts as vertical when the Y change from down to up exceeds the
                    // X change. A finger moving down clears the bottom flag, and one moving up
                    // clears the top flag.
                    if (Math.abs(mPreviousYValue - currentY) > Math.abs(mPreviousXValue - currentX)) {
                        //vertical scrolling
                        if (mPreviousYValue < currentY) {
                            Log.e("InterceptScrollView", "scrolling up");
                            mReachedBottom = false;
                        }
                        else {
                            Log.e("InterceptScrollView", "scrolling down");
                            mReachedTop  = false;
                        }
                        break;
                    }
                    else {
                        //horizontal scrolling
                        Log.e("InterceptScrollView", "scrolling sideway");
                        break;
                    }
                case MotionEvent.ACTION_CANCEL:
                    //has been cancelled
                    Log.e("InterceptScrollView", "Cancel");
                    break;
                default:
                    break;
            }

        Log.e("reached top", mReachedTop ? "yes" : "no");
        Log.e("reached bottom", mReachedBottom ? "yes" : "no");

        // A down event is always taken, so that the moves and the up that clear the edge flags
        // still arrive. Any other event returns false whenever either edge was reached.
        return ev.getAction() == MotionEvent.ACTION_DOWN || (!mReachedBottom && !mReachedTop);
    }
}
