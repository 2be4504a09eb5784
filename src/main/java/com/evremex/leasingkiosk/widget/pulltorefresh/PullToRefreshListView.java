/*
 * PullToRefreshBase over a ListView. The adapter and the item click listener are set on the inner
 * list, and pull readiness is decided from the list's child views.
 */
package com.evremex.leasingkiosk.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Pull-to-refresh wrapper around a ListView. Adapter and item clicks go to the inner list, so the
 * click callback's parent is that list.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        // The container's XML attributes also reach the list; the base constructor then clears its
        // id, padding and background.
        return new ListView(context, attrs);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView list = getRefreshableView();
        // A list with no adapter, no items or no laid-out children counts as scrolled to both
        // ends, so it can always be pulled.
        if (list.getAdapter() == null || list.getAdapter().isEmpty() || list.getChildCount() == 0)
            return true;
        // Ready only when the first item is shown and its top is not above the padding, that is,
        // fully scrolled up.
        return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView list = getRefreshableView();
        if (list.getAdapter() == null || list.getAdapter().isEmpty() || list.getChildCount() == 0)
            return true;
        View last = list.getChildAt(list.getChildCount() - 1);
        // Ready only when the last item is shown and its bottom is within the padded height.
        return list.getLastVisiblePosition() == list.getAdapter().getCount() - 1
                && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }
}
