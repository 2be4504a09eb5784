/*
 * Builds a popup grid of rents for one unit, with one row per lease term and one column per
 * move-in day. The setters must all be called before onActivityCreated runs, because that method
 * reads the controller, the parent fragment, the unit code, the minimum term and the pricing list.
 * The in-memory pricing list decides which rows exist, the span of the date columns and which rent
 * is bold. The rent in each cell is then read from UnitPricingTable for that term and day. The
 * label strips scroll in step with the matrix, a tap on a filled cell sends its day, term and rent
 * to the parent, and closing pops the "unit_pricing" back stack and hides the popup.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dao.UnitPricingTable;
import com.evremex.leasingkiosk.database.dataclasses.UnitPricing;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.widget.observablescrollview.HorizontalScrollViewListener;
import com.evremex.leasingkiosk.widget.observablescrollview.ObservableHorizontalScrollView;
import com.evremex.leasingkiosk.widget.observablescrollview.ObservableVerticalScrollView;
import com.evremex.leasingkiosk.widget.observablescrollview.VerticalScrollViewListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TreeSet;

public class PopupUnitPricingFragment extends Fragment implements
        BackKeyListener {
    /**
     * Receives the tapped cell's day, term and rent, and owns the progress dialog that is
     * dismissed once the grid is built.
     */
    private TabRentalOptionsFragment mParentFragment;
    private PopupController mPopupController;
    private String mUnitCode = "";
    /**
     * Terms below this value get no row and do not count toward minRent. With the default of 0,
     * every non-negative term is shown.
     */
    private int mMinLeasingTerm = 0;
    /**
     * The fragment keeps its own list; setUnitPricings copies the element references into it, so
     * later changes to the caller's list do not reach the grid.
     */
    private final ArrayList<UnitPricing> mUnitPricings = new ArrayList<>();

    public void setPopupController(final PopupController controller) {
        mPopupController = controller;
    }

    public void setParentFragment(final TabRentalOptionsFragment parentFragment) {
        mParentFragment = parentFragment;
    }

    public void setUnitCode(final String code) {
        mUnitCode = code;
    }

    public void setMinLeasingTerm(final int minLeasingTerm) {
        mMinLeasingTerm = minLeasingTerm;
    }

    public void setUnitPricings(final ArrayList<UnitPricing> unitPricings) {
        mUnitPricings.clear();
        mUnitPricings.addAll(unitPricings);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the menu callbacks below are never made, and the close action would
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.popup_unit_pricing, null);

        final ObservableHorizontalScrollView dateLabels = (ObservableHorizontalScrollView) v
                .findViewById(R.id.scrollview_horizontal_popup_unit_pricing_date);
        final ObservableHorizontalScrollView matrixHorizontal = (ObservableHorizontalScrollView) v
                .findViewById(R.id.scrollview_horizontal_popup_unit_pricing_matrix);
        // One listener serves both horizontal views and copies each scroll position to the other
        // one. The mirrored scrollTo reaches a position the first view already holds, so no
        // further scroll event fires and the two views do not loop.
        final HorizontalScrollViewListener horizontalScrollListener = new HorizontalScrollViewListener() {
            @Override
            public void onScrollChanged(
                    final ObservableHorizontalScrollView scrollView, final int l,
                    final int t, final int oldl, final int oldt) {
                // This compares object identity to tell which of the two views moved.
                if (scrollView == dateLabels) {
                    matrixHorizontal.scrollTo(l, t);
                } else if (scrollView == matrixHorizontal) {
                    dateLabels.scrollTo(l, t);
                }
            }
        };
        dateLabels.setScrollViewListener(horizontalScrollListener);
        matrixHorizontal.setScrollViewListener(horizontalScrollListener);

        final ObservableVerticalScrollView termLabels = (ObservableVerticalScrollView) v
                .findViewById(R.id.scrollview_vertical_popup_unit_pricing_term);
        final ObservableVerticalScrollView matrixVertical = (ObservableVerticalScrollView) v
                .findViewById(R.id.scrollview_vertical_popup_unit_pricing_matrix);
        // Keeps the term labels and the matrix aligned vertically, in the same way as the
        // horizontal pair.
        final VerticalScrollViewListener verticalScrollListener = new VerticalScrollViewListener() {
            @Override
            public void onScrollChanged(
                    final ObservableVerticalScrollView scrollView, final int l,
                    final int t, final int oldl, final int oldt) {
                if (scrollView == termLabels) {
                    matrixVertical.scrollTo(l, t);
                } else if (scrollView == matrixVertical) {
                    termLabels.scrollTo(l, t);
                }
            }
        };
        termLabels.setScrollViewListener(verticalScrollListener);
        matrixVertical.setScrollViewListener(verticalScrollListener);

        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sizes the popup to 700 by 600 dip, converted to pixels for this device.
        mPopupController
                .resizePopup(Formatter.fromDipToPixel(getActivity(), 700),
                        Formatter.fromDipToPixel(getActivity(), 600));

        // Sort out and get a list of the known lease terms and the date range
        // used.
        Calendar minMoveInDate = null;
        Calendar maxMoveInDate = null;
        // A value of 0 means no rent has been found yet, so a real rent of 0 is also replaced by
        // the next eligible rent.
        double minRent = 0;

        // A TreeSet sorts and removes duplicates, so terms 12, 6 and 12 give two rows, 6 then 12,
        // with the shortest term at the top.
        final TreeSet<Integer> leaseTerms = new TreeSet<>();
        for (final UnitPricing unitPricing : mUnitPricings) {
            if (unitPricing.getLeaseTerm() >= mMinLeasingTerm) {
                leaseTerms.add(unitPricing.getLeaseTerm());
            }
            // The date span is taken from every pricing, including those whose terms have no row.
            if (minMoveInDate == null
                    || minMoveInDate.after(unitPricing.getStartDate())) {
                // Cloning keeps the pricing's own Calendar unchanged when dates are compared or
                // stepped later.
                minMoveInDate = (Calendar) unitPricing.getStartDate().clone();
            }
            if (maxMoveInDate == null
                    || maxMoveInDate.before(unitPricing.getEndDate())) {
                maxMoveInDate = (Calendar) unitPricing.getEndDate().clone();
            }
            if (unitPricing.getLeaseTerm() >= mMinLeasingTerm
                    && (minRent == 0 || minRent > unitPricing.getRent())) {
                minRent = unitPricing.getRent();
            }
        }

        // Generate the lease term labels on the left.
        final LinearLayout leaseTermRoot = (LinearLayout) getView().findViewById(
                R.id.root_popup_unit_pricing_term);
        // Clearing first stops labels from piling up if this method runs again for the same view.
        leaseTermRoot.removeAllViews();
        for (final Integer term : leaseTerms) {
            final TextView leaseTerm = new TextView(getActivity());
            // A term of 1 uses the singular string, as in "1 month" against "6 months".
            leaseTerm.setText(String.format("%d %s", term,
                    getString((term == 1) ? R.string.month : R.string.months)));
            leaseTerm.setTypeface(null, Typeface.BOLD);
            leaseTerm.setGravity(Gravity.CENTER);
            leaseTermRoot.addView(leaseTerm);
            // The cast only works after addView, because the LinearLayout parent is what supplies
            // LinearLayout.LayoutParams.
            final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) leaseTerm
                    .getLayoutParams();
            layoutParams.height = (int) getResources().getDimension(
                    R.dimen.popup_unit_pricing_cell_height);
            layoutParams.width = LayoutParams.MATCH_PARENT;
            leaseTerm.setLayoutParams(layoutParams);
        }

        // Generate the move in dates on the top.
        final LinearLayout rootPopupUnitPricingDate = (LinearLayout) getView()
                .findViewById(R.id.root_popup_unit_pricing_date);
        rootPopupUnitPricingDate.removeAllViews();
        int dateRange = 0;
        // Columns run from the earliest start date up to and including the latest end date.
        // For example, a start of the 1st and an end of the 4th gives 4 columns. If the end is not
        // after the start, dateRange stays 0 and the matrix rows are empty.
        if (minMoveInDate != null && maxMoveInDate != null
                && maxMoveInDate.after(minMoveInDate)) {
            Calendar tempDate = (Calendar) minMoveInDate.clone();
            // The loop is inclusive, and tempDate moves forward by one calendar day on each pass.
            while (!tempDate.after(maxMoveInDate)) {
                dateRange++;
                final TextView date = new TextView(getActivity());
                date.setText(Formatter.fromCalendarToString(tempDate));
                date.setTypeface(null, Typeface.BOLD);
                date.setGravity(Gravity.CENTER);
                rootPopupUnitPricingDate.addView(date);
                final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) date
                        .getLayoutParams();
                layoutParams.height = LayoutParams.MATCH_PARENT;
                layoutParams.width = (int) getResources().getDimension(
                        R.dimen.popup_unit_pricing_cell_width);
                layoutParams.gravity = Gravity.CENTER;
                date.setLayoutParams(layoutParams);
                tempDate.add(Calendar.DATE, 1);
            }
        }

        // Generate the unit pricing matrix.
        final TableLayout matrixTable = (TableLayout) getView().findViewById(
                R.id.table_popup_unit_pricing_matrix);
        final Object[] array = leaseTerms.toArray();
        // Terms are copied into an indexed array so the row index can drive the striping.
        final Integer leaseTermList[] = Arrays.copyOf(array, array.length,
                Integer[].class);
        for (int i = 0; i < leaseTermList.length; i++) {
            final int leaseTerm = leaseTermList[i];
            final LinearLayout newRow = new LinearLayout(getActivity());
            // Even rows (0, 2 and so on) are light gray and odd rows are white.
            newRow.setBackgroundColor(getResources().getColor(
                    (i % 2 == 0) ? R.color.gray_light : android.R.color.white));
            for (int date = 0; date < dateRange; date++) {
                // minMoveInDate is not null here, because dateRange can only be above 0 when both
                // bounds were found.
                final Calendar tempDate = (Calendar) minMoveInDate.clone();
                tempDate.add(Calendar.DATE, date);
                // Each cell opens the table, runs one query and closes it again. For example, 3
                // terms over 30 days gives 90 lookups on the UI thread.
                final UnitPricingTable unitPricingTable = new UnitPricingTable(
                        getActivity());
                unitPricingTable.open();
                final UnitPricing unitPricing = unitPricingTable.getUnitPricing(
                        mUnitCode, leaseTerm, tempDate);
                unitPricingTable.close();
                final TextView rentButton = new TextView(
                        getActivity());
                // A day with no pricing shows an empty cell. That cell stays clickable, but the
                // click does nothing.
                rentButton
                        .setText((unitPricing != null) ? Formatter
                                .getCurrencyFormatter("")
                                .format(unitPricing.getRent()) : "");
                rentButton.setGravity(Gravity.CENTER);
                rentButton.setBackgroundDrawable(getResources().getDrawable(
                        R.drawable.cell_clickable_transparent));
                rentButton.setClickable(true);
                // minRent is taken over the pricings whose terms have rows, so the lowest shown rent
                // is bold.
                rentButton.setTypeface(
                        null,
                        (unitPricing != null && unitPricing.getRent() == minRent) ? Typeface.BOLD
                                : Typeface.NORMAL);
                // Each listener keeps its own cell's final tempDate, leaseTerm and unitPricing.
                rentButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (unitPricing != null) {
                            mParentFragment.updateBasicLeaseInformation(
                                    tempDate, leaseTerm, unitPricing.getRent());
                        }
                    }
                });
                newRow.addView(rentButton);
                final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rentButton
                        .getLayoutParams();
                layoutParams.height = LayoutParams.MATCH_PARENT;
                layoutParams.width = (int) getResources().getDimension(
                        R.dimen.popup_unit_pricing_cell_width);
                layoutParams.gravity = Gravity.CENTER;
                rentButton.setLayoutParams(layoutParams);
            }
            // Turning clipping off lets a cell's drawable draw outside the row's bounds.
            newRow.setClipChildren(false);
            newRow.setClipToPadding(false);
            matrixTable.addView(newRow);
            // As with the cells, the TableLayout params exist only after the row has been added.
            // Each row is one cell tall and as wide as its content.
            final TableLayout.LayoutParams layoutParams = (TableLayout.LayoutParams) newRow
                    .getLayoutParams();
            layoutParams.width = LayoutParams.WRAP_CONTENT;
            layoutParams.height = (int) getResources().getDimension(
                    R.dimen.popup_unit_pricing_cell_height);
            newRow.setLayoutParams(layoutParams);
        }

        // Dismissed only after every row and column has been built.
        mParentFragment.getProgressDialog().dismiss();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
                                    final MenuInflater inflater) {
        inflater.inflate(R.menu.popup, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // The shared popup menu may hold other actions, and only the close action is left visible
        // here.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() != R.id.action_popup_close) {
                menu.getItem(i).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_popup_close:
                // Clear the pop-up's back stack.
                getFragmentManager().popBackStack("unit_pricing",
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // Hidden after the back stack pop, so the popup container is not left showing an
                // empty view.
                mPopupController.hidePopup();
                break;

            default:
                // Any other item goes to the default handling, which decides the returned flag.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The popup is also hidden when the fragment is destroyed by some path other than the
        // close action.
        mPopupController.hidePopup();
    }
}
