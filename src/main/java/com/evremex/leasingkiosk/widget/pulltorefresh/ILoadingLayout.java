/*
 * Lets callers set the texts, icon and typeface of a loading layout: labels for the pull, release
 * and refreshing stages, a last-updated label, a drawable and a text typeface.
 */
package com.evremex.leasingkiosk.widget.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

    public void setLastUpdatedLabel(CharSequence label);

    public void setLoadingDrawable(Drawable drawable);

    public void setPullLabel(CharSequence pullLabel);

    public void setRefreshingLabel(CharSequence refreshingLabel);

    public void setReleaseLabel(CharSequence releaseLabel);

    public void setTextTypeface(Typeface tf);
}
