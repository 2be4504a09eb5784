/*
 * A horizontal, clickable tab made of a bold, centered title followed by a checkmark icon, whose
 * look depends on a four-value state and on whether the view is selected. Every constructor starts
 * in INCOMPLETE and builds the children through setupUi, which ends with refreshView. setState
 * stores the new state and repaints through refreshView. The selected flag is read only inside
 * refreshView, so after changing selection a caller must call refreshView itself for the colors
 * and background to follow.
 */
package com.evremex.leasingkiosk.widget.tabbutton;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.util.Formatter;

public class TabButton extends LinearLayout {

    private ImageView mCheckmark;
    private TextView mTitle;
    private TabButtonState mState;

    public TabButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The state must be set before setupUi, because setupUi ends with refreshView, which
        // switches on it.
        mState = TabButtonState.INCOMPLETE;
        setupUi();
    }

    public TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mState = TabButtonState.INCOMPLETE;
        setupUi();
    }

    public TabButton(Context context) {
        super(context);
        mState = TabButtonState.INCOMPLETE;
        setupUi();
    }

    /**
     * Passing null here makes the switch in refreshView throw a NullPointerException.
     */
    public void setState(TabButtonState state) {
        mState = state;
        refreshView();
    }

    public TabButtonState getState() {
        return mState;
    }

    /**
     * COMPLETED and READONLY give the same look, and DISABLED is the only state that ignores
     * selection.
     */
    public enum TabButtonState {
        COMPLETED, INCOMPLETE, DISABLED, READONLY
    }

    public void setTitle(String title) {
        // The check only matters before setupUi runs, since every constructor creates the title
        // view.
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }

    /**
     * The superclass call measures the children first; the view's own size is then taken directly
     * from the incoming specs, replacing what LinearLayout computed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    private void setupUi() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setClickable(true);

        mTitle = new TextView(getContext());
        mTitle.setTextSize(16);
        mTitle.setGravity(Gravity.CENTER);
        mTitle.setTypeface(null, Typeface.BOLD);
        addView(mTitle);
        // addView with no params gives the child default LinearLayout params, so this cast holds;
        // they are edited and set back.
        LayoutParams titleParams = (LayoutParams) mTitle.getLayoutParams();
        // The margins are raw numbers passed straight through, while the width goes through
        // Formatter.fromDipToPixel.
        titleParams.setMargins(20, 0, 5, 0);
        titleParams.width = Formatter.fromDipToPixel(getContext(), 110);
        mTitle.setLayoutParams(titleParams);

        mCheckmark = new ImageView(getContext());
        mCheckmark.setAdjustViewBounds(true);
        addView(mCheckmark);
        LayoutParams checkParams = (LayoutParams) mCheckmark.getLayoutParams();
        checkParams.height = Formatter.fromDipToPixel(getContext(), 30);
        checkParams.width = Formatter.fromDipToPixel(getContext(), 30);
        mCheckmark.setLayoutParams(checkParams);

        // A new button is not yet selected, so it first shows the unselected INCOMPLETE look.
        refreshView();
    }

    /**
     * Every branch sets the icon, the title color and the background, so one call fully replaces
     * the previous look. For example, INCOMPLETE while selected gives the incomplete checkmark, a
     * white title and the selected background.
     */
    public void refreshView() {
        switch (mState) {
            case COMPLETED:
                mCheckmark.setImageDrawable(getContext().getResources().getDrawable(R.drawable.checkmark_completed));
                if (isSelected()) {
                    mTitle.setTextColor(Color.WHITE);
                    setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_tab_selected));
                }
                else {
                    mTitle.setTextColor(getContext().getResources().getColor(R.color.gray_dark));
                    setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_tab_unselected));
                }
                break;
            case INCOMPLETE:
                mCheckmark.setImageDrawable(getContext().getResources().getDrawable(R.drawable.checkmark_incomplete));
                if (isSelected()) {
                    mTitle.setTextColor(Color.WHITE);
                    setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_tab_selected));
                }
                else {
                    mTitle.setTextColor(getContext().getResources().getColor(R.color.gray_dark));
                    setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_tab_unselected));
                }
                break;
            // Gray text and the disabled background are used whether or not the view is selected.
            case DISABLED:
                mTitle.setTextColor(getContext().getResources().getColor(R.color.gray));
                mCheckmark.setImageDrawable(getContext().getResources().getDrawable(R.drawable.checkmark_disabled));
                setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_tab_disabled));
                break;
            // READONLY reuses the completed checkmark and the same colors, so it cannot be told
            // apart from COMPLETED on screen.
            case READONLY:
                mCheckmark.setImageDrawable(getContext().getResources().getDrawable(R.drawable.checkmark_completed));
                if (isSelected()) {
                    mTitle.setTextColor(Color.WHITE);
                    setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_tab_selected));
                }
                else {
                    mTitle.setTextColor(getContext().getResources().getColor(R.color.gray_dark));
                    setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.btn_tab_unselected));
                }
                break;
        }
    }
}
