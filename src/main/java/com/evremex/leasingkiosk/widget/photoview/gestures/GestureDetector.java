/*
 * Contract for a detector that takes touch events and reports gestures to one listener.
 */
package com.evremex.leasingkiosk.widget.photoview.gestures;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean isScaling();

    boolean onTouchEvent(MotionEvent ev);

    void setOnGestureListener(OnGestureListener listener);
}
