/*
 * Callback receiving horizontal scroll offsets from ObservableHorizontalScrollView.
 */
package com.evremex.leasingkiosk.widget.observablescrollview;

public interface HorizontalScrollViewListener 
{
    void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
}
