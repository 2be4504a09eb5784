/*
 * ScrollView that forwards each scroll position change to a single optional listener, passing
 * itself with the new and old offsets.
 */
package com.evremex.leasingkiosk.widget.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to its VerticalScrollViewListener.
 */
public class ObservableVerticalScrollView extends ScrollView {

    private VerticalScrollViewListener mScrollViewListener;

    public ObservableVerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(VerticalScrollViewListener scrollViewListener) {
        mScrollViewListener = scrollViewListener;
    }

    /**
     * super is called first so the listener sees the view already scrolled; a null listener simply
     * gets no calls.
     */
    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (mScrollViewListener != null) {
            mScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
