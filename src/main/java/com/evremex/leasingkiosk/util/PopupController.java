/*
 * Declares how a popup is set up, shown, hidden, resized and queried for visibility.
 */
package com.evremex.leasingkiosk.util;

import android.view.View;

public interface PopupController {
    void setupPopup();
    void showPopup();
    void hidePopup();
    void resizePopup(int width, int height);
    void setupPopup(View.OnClickListener listener);
    boolean isPopupShowing();
}
