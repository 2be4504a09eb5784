package com.evremex.leasingkiosk.util;

/**
 * Callback for a back-key press; the return value says whether it was handled.
 */
public interface BackKeyListener {
    /**
     * @return true if event is consumed, false otherwise
     */
    boolean onBackPressed();
}
