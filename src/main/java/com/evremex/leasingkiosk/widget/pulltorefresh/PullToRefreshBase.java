/*
 * LinearLayout that stacks a header, a refreshable view from the subclass and a footer. Touches
 * are watched in onInterceptTouchEvent; once a pull is allowed and past the slop, they are taken
 * over in onTouchEvent, which sizes the header or footer to half the finger's travel. Releasing
 * beyond the refresh height shows the spinner and calls the listener, and the container stays
 * refreshing, rejecting pulls, until onRefreshComplete or setRefreshing(false). Subclasses supply
 * the inner view and say when it is scrolled to either end.
 */
package com.evremex.leasingkiosk.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;

/**
 * Vertical container that shows a loading header above (and a footer below) a refreshable view.
 * Pulling the refreshable view past its top (or bottom) by more than the header height and
 * releasing starts a refresh: the header shows its spinner and the listener is called. The caller
 * ends the refresh with onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Directions in which a pull starts a refresh. */
    public enum Mode {
        /**
         * PULL_FROM_START is the header side (finger moving down) and PULL_FROM_END is the footer
         * side.
         */
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** A pull moves the header by half the finger's travel. */
    private static final float FRICTION = 2.0f;

    private final T mRefreshableView;
    private final LoadingLayout mHeader;
    private final LoadingLayout mFooter;
    private final int mTouchSlop;
    /**
     * 64dp in pixels, for example 128 at a density of 2; it is both the release threshold and the
     * height held while refreshing.
     */
    private final int mRefreshHeight;

    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mRefreshing;
    private boolean mBeingDragged;
    /**
     * True when the current pull uses the header, false for the footer.
     */
    private boolean mPullFromStart;
    /**
     * Y of the touch down; both the slop check and the pull distance are measured from it.
     */
    private float mInitialY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRefreshHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
                getResources().getDisplayMetrics());

        mHeader = new LoadingLayout(context, Gravity.BOTTOM);
        mFooter = new LoadingLayout(context, Gravity.TOP);
        // Called from this constructor, before the subclass's own fields are initialised, so
        // implementations must not depend on them.
        mRefreshableView = createRefreshableView(context, attrs);
        // XML attributes meant for this container must not be applied a second time to the inner view.
        mRefreshableView.setId(View.NO_ID);
        mRefreshableView.setPadding(0, 0, 0, 0);
        mRefreshableView.setBackgroundDrawable(null);
        mRefreshableView.setVisibility(View.VISIBLE);

        // super.addView skips the override below; header and footer start at height 0 while the
        // inner view takes all the weight.
        super.addView(mHeader, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
        super.addView(mRefreshableView, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        super.addView(mFooter, -1, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its first content at the top. */
    protected abstract boolean isReadyForPullStart();

    /** True when the refreshable view shows its last content at the bottom. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    /**
     * Children declared in XML go into the refreshable view when it can hold them (a ScrollView
     * takes its single child this way). Adapter views fill themselves, so they get none.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (mRefreshableView instanceof ViewGroup && !(mRefreshableView instanceof AdapterView)) {
            ((ViewGroup) mRefreshableView).addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    public void setMode(Mode mode) {
        // A null mode is stored as DISABLED, so mMode is never null.
        mMode = (mode != null) ? mode : Mode.DISABLED;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Shows (true) or hides (false) the refreshing header. The listener is not called: callers
     * start their own work and call this to show it.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            mBeingDragged = false;
            // Always shows the header, never the footer.
            showRefreshing(mHeader);
        } else {
            onRefreshComplete();
        }
    }

    /** Hides the header and footer and accepts pulls again. */
    public void onRefreshComplete() {
        mRefreshing = false;
        mBeingDragged = false;
        mHeader.reset();
        mFooter.reset();
    }

    private void showRefreshing(LoadingLayout layout) {
        mRefreshing = true;
        layout.setRefreshing();
        // Holds the layout open at the refresh height while refreshing.
        layout.setPullHeight(mRefreshHeight);
    }

    private boolean canPull(boolean fromStart) {
        // No new pull while a refresh runs, when disabled, or when the whole container is
        // disabled.
        if (mRefreshing || mMode == Mode.DISABLED || !isEnabled())
            return false;
        return fromStart ? (mMode.allowsStart() && isReadyForPullStart())
                : (mMode.allowsEnd() && isReadyForPullEnd());
    }

    /** Starts a drag once the finger has moved past the touch slop in a direction allowed to pull. */
    private void checkStartDrag(float y) {
        // A positive dy means the finger moved down, which is a pull from the start; it only
        // counts beyond the slop in an allowed direction.
        float dy = y - mInitialY;
        if (dy > mTouchSlop && canPull(true)) {
            mBeingDragged = true;
            mPullFromStart = true;
        } else if (dy < -mTouchSlop && canPull(false)) {
            mBeingDragged = true;
            mPullFromStart = false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mInitialY = ev.getY();
            mBeingDragged = false;
            break;
        case MotionEvent.ACTION_MOVE:
            if (!mBeingDragged)
                checkStartDrag(ev.getY());
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mBeingDragged = false;
            break;
        }
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Reached when no child took the touch (an empty list, for example).
            mInitialY = ev.getY();
            mBeingDragged = false;
            // Claims the gesture only if a pull in some direction could start, so other touches
            // pass on.
            return canPull(true) || canPull(false);
        case MotionEvent.ACTION_MOVE:
            if (!mBeingDragged) {
                checkStartDrag(ev.getY());
                return mBeingDragged;
            }
            // The header or footer height tracks the pull continuously; the label switches to
            // release once it reaches the refresh height.
            int distance = pullDistance(ev.getY());
            LoadingLayout layout = mPullFromStart ? mHeader : mFooter;
            layout.setPullHeight(distance);
            layout.setPulled(distance >= mRefreshHeight);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (!mBeingDragged)
                return false;
            mBeingDragged = false;
            // Example: with a 128-pixel refresh height, a 300-pixel finger travel gives 150 and
            // starts a refresh; a cancel, a shorter pull or a missing listener collapses the
            // layout.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && pullDistance(ev.getY()) >= mRefreshHeight
                    && mOnRefreshListener != null) {
                showRefreshing(mPullFromStart ? mHeader : mFooter);
                mOnRefreshListener.onRefresh(this);
            } else {
                (mPullFromStart ? mHeader : mFooter).reset();
            }
            return true;
        }
        return false;
    }

    private int pullDistance(float y) {
        float dy = mPullFromStart ? (y - mInitialY) : (mInitialY - y);
        // Example: 100 pixels of travel give 50; travel back past the start gives 0 rather than a
        // negative height.
        return Math.max(0, Math.round(dy / FRICTION));
    }

    /**
     * Header or footer: its height follows the pull; the content stays at the edge next to the
     * refreshable view.
     */
    private class LoadingLayout extends FrameLayout {

        private final ImageView mImage;
        private final ProgressBar mProgress;
        private final TextView mTitle;
        private CharSequence mPullLabel;
        private CharSequence mReleaseLabel;
        private CharSequence mRefreshingLabel;

        /**
         * The header's content sits at its bottom and the footer's at its top, so either one shows
         * next to the inner view as it grows.
         */
        LoadingLayout(Context context, int gravity) {
            super(context);
            LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, this);
            View inner = findViewById(R.id.inner_pull_to_refresh);
            ((FrameLayout.LayoutParams) inner.getLayoutParams()).gravity = gravity;
            mImage = (ImageView) findViewById(R.id.img_pull_to_refresh);
            mProgress = (ProgressBar) findViewById(R.id.progressbar_pull_to_refresh);
            mTitle = (TextView) findViewById(R.id.lbl_pull_to_refresh_title);
            if (gravity == Gravity.TOP)
                mImage.setRotation(180);
            mPullLabel = context.getString(R.string.pull_to_refresh_pull_label);
            mReleaseLabel = context.getString(R.string.pull_to_refresh_release_label);
            mRefreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
            // In the constructor there are no layout params yet, so reset only hides the layout.
            reset();
        }

        void setPullHeight(int height) {
            // Requires the layout already added to a parent, which gives it layout params.
            getLayoutParams().height = height;
            // Height 0 hides the view entirely so it takes no space.
            setVisibility(height > 0 ? View.VISIBLE : View.GONE);
            requestLayout();
        }

        void setPulled(boolean pastThreshold) {
            mTitle.setText(pastThreshold ? mReleaseLabel : mPullLabel);
        }

        void setRefreshing() {
            mImage.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.VISIBLE);
            mTitle.setText(mRefreshingLabel);
        }

        void reset() {
            mImage.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
            mTitle.setText(mPullLabel);
            if (getLayoutParams() != null)
                setPullHeight(0);
            else
                setVisibility(View.GONE);
        }
    }
}
