/*
 * Declares two setters that each take a View to use as the empty view.
 */
package com.evremex.leasingkiosk.widget.pulltorefresh.internal;

import android.view.View;

public interface EmptyViewMethodAccessor {

    void setEmptyView(View emptyView);

    void setEmptyViewInternal(View emptyView);
}
