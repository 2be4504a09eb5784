/*
 * ImageView whose zoom and pan are delegated to one PhotoViewAttacher made in the constructor. The
 * public methods only pass through to it. The view calls update() on the attacher whenever the
 * image or the view's size changes, which fits the image again and drops any zoom.
 */
package com.evremex.leasingkiosk.widget.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that can be pinch-zoomed and panned (see PhotoViewAttacher).
 */
public class PhotoView extends ImageView {

    private final PhotoViewAttacher mAttacher;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The attacher switches this view to matrix scaling and installs itself as its touch
        // listener.
        mAttacher = new PhotoViewAttacher(this);
    }

    public void setZoomable(boolean zoomable) {
        mAttacher.setZoomable(zoomable);
    }

    public void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangedListener listener) {
        mAttacher.setOnMatrixChangeListener(listener);
    }

    /**
     * Returns the attacher's shared rectangle, which the next matrix change overwrites; it is null
     * when there is no drawable.
     */
    public RectF getDisplayRect() {
        return mAttacher.getDisplayRect();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The ImageView constructor sets an XML src before the attacher exists.
        if (mAttacher != null)
            mAttacher.update();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refitted after the layout pass, since the listener may add or remove views.
        post(new Runnable() {
            @Override
            public void run() {
                // Every size change therefore resets the zoom to the fitted image.
                mAttacher.update();
            }
        });
    }
}
