/*
 * Robolectric tests that walk the leasing kiosk's workflow screen against a local LeasingBackend,
 * which is started before and stopped after every test. Each test enters the workflow through the
 * statically imported helpers, then drives views, spinners, touches and dialogs and checks the
 * root fragment's state, the tab buttons and the local database tables. The private helpers read
 * tab states and shown fragments, count list units, pick spinner values, press Back and send a
 * pull gesture. Background work is let run with idle and waitUntil before each check, and the back
 * end can be stopped or refused mid-test to reach the error paths.
 */
package com.evremex.leasingkiosk.views.workflow;

import static com.evremex.leasingkiosk.Kiosk.*;
import static com.evremex.leasingkiosk.WorkflowWalk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dao.AgentTable;
import com.evremex.leasingkiosk.database.dao.PropertyTable;
import com.evremex.leasingkiosk.database.dao.UnitTable;
import com.evremex.leasingkiosk.database.dataclasses.Property;
import com.evremex.leasingkiosk.database.dataclasses.Unit;
import com.evremex.leasingkiosk.views.main.MainActivity;
import com.evremex.leasingkiosk.widget.photoview.PhotoView;
import com.evremex.leasingkiosk.widget.tabbutton.TabButton;
import com.evremex.leasingkiosk.widget.tabbutton.TabButton.TabButtonState;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import leasingbackend.LeasingBackend;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class WorkflowStartJobsTest {
	/**
	 * Qualifiers for tests that need portrait, where the unit selection tab shows the list rather
	 * than only the map; the class default is landscape.
	 */
	private static final String PORTRAIT = "w800dp-h1280dp-port-mdpi";
	/**
	 * Tab button ids in workflow order; tab(a, i) and click(a, TABS[i]) use these indexes, so 0 is
	 * unit selection, 1 rental options, 2 application information, 3 fees and 4 lease creation.
	 */
	private static final int[] TABS = { R.id.btn_fragment_workflow_root_unit_selection_tab,
			R.id.btn_fragment_workflow_root_rental_options_tab, R.id.btn_fragment_workflow_root_application_information_tab,
			R.id.btn_fragment_workflow_root_application_fees_tab, R.id.btn_fragment_workflow_root_lease_creation_tab };


	/**
	 * Replaced in loadErrorOffersRetry when the back end is restarted, so stopBackend stops
	 * whichever instance is current.
	 */
	private LeasingBackend mBackend;

	@Before
	public void startBackend() throws Exception {
		// getPort later reports the port this instance took, which lets a test restart it on that
		// same port.
		mBackend = LeasingBackend.start(0);
	}

	@After
	public void stopBackend() {
		// Pending tasks are finished first, while the back end is still running, and only then is
		// it stopped.
		finishTasks();
		mBackend.stop();
	}

	private static TabButtonState tab(MainActivity a, int i) {
		// Reads the state of the tab button at TABS[i], such as INCOMPLETE, COMPLETED or DISABLED.
		return ((TabButton) a.findViewById(TABS[i])).getState();
	}

	private static Fragment shown(MainActivity a, int containerId) {
		// Returns null when nothing is attached to the container, which is how the popup tests
		// check that Back closed the popup.
		return a.getFragmentManager().findFragmentById(containerId);
	}

	/** The units a list's adapter holds now (the pull-to-refresh list adds its own header rows). */
	private static int units(ListView list) {
		// Counts only items that are Unit instances, so header rows are skipped; a list with no
		// adapter yet counts 0.
		int n = 0;
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Unit)
				n++;
		return n;
	}

	private static void waitForUnits(MainActivity a, int count) {
		// Polls until the list holds exactly count units, because filtering and loading finish
		// after the call that starts them.
		waitUntil(() -> units(unitList(a)) == count);
	}

	private static void select(MainActivity a, int spinnerId, String value) {
		// Finds the entry by equals on the item text, so value must match the spinner's label
		// exactly, e.g. "1.0" and not "1" for baths.
		Spinner spinner = (Spinner) a.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++)
			if (value.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				// Runs the main looper so the selection listener fires and the filter is applied
				// before the caller goes on.
				idle();
				return;
			}
		// Reached only when no entry matched, so a missing spinner label fails the test with its
		// name.
		assertTrue("no " + value, false);
	}

	/** Back, then the time the popup's fade-out takes. */
	private static void back(MainActivity a) {
		a.onBackPressed();
		// Advances the paused main looper by two seconds so the popup's closing animation ends and
		// its fragment is removed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static ViewGroup pins(MainActivity a) {
		return (ViewGroup) a.findViewById(R.id.root_fragment_workflow_tab_unit_selection_map_pins);
	}

	/** The activity LoginActivity starts shows the workflow root with its five tabs; logout ends it. */
	@Test
	public void mainActivityShowsWorkflowAndLogoutReturnsToLogin() {
		// Opens MainActivity through the login path against mBackend, with the workflow loaded.
		MainActivity a = enterWorkflow(mBackend);
		for (int id : TABS)
			assertTrue(a.findViewById(id).isShown());
		assertTrue(shown(a, R.id.section_fragment_workflow_root_bottom) instanceof TabUnitSelectionFragment);
		// The logout menu item must finish the activity.
		shadowOf(a).clickMenuItem(R.id.action_main_logout);
		assertTrue(a.isFinishing());
	}

	/**
	 * Entering loads property, items, guest card and units: the summary names the property, the tabs take
	 * their states from the empty card, and (slip) the local property table holds the fetched property.
	 */
	@Test
	public void enteringLoadsPropertyAndSetsTabStates() {
		MainActivity a = enterWorkflow(mBackend);
		// "Maple Court" and the codes below are what this LeasingBackend serves.
		assertEquals("Maple Court", text(a, R.id.lbl_fragment_workflow_tab_summary_property_name));
		assertEquals(5, root(a).getUnitList().size());
		assertEquals("Ann", root(a).getMainApplicant().getFirstName());
		assertEquals(TabButtonState.INCOMPLETE, tab(a, 0));
		for (int i = 1; i < 5; i++)
			assertEquals(TabButtonState.DISABLED, tab(a, i));
		// Reads back from the local database through PropertyTable, opened before the read and
		// closed after it.
		PropertyTable table = new PropertyTable(a);
		table.open();
		Property stored = table.getPropertyWithCode("p001");
		table.close();
		assertTrue(stored.getDescription().startsWith("Garden apartments"));
		assertEquals(root(a).getProperty().getSitemapImageUrl(), stored.getSitemapImageUrl());
	}

	/** A load that fails shows the error with Retry; Retry loads again once the back end answers. */
	@Test
	public void loadErrorOffersRetry() throws Exception {
		// The intent is built while the back end still runs, and its port is saved so the
		// restarted back end answers the same address.
		Intent intent = loginIntent(mBackend);
		int port = mBackend.getPort();
		mBackend.stop();
		// With the back end stopped, setup starts loads that must fail and end in an error dialog.
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		// The error's positive button must read Retry; no units were loaded.
		assertEquals(a.getString(R.string.retry), error.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertTrue(root(a).getUnitList().isEmpty());
		mBackend = LeasingBackend.start(port);
		// Retry after the restart must load the property this time.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForLoads(a);
		assertEquals("Maple Court", root(a).getProperty().getName());

		// a load that the back end refuses keeps the stored property data
		prefs().edit().putString(a.getString(R.string.key_default_database_server), "nodb").commit();
		Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Waits for a new error dialog; ProgressDialog is an AlertDialog subclass, so it is
		// excluded, or the loading spinner would match.
		waitUntil(() -> ShadowDialog.getLatestDialog() != error && ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		AgentTable agents = new AgentTable(a);
		agents.open();
		// The agent rows stored by the earlier successful load must still be there after the
		// refused load.
		assertFalse(agents.getAgentsWithPropertyCode("p001").isEmpty());
		agents.close();
	}

	/** Portrait shows the list: each filter narrows it, Clear restores it, a row tap sets the unit and opens the next tab. */
	@Test
	@Config(qualifiers = PORTRAIT)
	public void filtersNarrowListAndRowChoosesUnit() {
		MainActivity a = enterWorkflow(mBackend);
		assertTrue(unitList(a).isShown());
		// Five units in all; each step below is traced by the count it must reach: Two Bedroom
		// gives 2, adding Fireplace gives 1, Clear gives 5.
		waitForUnits(a, 5);
		select(a, R.id.spinner_fragment_workflow_tab_unit_selection_unit_type, "Two Bedroom");
		waitForUnits(a, 2);
		select(a, R.id.spinner_fragment_workflow_tab_unit_selection_amenities, "Fireplace");
		waitForUnits(a, 1);
		click(a, R.id.btn_fragment_workflow_tab_unit_selection_filter_clear);
		waitForUnits(a, 5);
		// Beds and baths are set together before waiting, and together give 2 units; a max rent of
		// 1060 then leaves 1.
		select(a, R.id.spinner_fragment_workflow_tab_unit_selection_beds, "1");
		select(a, R.id.spinner_fragment_workflow_tab_unit_selection_baths, "1.0");
		waitForUnits(a, 2);
		type(a, R.id.txt_fragment_workflow_tab_unit_selection_max_rent, "1060");
		waitForUnits(a, 1);
		click(a, R.id.btn_fragment_workflow_tab_unit_selection_filter_clear);
		// Clear first so only the unit-number filter applies; "30" matches one unit.
		type(a, R.id.txt_fragment_workflow_tab_unit_selection_unit, "30");
		waitForUnits(a, 1);
		click(a, R.id.btn_fragment_workflow_tab_unit_selection_filter_clear);
		waitForUnits(a, 5);

		// Choosing a unit sets a 12-month lease term and a quoted rent of 0, marks the first tab
		// completed and enables only the second.
		chooseUnit(a, "202");
		assertEquals("202", root(a).getUnit().getCode());
		assertEquals(12, root(a).getGuestCard().getLeaseTerm());
		assertEquals(0, root(a).getGuestCard().getQuotedRent(), 0);
		assertEquals(TabButtonState.COMPLETED, tab(a, 0));
		assertEquals(TabButtonState.INCOMPLETE, tab(a, 1));
		assertEquals(TabButtonState.DISABLED, tab(a, 3));
		click(a, TABS[1]);
		assertTrue(shown(a, R.id.section_fragment_workflow_root_bottom) instanceof TabRentalOptionsFragment);
	}

	/**
	 * The site map shows a pin per unit that fits the filters, a pin tap shows its callout; a pull reloads the units.
	 * Slip: with the map fitted inside margins, each pin stood twice the margin off its point.
	 */
	@Test
	@Config(qualifiers = PORTRAIT)
	public void sitemapPinsFollowFiltersAndPullReloadsUnits() {
		MainActivity a = enterWorkflow(mBackend);
		// One pin per unit while no filter is set.
		assertEquals(5, pins(a).getChildCount());
		PhotoView map = (PhotoView) a.findViewById(R.id.img_fragment_workflow_tab_unit_selection_map);
		RectF shown = map.getDisplayRect();
		// The map is fitted inside a margin, so its display rect starts past 0 on at least one
		// side; the slip in the comment above only shows with this offset.
		assertTrue(shown.left > 0 || shown.top > 0);
		for (int i = 0; i < pins(a).getChildCount(); i++) {
			ImageView pin = (ImageView) pins(a).getChildAt(i);
			Unit unit = (Unit) pin.getTag();
			// A pin's point is its bottom centre. The expected x scales the unit's sitemap origin
			// from image pixels to the display rect; e.g. left 100, width 600, intrinsic width
			// 1200 and origin x 400 give 100 + 400 × 600 / 1200 = 300, so a 32-pixel-wide pin must
			// have x 284, within 0.5.
			assertEquals(shown.left + unit.getSitemapOriginX() * shown.width() / map.getDrawable().getIntrinsicWidth(),
					pin.getX() + pin.getDrawable().getIntrinsicWidth() / 2f, 0.5);
			// Same scaling for y, but the pin's whole height is added because its bottom edge
			// marks the point.
			assertEquals(shown.top + unit.getSitemapOriginY() * shown.height() / map.getDrawable().getIntrinsicHeight(),
					pin.getY() + pin.getDrawable().getIntrinsicHeight(), 0.5);
		}
		pins(a).getChildAt(0).performClick();
		// The tapped pin's callout is added as the last child of the pins layer.
		assertTrue(pins(a).getChildAt(pins(a).getChildCount() - 1) instanceof LinearLayout);
		type(a, R.id.txt_fragment_workflow_tab_unit_selection_max_rent, "1200");
		// A max rent of 1200 leaves 2 units, and the map drops to 2 pins.
		waitForUnits(a, 2);
		assertEquals(2, pins(a).getChildCount());
		click(a, R.id.btn_fragment_workflow_tab_unit_selection_filter_clear);

		// Emptying the list in memory proves the pull below fetched the units again rather than
		// keeping them.
		root(a).getUnitList().clear();
		pullUnits(a);
		waitForLoads(a);
		assertEquals(5, root(a).getUnitList().size());
		waitForUnits(a, 5);

		// a pull that the back end refuses keeps the stored units
		prefs().edit().putString(a.getString(R.string.key_default_database_server), "nodb").commit();
		pullUnits(a);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		UnitTable units = new UnitTable(a);
		units.open();
		assertEquals(5, units.getUnitsWithProperty(root(a).getProperty().getCode()).size());
		units.close();
	}

	private static void pullUnits(MainActivity a) {
		// Drags down on the refresh view: down at y 20, ten moves of 60 pixels 10 ms apart to y
		// 620, then up at 120 ms, far enough to trigger a refresh.
		View view = a.findViewById(R.id.refresh_view);
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 20, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 50, 20 + 60 * i, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 50, 620, 0));
	}

	/** A recycled row of the summary's list keeps its own unit's photo when the fetch for the unit it showed before ends last. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void recycledSummaryRowShowsItsOwnUnitsPhoto() {
		MainActivity a = enterWorkflow(mBackend);
		ListView list = summaryUnitList(a);
		ArrayList<Runnable> fetches = new ArrayList<Runnable>();
		// AsyncTasks started from now on are held in fetches instead of running, so the test
		// controls the order in which the photo fetches end.
		ShadowPausedAsyncTask.overrideExecutor(fetches::add);
		View row = list.getAdapter().getView(0, null, list);
		// Passing the first row back as convertView recycles it for position 1, unit 102, so both
		// fetches target the same ImageView.
		row = list.getAdapter().getView(1, row, list);
		// Restores the normal executor once both fetches are captured.
		ShadowPausedAsyncTask.reset();
		assertEquals("102", ((Unit) list.getAdapter().getItem(1)).getCode());
		assertEquals(2, fetches.size());
		// Unit 102's fetch ends first and row 0's stale fetch ends last; the row must still show
		// 102's photo.
		fetches.get(1).run();
		fetches.get(0).run();
		idle();
		Bitmap photo = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.img_list_item_unit_compact_photo)).getDrawable()).getBitmap();
		// NATIVE graphics mode decodes real pixels, so the top-left pixel can be compared with the
		// fixed colour expected from 102's photo.
		assertEquals(0xffb7c47a, photo.getPixel(0, 0));
	}

	/** A unit's photo opens the photo pager; the summary's gallery adds the property panel; Back closes each. */
	@Test
	public void photoPopupsOpenAndBackClosesThem() {
		MainActivity a = enterWorkflow(mBackend);
		ListView list = summaryUnitList(a);
		assertTrue(list.isShown());
		list.getChildAt(0).findViewById(R.id.img_list_item_unit_compact_photo).performClick();
		idle();
		assertTrue(shown(a, R.id.popup_fragment_workflow_root) instanceof PopupPhotoFragment);
		// A single unit's photo gives a pager of one page; the summary gallery below gives two,
		// with the property panel.
		assertEquals(1, ((android.support.v4.view.ViewPager) a.findViewById(R.id.pager_popup_photo)).getAdapter().getCount());
		assertTrue(root(a).isPopupShowing());
		back(a);
		assertNull(shown(a, R.id.popup_fragment_workflow_root));
		assertFalse(root(a).isPopupShowing());

		click(a, R.id.btn_fragment_workflow_tab_summary_gallery);
		assertTrue(shown(a, R.id.popup_fragment_workflow_root) instanceof PopupPhotoFragment);
		assertEquals(2, ((android.support.v4.view.ViewPager) a.findViewById(R.id.pager_popup_photo)).getAdapter().getCount());
		assertTrue(a.findViewById(R.id.pager_title_popup_photo).isShown());
		assertTrue(a.findViewById(R.id.section_popup_photo_additional_info).isShown());
		// The panel's close button hides its scroll view while the popup stays open, and Back then
		// closes the popup.
		click(a, R.id.btn_popup_photo_additional_info_close);
		assertFalse(a.findViewById(R.id.scrollview_popup_photo_additional_info).isShown());
		back(a);
		assertNull(shown(a, R.id.popup_fragment_workflow_root));
	}

	/** The site-map button opens the site-map image popup (Back closes it); brochure and home page open the browser. */
	@Test
	public void sitemapPopupAndBrochureAndHomepageLinks() {
		MainActivity a = enterWorkflow(mBackend);
		click(a, R.id.btn_fragment_workflow_tab_summary_map);
		assertTrue(shown(a, R.id.popup_fragment_workflow_root) instanceof PopupSitemapImageFragment);
		View image = a.findViewById(R.id.img_popup_sitemap_image);
		// The image loads in the background; this waits until a drawable is set and the progress
		// bar is no longer visible.
		waitUntil(() -> ((android.widget.ImageView) image).getDrawable() != null
				&& a.findViewById(R.id.progressbar_popup_sitemap_image).getVisibility() != View.VISIBLE);
		back(a);
		assertNull(shown(a, R.id.popup_fragment_workflow_root));

		String[] urls = { root(a).getProperty().getBrochureUrl(), root(a).getProperty().getHomepageUrl() };
		int[] buttons = { R.id.btn_fragment_workflow_tab_summary_brochure, R.id.btn_fragment_workflow_tab_summary_homepage };
		for (int i = 0; i < 2; i++) {
			click(a, buttons[i]);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			Intent browser = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(urls[i], browser.getDataString());
		}
	}

	/** The summary follows the tabs: the chosen unit, its rent range and term, then an item added on rental options. */
	@Test
	public void summaryKeepsInStepWithTabs() {
		MainActivity a = enterWorkflow(mBackend);
		chooseUnit(a, "201");
		click(a, TABS[0]);
		assertEquals("201", text(a, R.id.lbl_fragment_workflow_tab_summary_unit));
		assertEquals("Two Bedroom", text(a, R.id.lbl_fragment_workflow_tab_summary_unit_type));
		assertTrue(text(a, R.id.lbl_fragment_workflow_tab_summary_lease_term).startsWith("12"));
		// The rent label shows a range, so it contains " - " between its two ends.
		assertTrue(text(a, R.id.lbl_fragment_workflow_tab_summary_rent).contains(" - "));
		click(a, TABS[1]);
		LinearLayout items = (LinearLayout) a.findViewById(R.id.root_fragment_workflow_tab_rental_options_rentable_item_type);
		waitUntil(() -> items.getChildCount() > 0);
		// Raises the first rentable item's quantity to 1, which the summary lists with "(1)".
		items.getChildAt(0).findViewById(R.id.btn_list_item_rentable_item_type_increase_quantity).performClick();
		idle();
		LinearLayout summaryItems = (LinearLayout) a.findViewById(R.id.root_fragment_workflow_tab_summary_rental_options);
		assertTrue(summaryItems.getChildCount() > 0);
		assertTrue(allText(summaryItems).contains("(1)"));
	}

	/** Saving an incomplete application shows the missing-fields banner; its close button hides it. */
	@Test
	public void messageBannerShowsAndCloses() {
		MainActivity a = enterWorkflow(mBackend);
		chooseUnit(a, "101");
		click(a, TABS[2]);
		assertTrue(shown(a, R.id.section_fragment_workflow_root_bottom) instanceof TabApplicationInformationFragment);
		View banner = a.findViewById(R.id.section_fragment_workflow_root_message_banner);
		assertFalse(banner.isShown());
		// Saving with the required fields still empty shows the banner with the missing-fields
		// caption.
		shadowOf(a).clickMenuItem(R.id.action_workflow_app_info_save);
		waitUntil(() -> banner.isShown());
		assertEquals(a.getString(R.string.caption_root_missing_required_fields),
				text(a, R.id.lbl_fragment_workflow_root_message_banner_title));
		click(a, R.id.btn_fragment_workflow_root_message_banner_close);
		assertFalse(banner.isShown());
	}

	/**
	 * Joins the text of every TextView under view, depth first, one per line; any other leaf adds
	 * nothing.
	 */
	private static String allText(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(allText(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}
}
