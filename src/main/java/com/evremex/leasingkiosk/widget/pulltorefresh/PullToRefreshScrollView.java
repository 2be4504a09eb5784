/*
 * Supplies the pull-to-refresh base with a ScrollView as its refreshable view and decides when a
 * pull may begin: at the top edge for a pull from the start, and at the bottom edge for a pull
 * from the end.
 */
package com.evremex.leasingkiosk.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Pull-to-refresh wrapper around a ScrollView. The child declared in XML ends up inside the
 * ScrollView (see PullToRefreshBase.addView).
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        return new ScrollView(context, attrs);
    }

    @Override
    protected boolean isReadyForPullStart() {
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ScrollView scrollView = getRefreshableView();
        View child = scrollView.getChildAt(0);
        // A ScrollView with no child counts as being at its end. Otherwise the offset must reach
        // the child's height minus the viewport's height; for example, with a child of 1000 and a
        // view of 400, the end is reached from scrollY 600.
        return child == null || scrollView.getScrollY() >= child.getHeight() - scrollView.getHeight();
    }
}
