/*
 * Callback receiving vertical scroll offsets from ObservableVerticalScrollView.
 */
package com.evremex.leasingkiosk.widget.observablescrollview;

public interface VerticalScrollViewListener {
    void onScrollChanged(ObservableVerticalScrollView scrollView, int x, int y, int oldx, int oldy);
}
