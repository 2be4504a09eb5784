/*
 * Drives the rental options tab in Robolectric against a LeasingBackend started fresh for every
 * test. Each test enters the workflow and chooses a unit through WorkflowWalk, opens the tab and
 * waits for its pricing progress dialog. It then works the date picker, the term spinner, the
 * pricing popup, the rentable item rows and pull to refresh, checking the tab and the summary.
 * Expected amounts come from the seeded prices in the class comment. enterAndChoose sets
 * mActivity, which every helper reads. One test stops the back end and starts a new one on the
 * same port, replacing mBackend partway through.
 */
package com.evremex.leasingkiosk.views.workflow;

import static com.evremex.leasingkiosk.Kiosk.*;
import static com.evremex.leasingkiosk.WorkflowWalk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dao.UnitPricingTable;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.views.main.MainActivity;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Calendar;

import leasingbackend.LeasingBackend;

/**
 * The rental options tab (move-in date, lease term, pricing matrix, rentable items, pull to refresh).
 * Seeded prices of unit 101 (ready before today): 950 + term (6: +75, 9: +40, 12: 0, 15: -15) + move-in window
 * (days 0-6: 0, 7-13: +10, 14-27: +25). Unit 102 (990) is offered from day 3.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RentalOptionsJobsTest {

	/**
	 * Replaced in startBackend for each test, and once more when a test restarts the back end.
	 */
	private LeasingBackend mBackend;
	private MainActivity mActivity;

	@Before
	public void startBackend() throws Exception {
		mBackend = LeasingBackend.start(0);
	}

	@After
	public void stopBackend() {
		// Runs before stop so work this test queued finishes while the back end still answers.
		finishTasks();
		mBackend.stop();
	}

	/**
	 * Job 1: the move-in date and the lease term re-price the rent from the unit's pricing; the summary follows.
	 * Slip: the picked date kept the time of day, so the last day of a price window (here today + 13) fell back
	 * to the market rent.
	 */
	@Test
	public void moveInDateAndLeaseTermRepriceRent() {
		TabRentalOptionsFragment tab = openTab("101");
		pickMoveInDate(13);
		// Today + 13 is the last day of the 7-13 window at the card's 12-month term: 950 + 0 + 10
		// = 960.
		assertEquals(money(960), tabText(R.id.lbl_fragment_workflow_tab_rental_options_rent));
		assertEquals(money(960), text(mActivity, R.id.lbl_fragment_workflow_tab_summary_rent));
		assertEquals(Formatter.fromCalendarToString(day(13)), text(mActivity, R.id.lbl_fragment_workflow_tab_summary_move_in));
		Spinner term = (Spinner) tab.getView().findViewById(R.id.spinner_fragment_workflow_tab_rental_options_lease_term);
		// Seven entries, from 6 months through 12 months.
		assertEquals(7, term.getCount()); // 6 .. 12 (the card's term)
		// Index 0 is 6 months: 950 + 75 + 10 = 1035 for the same date.
		term.setSelection(0);
		idle();
		assertEquals(money(1035), tabText(R.id.lbl_fragment_workflow_tab_rental_options_rent));
		assertEquals("6 " + mActivity.getString(R.string.months), text(mActivity, R.id.lbl_fragment_workflow_tab_summary_lease_term));
		assertEquals(money(1035), text(mActivity, R.id.lbl_fragment_workflow_tab_summary_rent));
		// Clear: no date, no quote.
		clickMoveInDate();
		((AlertDialog) datePicker().getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The dialog's negative button clears the date instead of just closing.
		idle();
		assertEquals("", tabText(R.id.lbl_fragment_workflow_tab_rental_options_move_in_date));
		// With no date there is no quote, so the rent shows as zero.
		assertEquals(money(0), tabText(R.id.lbl_fragment_workflow_tab_rental_options_rent));
	}

	/**
	 * Job 2: the matrix lists rents by term and move-in date with its headers scrolling along; a cell sets date,
	 * term and rent. Slips: a term past the end of the spinner's list (15 > 12) was selected past its end; the
	 * dates left out the last day of the windows (today + 27).
	 */
	@Test
	public void pricingMatrixCellSetsTermAndDate() {
		TabRentalOptionsFragment tab = openTab("101");
		click(mActivity, R.id.btn_fragment_workflow_tab_rental_options_pricing_options);
		// Advances the main looper 600 ms so delayed work runs before the popup is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		View popup = mActivity.getFragmentManager().findFragmentByTag("unit_pricing").getView();
		assertFalse(tab.getProgressDialog().isShowing());
		LinearLayout terms = (LinearLayout) popup.findViewById(R.id.root_popup_unit_pricing_term);
		// One row header for each seeded term: 6, 9, 12 and 15 months.
		assertEquals(4, terms.getChildCount());
		assertEquals("15 " + mActivity.getString(R.string.months), ((TextView) terms.getChildAt(3)).getText().toString());
		LinearLayout dates = (LinearLayout) popup.findViewById(R.id.root_popup_unit_pricing_date);
		assertEquals(Formatter.fromCalendarToString(day(0)), ((TextView) dates.getChildAt(0)).getText().toString());
		// One column per day from today through today + 27; both ends are checked.
		assertEquals(28, dates.getChildCount());
		assertEquals(Formatter.fromCalendarToString(day(27)), ((TextView) dates.getChildAt(27)).getText().toString());
		TableLayout table = (TableLayout) popup.findViewById(R.id.table_popup_unit_pricing_matrix);
		LinearLayout row15 = (LinearLayout) table.getChildAt(3);
		// Column 2 is today + 2 in the first window at 15 months: 950 - 15 + 0 = 935.
		assertEquals(money(935), ((TextView) row15.getChildAt(2)).getText().toString());
		// Column 20 is today + 20, in the 14-27 window: 950 - 15 + 25 = 960.
		assertEquals(money(960), ((TextView) row15.getChildAt(20)).getText().toString());
		// The date header and the matrix follow each other while scrolling (the four term rows fit: no vertical scroll).
		popup.findViewById(R.id.scrollview_horizontal_popup_unit_pricing_matrix).scrollTo(300, 0);
		assertEquals(300, popup.findViewById(R.id.scrollview_horizontal_popup_unit_pricing_date).getScrollX());
		popup.findViewById(R.id.scrollview_horizontal_popup_unit_pricing_date).scrollTo(100, 0);
		assertEquals(100, popup.findViewById(R.id.scrollview_horizontal_popup_unit_pricing_matrix).getScrollX());
		// Picks 15 months and today + 2, which should reach the spinner even though 15 is beyond
		// the card's 12.
		row15.getChildAt(2).performClick();
		shadowOf(mActivity).clickMenuItem(R.id.action_popup_close);
		idle();
		Spinner term = (Spinner) tab.getView().findViewById(R.id.spinner_fragment_workflow_tab_rental_options_lease_term);
		assertEquals("15 " + mActivity.getString(R.string.months), term.getSelectedItem());
		assertEquals(Formatter.fromCalendarToString(day(2)), tabText(R.id.lbl_fragment_workflow_tab_rental_options_move_in_date));
		assertEquals(money(935), tabText(R.id.lbl_fragment_workflow_tab_rental_options_rent));
		assertEquals("15 " + mActivity.getString(R.string.months), text(mActivity, R.id.lbl_fragment_workflow_tab_summary_lease_term));
		assertEquals(money(935), text(mActivity, R.id.lbl_fragment_workflow_tab_summary_rent));
	}

	/**
	 * Job 3: + and − set a type's quantity (not below its reserved items), the reserve popup picks items; the
	 * row's amount and the summary follow. Slip: after reserving, the amount kept the old quantity × price.
	 */
	@Test
	public void rentableItemQuantitiesAndReservation() {
		// Opening the tab loads the rentable item types that the rows are built from.
		openTab("101");
		View pet = itemRow("Pet rent");
		// Pet rent has no items to reserve, so its reserve button is hidden.
		assertEquals(View.INVISIBLE, pet.findViewById(R.id.btn_list_item_rentable_item_type_reserve).getVisibility());
		pet.findViewById(R.id.btn_list_item_rentable_item_type_increase_quantity).performClick();
		pet.findViewById(R.id.btn_list_item_rentable_item_type_increase_quantity).performClick();
		// Two increases and one decrease leave a quantity of 1.
		pet.findViewById(R.id.btn_list_item_rentable_item_type_decrease_quantity).performClick();
		idle();
		assertEquals("1", rowText(pet, R.id.lbl_list_item_rentable_item_type_quantity));
		// One pet at 30.
		assertEquals(money(30), rowText(pet, R.id.lbl_list_item_rentable_item_type_amount));
		itemRow("Garage").findViewById(R.id.btn_list_item_rentable_item_type_reserve).performClick();
		idle();
		ListView items = (ListView) mActivity.getFragmentManager().findFragmentByTag("reserve").getView()
				.findViewById(R.id.list_popup_reserve_rentable_options);
		// Two garages are free to reserve.
		assertEquals(2, items.getAdapter().getCount());
		items.performItemClick(items.getChildAt(0), 0, 0);
		items.performItemClick(items.getChildAt(1), 1, 1);
		shadowOf(mActivity).clickMenuItem(R.id.action_popup_close);
		idle();
		View garage = itemRow("Garage");
		// Reserving two items raises the quantity to 2, and the amount follows at 75 each, giving
		// 150.
		assertEquals("2", rowText(garage, R.id.lbl_list_item_rentable_item_type_quantity));
		assertEquals(money(150), rowText(garage, R.id.lbl_list_item_rentable_item_type_amount));
		// A decrease below the number of reserved items is ignored, so the quantity stays 2.
		garage.findViewById(R.id.btn_list_item_rentable_item_type_decrease_quantity).performClick();
		idle();
		assertEquals("2", rowText(itemRow("Garage"), R.id.lbl_list_item_rentable_item_type_quantity));
		// Collects every text line under the summary's rental options so the checks do not depend
		// on the row layout.
		String summary = allText(mActivity.findViewById(R.id.root_fragment_workflow_tab_summary_rental_options));
		assertTrue(summary, summary.contains("Garage (2)") && summary.contains("G12, G13") && summary.contains("Pet rent (1)"));
	}

	/**
	 * Job 4: a pull reloads pricing and items. The back end is down when the tab opens (an error shows, dates
	 * fall back to the market rent); once it is up and another prospect holds garage G12, a pull brings both.
	 * Slip: the arrived pricing did not quote the chosen date again.
	 */
	@Test
	public void pullReloadsPricingAndItems() throws Exception {
		// Enters the workflow while the back end is up, because choosing a unit needs it.
		enterAndChoose("101");
		// Kept so the new back end listens at the same address the app already uses.
		int port = mBackend.getPort();
		mBackend.stop();
		click(mActivity, R.id.btn_fragment_workflow_root_rental_options_tab);
		TabRentalOptionsFragment tab = tab();
		// Waits for the load to fail, then dismisses the error dialog on the next step.
		waitUntil(() -> !tab.getProgressDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pickMoveInDate(9);
		// With no pricing loaded, today + 9 shows the market rent of 950 instead of 960.
		assertEquals(money(950), tabText(R.id.lbl_fragment_workflow_tab_rental_options_rent));
		mBackend = LeasingBackend.start(port);
		// A second prospect reserves G12 through the back end, so the pull sees it as taken.
		post("requestType=SaveGuestCardApplication&propertyCode=p001&firstName=Bo&lastName=Ray&rentableItemTypeCount=1"
				+ "&rentableItemType1_code=GAR&rentableItemType1_quantity=1&rentableItemType1_itemCount=1&rentableItemType1_item0_code=G12");
		// Pulling reloads pricing and items from the back end that is now up.
		pull((PullToRefreshScrollView) tab.getView());
		// Rentable item types arrive only once the back end answers, so they show that the pull
		// completed.
		waitUntil(() -> !tab.getProgressDialog().isShowing() && !root(mActivity).getRentableItemTypes().isEmpty()
				&& noProgress());
		// the arrived pricing quotes the chosen date again
		assertEquals(money(960), tabText(R.id.lbl_fragment_workflow_tab_rental_options_rent));
		// Once the pull completes, the rent for today + 9 at 12 months is 950 + 0 + 10 = 960.
		itemRow("Garage").findViewById(R.id.btn_list_item_rentable_item_type_reserve).performClick();
		idle();
		ListView items = (ListView) mActivity.getFragmentManager().findFragmentByTag("reserve").getView()
				.findViewById(R.id.list_popup_reserve_rentable_options);
		// Only G13 remains, since the other prospect holds G12.
		assertEquals(1, items.getAdapter().getCount());
		assertEquals("G13", rowText(items.getChildAt(0), R.id.lbl_list_item_rentable_item_reservation_code));
		shadowOf(mActivity).clickMenuItem(R.id.action_popup_close);
		idle();

		// a pull that the back end refuses keeps the stored pricing
		UnitPricingTable pricing = new UnitPricingTable(mActivity);
		pricing.open();
		int stored = pricing.getUnitPricingsWithUnit("101").size();
		assertTrue(stored > 0);
		// Points the database server setting at "nodb" so the back end refuses the next pull.
		prefs().edit().putString(mActivity.getString(R.string.key_default_database_server), "nodb").commit();
		pull((PullToRefreshScrollView) tab.getView());
		waitUntil(() -> !tab.getProgressDialog().isShowing() && noProgress());
		// The refused pull leaves the stored rows as they were.
		assertEquals(stored, pricing.getUnitPricingsWithUnit("101").size());
		pricing.close();
	}

	/**
	 * Slips: after the prospect chose another unit, the retained tab priced with the first unit's pricing; the term
	 * spinner restored the first unit's term over the card's.
	 */
	@Test
	public void otherUnitIsRepricedFromItsOwnPricing() {
		TabRentalOptionsFragment tab = openTab("101");
		pickMoveInDate(10);
		((Spinner) tab.getView().findViewById(R.id.spinner_fragment_workflow_tab_rental_options_lease_term)).setSelection(3);
		idle();
		assertEquals(9, root(mActivity).getGuestCard().getLeaseTerm());
		click(mActivity, R.id.btn_fragment_workflow_root_unit_selection_tab);
		chooseUnit(mActivity, "102");
		click(mActivity, R.id.btn_fragment_workflow_root_rental_options_tab);
		// The tab fragment is looked up again, and the wait ends once it has loaded pricing for
		// unit 102.
		waitUntil(() -> !tab().getProgressDialog().isShowing());
		// 102 at 12 months (the card's term after setUnit), today + 10: 990 + 0 + 10
		assertEquals(12, root(mActivity).getGuestCard().getLeaseTerm());
		assertEquals("12 " + mActivity.getString(R.string.months),
				((Spinner) tab().getView().findViewById(R.id.spinner_fragment_workflow_tab_rental_options_lease_term)).getSelectedItem());
		assertEquals(money(1000), tabText(R.id.lbl_fragment_workflow_tab_rental_options_rent));
	}

	// ---- walk ----

	private void enterAndChoose(String unitCode) {
		// enterWorkflow logs in through the back end and returns the activity every helper reads.
		mActivity = enterWorkflow(mBackend);
		chooseUnit(mActivity, unitCode);
	}

	/** Enters the workflow, chooses the unit and opens the rental options tab once its pricing is loaded. */
	private TabRentalOptionsFragment openTab(String unitCode) {
		enterAndChoose(unitCode);
		click(mActivity, R.id.btn_fragment_workflow_root_rental_options_tab);
		TabRentalOptionsFragment tab = tab();
		// The progress dialog closes once pricing has loaded, so values read after this are
		// priced.
		waitUntil(() -> !tab.getProgressDialog().isShowing());
		return tab;
	}

	private TabRentalOptionsFragment tab() {
		// Finds the tab by the tag it is added under.
		return (TabRentalOptionsFragment) mActivity.getFragmentManager().findFragmentByTag("rental_optoins");
	}

	private void clickMoveInDate() {
		tab().getView().findViewById(R.id.lbl_fragment_workflow_tab_rental_options_move_in_date).performClick();
		idle();
	}

	private DialogFragment datePicker() {
		return (DialogFragment) mActivity.getFragmentManager().findFragmentByTag("dialog");
	}

	/** Opens the move-in date picker, sets today + days and saves. */
	private void pickMoveInDate(int days) {
		clickMoveInDate();
		AlertDialog dialog = (AlertDialog) datePicker().getDialog();
		// The date picker is searched for in the dialog's own view tree.
		DatePicker picker = find(dialog.getWindow().getDecorView(), DatePicker.class);
		Calendar date = day(days);
		// Calendar months start at zero, as DatePicker.updateDate expects.
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		// The positive button saves the date and re-prices the rent.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private View itemRow(String description) {
		ViewGroup rows = (ViewGroup) tab().getView().findViewById(R.id.root_fragment_workflow_tab_rental_options_rentable_item_type);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Matches a row by the exact text of its description label.
			if (description.equals(rowText(rows.getChildAt(i), R.id.lbl_list_item_rentable_item_type_description)))
				return rows.getChildAt(i);
		}
		throw new AssertionError("no row " + description);
	}

	/** A pull on the pull-to-refresh view, past the refresh height. */
	private static void pull(PullToRefreshScrollView refresh) {
		// All events share one timestamp; the drag runs from y 10 to 400, 390 pixels down.
		long t = SystemClock.uptimeMillis();
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 40 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_UP, 400 } }) {
			MotionEvent e = MotionEvent.obtain(t, t, step[0], 100, step[1], 0);
			// Calls onTouchEvent directly, so the pull reaches the view even if its children would
			// take the events.
			refresh.onTouchEvent(e);
			// Each event is recycled right after use because obtain hands out pooled objects.
			e.recycle();
		}
	}

	private static boolean noProgress() {
		// True only when no shown ProgressDialog is still showing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && d.isShowing())
				return false;
		return true;
	}

	/** Another kiosk's request to the back end. */
	private void post(String form) throws Exception {
		// Sends a form to the back end's service page as another client would, with the kiosk's
		// interface credentials and database fields.
		HttpURLConnection c = (HttpURLConnection) new URL(mBackend.getBaseUrl() + "/pages/LeasingKioskWebService.aspx").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write((form + "&interfaceUsername=" + INTERFACE_USER + "&interfacePassword=" + INTERFACE_PASSWORD
					+ "&server=leasingdb&database=LeasingDemo&databasePlatform=SqlServer").getBytes(StandardCharsets.UTF_8));
		}
		String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// An error code of 0 in the reply means the back end accepted the request.
		assertTrue(reply, reply.contains("<ErrorCode>0</ErrorCode>"));
	}

	private String tabText(int id) {
		return ((TextView) tab().getView().findViewById(id)).getText().toString();
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String allText(View v) {
		// Leaf text ends with a newline so the texts of neighbouring views do not run together.
		if (v instanceof TextView)
			return ((TextView) v).getText() + "\n";
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s.append(allText(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	private static <T> T find(View v, Class<T> type) {
		// Depth-first search that returns the first matching view, or null if none matches.
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static Calendar day(int days) {
		// Keeps the current time of day; only the date moves by the given number of days.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return c;
	}

	private static String money(double amount) {
		// Formats with the app's currency formatter, so expected values match the text shown in
		// the UI exactly.
		return Formatter.getCurrencyFormatter("").format(amount);
	}
}
