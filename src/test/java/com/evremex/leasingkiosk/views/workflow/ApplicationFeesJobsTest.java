/*
 * Drives the application fees tab of the main activity through Robolectric against a
 * LeasingBackend that is started fresh before each test and stopped after it. Each test first
 * calls openFeesTab, which saves a guest card and application through the app's own web service
 * before the activity exists, then opens the fees tab and keeps its root view in mTab. tabView,
 * tabText and rows all read from mTab, and rows turns the tab's built lists into pipe-joined text,
 * so assertions depend on row order and column layout. Every action that starts back-end work must
 * be followed by settle, because the app's tasks hand over to one another while progress dialogs
 * show.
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

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dataclasses.Application;
import com.evremex.leasingkiosk.database.dataclasses.Application.OccupantRelationship;
import com.evremex.leasingkiosk.database.dataclasses.GuestCard;
import com.evremex.leasingkiosk.views.main.MainActivity;
import com.evremex.leasingkiosk.views.workflow.TabApplicationFeesBankAccountFragment.PaymentAccountType;
import com.evremex.leasingkiosk.views.workflow.WorkflowRootFragment.WorkflowTabButton;
import com.evremex.leasingkiosk.webservices.SaveBankPaymentInfoWs;
import com.evremex.leasingkiosk.webservices.SaveGuestCardApplicationWs;
import com.evremex.leasingkiosk.webservices.WebServiceUtil.WebServiceErrorCode;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshScrollView;
import com.evremex.leasingkiosk.widget.tabbutton.TabButton.TabButtonState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import leasingbackend.LeasingBackend;

/** The application fees tab (fees, bank and card payment, terms, screening) against the back end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ApplicationFeesJobsTest {
	/**
	 * One back end per test, so counters such as getSentMail() start empty and the single-mail
	 * assertions hold.
	 */
	private LeasingBackend mBackend;
	private MainActivity mActivity;
	/**
	 * Root view of the fees fragment; it must be looked up again whenever the tab is reopened, as
	 * the screening test does, so that lookups reach the view currently shown.
	 */
	private View mTab;

	@Before
	public void startBackend() throws Exception {
		mBackend = LeasingBackend.start(0);
	}

	@After
	public void stopBackend() {
		// Pending app tasks are finished before the back end stops, in that order.
		finishTasks();
		mBackend.stop();
	}

	/** Job 1: fee rows of the bank mode and their total; a pull reloads them, here as paid elsewhere. */
	@Test
	public void feeListShowsTotalAndPullReloadsPaidRows() throws Exception {
		// Income 4000 and no occupant: a single applicant, whom the back end later accepts in
		// screening.
		openFeesTab(4000, false);
		// Each row reads label|amount|paid|due|note|, with an empty note while unpaid; the bank
		// total is 45.00 + 150.00 + 1.50 = 196.50, which the next assertion checks.
		assertEquals("Application fee - Ann Lee|$45.00|$0.00|$45.00||\nAdministration fee|$150.00|$0.00|$150.00||\n"
				+ "Bank convenience fee|$1.50|$0.00|$1.50||\n", rows(R.id.root_fragment_workflow_tab_application_fee));
		assertEquals("$196.50", tabText(R.id.lbl_fragment_workflow_tab_application_fees_total_due));
		assertTrue(tabView(R.id.section_fragment_workflow_tab_app_fees_payment).isShown());

		SaveBankPaymentInfoWs ws = new SaveBankPaymentInfoWs(); // paid at the office meanwhile
		ws.setProspectCode(root(mActivity).getProspectCode());
		ws.setAccountName("Ann Lee");
		ws.setRoutingNumber(123456789);
		ws.setAccountNumber("5550001");
		ws.setAccountType(PaymentAccountType.CHECKING);
		// The payment goes straight to the back end, not through the form, so the tab keeps
		// showing unpaid rows until the pull reloads them.
		ws.saveBankPaymentInfo(mActivity);
		assertEquals(WebServiceErrorCode.OK, ws.getErrorCode());
		pull();
		// The pull starts a reload under a progress dialog, and settle waits for it before the
		// rows are read.
		settle();
		String rows = rows(R.id.root_fragment_workflow_tab_application_fee);
		// After the reload the paid column holds the full 45.00, the due column 0.00, and the note
		// begins with the paid date.
		assertTrue(rows, rows.startsWith("Application fee - Ann Lee|$45.00|$45.00|$0.00|Paid on "));
		assertTrue(rows, rows.contains("\nConfirmation #5000001|\nAdministration fee|"));
		assertEquals("$0.00", tabText(R.id.lbl_fragment_workflow_tab_application_fees_total_due));
	}

	/** Slip: switching bank/card rebuilt the rows but left the other mode's total. */
	@Test
	public void switchingPaymentModeShowsThatModesTotal() {
		openFeesTab(4000, false);
		// Card mode swaps the bank fee for the card fee: 45.00 + 150.00 + 4.95 = 199.95.
		tabView(R.id.switch_fragment_workflow_tab_app_fees_payment).performClick();
		idle();
		assertTrue(rows(R.id.root_fragment_workflow_tab_application_fee).contains("Card convenience fee|$4.95"));
		assertEquals("$199.95", tabText(R.id.lbl_fragment_workflow_tab_application_fees_total_due));
		// Switching back must restore 196.50, so the total is checked to follow the mode in both
		// directions.
		tabView(R.id.switch_fragment_workflow_tab_app_fees_payment).performClick();
		idle();
		assertEquals("$196.50", tabText(R.id.lbl_fragment_workflow_tab_application_fees_total_due));
	}

	/**
	 * Jobs 2, 4 and 5: the bank form checks its fields and confirmations, shows where the numbers are, pays;
	 * the fees reload as paid, screening runs by itself and the approved guest card opens the lease tab.
	 */
	@Test
	public void bankPaymentChecksFieldsPaysAndScreens() {
		openFeesTab(4000, false);
		View submit = tabView(R.id.btn_fragment_workflow_tab_app_fees_bank_account_submit);
		// Submit stays disabled until both agreement switches are on; here the screening switch
		// goes first and the terms switch second.
		assertFalse(submit.isEnabled());
		tabView(R.id.switch_fragment_workflow_tab_app_fees_bank_account_agree_to_be_screened).performClick();
		assertFalse(submit.isEnabled());
		tabView(R.id.switch_fragment_workflow_tab_app_fees_bank_account_agree_to_terms).performClick();
		assertTrue(submit.isEnabled());

		// Only the name and routing number are filled, so submit marks the two empty fields red
		// and moves focus to the first of them, without any dialog.
		type(mActivity, R.id.txt_fragment_workflow_tab_app_fees_name, "Ann Lee");
		type(mActivity, R.id.txt_fragment_workflow_tab_app_fees_routing_number, "021000021");
		submit.performClick();
		idle();
		assertEquals(Color.RED, ((TextView) tabView(R.id.lbl_fragment_workflow_tab_app_fees_confirm_routing_number)).getCurrentTextColor());
		assertEquals(Color.RED, ((TextView) tabView(R.id.lbl_fragment_workflow_tab_app_fees_account_number)).getCurrentTextColor());
		assertTrue(tabView(R.id.txt_fragment_workflow_tab_app_fees_confirm_routing_number).hasFocus());
		assertNull(message());

		type(mActivity, R.id.txt_fragment_workflow_tab_app_fees_confirm_routing_number, "021000021");
		type(mActivity, R.id.txt_fragment_workflow_tab_app_fees_account_number, "05550001");
		// The two account numbers differ only in their last digit, which triggers the mismatch
		// dialog; it is dismissed so that message() returns null again.
		type(mActivity, R.id.txt_fragment_workflow_tab_app_fees_confirm_account_number, "05550002");
		submit.performClick();
		idle();
		assertEquals(mActivity.getString(R.string.dialog_account_number_dont_match), message());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// The help popup is a fragment tagged bank_account_info inside the root popup; closing it
		// through the menu action removes the fragment.
		click(mActivity, R.id.btn_fragment_workflow_tab_app_fees_bank_account_check_info_account_number);
		assertTrue(mActivity.getFragmentManager().findFragmentByTag("bank_account_info").isVisible());
		assertTrue(mActivity.findViewById(R.id.popup_fragment_workflow_root).isShown());
		shadowOf(mActivity).clickMenuItem(R.id.action_popup_close);
		idle();
		assertNull(mActivity.getFragmentManager().findFragmentByTag("bank_account_info"));

		type(mActivity, R.id.txt_fragment_workflow_tab_app_fees_confirm_account_number, "05550001");
		((Spinner) tabView(R.id.spinner_fragment_workflow_tab_app_fees_account_type)).setSelection(1);
		submit.performClick();
		// One settle covers the whole chain of payment, fee reload and automatic screening.
		settle();
		// the routing number keeps its leading zero; the labels turned red above are black again
		assertEquals(1, mBackend.getSentMail().size());
		// so does the account number
		assertTrue(ShadowLog.getLogsForTag("HTTP request").stream().anyMatch(log -> log.msg.contains("&accountNumber=05550001&")));
		// A successful submit resets the labels that the earlier failed submit had turned red.
		assertEquals(Color.BLACK, ((TextView) tabView(R.id.lbl_fragment_workflow_tab_app_fees_confirm_routing_number)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) tabView(R.id.lbl_fragment_workflow_tab_app_fees_account_number)).getCurrentTextColor());
		assertTrue(rows(R.id.root_fragment_workflow_tab_application_fee).contains("Bank convenience fee|$1.50|$1.50|$0.00|Paid on "));
		// Screening row is name|relationship|age|Yes|decision; the age is 35 because years(-35)
		// falls one day past the 35th birthday.
		assertEquals("Ann Lee|Prospect|35|Yes|Accepted|\n", rows(R.id.root_fragment_wrofklow_tab_app_fees_screening));
		// Once the fees are paid, the payment section is hidden.
		assertFalse(tabView(R.id.section_fragment_workflow_tab_app_fees_payment).isShown());
		// An accepted applicant leaves the lease tab INCOMPLETE, that is, open, where the denied
		// case below gives DISABLED.
		assertEquals(TabButtonState.INCOMPLETE, root(mActivity).getTabState(WorkflowTabButton.LEASE_CREATION));
		assertTrue(mActivity.findViewById(R.id.section_fragment_workflow_root_message_banner).isShown());
	}

	/** Job 3: the card page's result reaches processResponse and is posted; declined first, then approved. */
	@Test
	public void cardPaymentDeclinedThenApproved() throws Exception {
		openFeesTab(4000, false);
		tabView(R.id.switch_fragment_workflow_tab_app_fees_payment).performClick();
		idle();
		tabView(R.id.switch_fragment_workflow_tab_app_fees_credit_card_agree_to_be_screened).performClick();
		tabView(R.id.switch_fragment_workflow_tab_app_fees_credit_card_agree_to_terms).performClick();

		// The back end declines card payments until setCardPaymentsApproved(true) is called.
		payByCard();
		assertTrue(message(), message().startsWith("The card was declined."));
		// reported once
		int declined = 0;
		// Counts every shown alert dialog that carries the decline text, so a result handled twice
		// would fail the check.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof android.app.AlertDialog && String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()).startsWith("The card was declined."))
				declined++;
		assertEquals(1, declined);
		// After a decline the total stays at the card-mode 199.95, and the payment popup fragment
		// is gone.
		assertEquals("$199.95", tabText(R.id.lbl_fragment_workflow_tab_application_fees_total_due));
		assertNull(mActivity.getFragmentManager().findFragmentByTag("credit_card_payment"));

		mBackend.setCardPaymentsApproved(true);
		payByCard();
		assertTrue(rows(R.id.root_fragment_workflow_tab_application_fee).contains("Card convenience fee|$4.95|$4.95|$0.00|Paid on "));
		assertTrue(rows(R.id.root_fragment_workflow_tab_application_fee).contains("Confirmation #5000001"));
		// This mail comes from the approved payment; the declined attempt sent none.
		assertEquals(1, mBackend.getSentMail().size());
		assertEquals("Accepted", root(mActivity).getMainApplicant().getScreeningDecision());
	}

	/** Jobs 4 and 5: with no fees the agreement switches enable the submit button; screening lists each applicant. */
	@Test
	public void noFeesScreeningBySubmitListsEachApplicant() {
		// With fees waived the fee list is empty, so rows returns an empty string and the separate
		// screening agreement section appears.
		mBackend.setFeesWaived(true);
		openFeesTab(1000, true);
		assertEquals("", rows(R.id.root_fragment_workflow_tab_application_fee));
		assertTrue(tabView(R.id.section_fragment_workflow_tab_app_fees_screening_agreement).isShown());

		click(mActivity, R.id.btn_fragment_workflow_tab_app_fees_terms);
		WebView web = (WebView) mActivity.findViewById(R.id.web_fragment_terms_and_conditions);
		// The terms popup loads a page from the back end's base URL, which shows that the URL is
		// built from the configured server.
		assertEquals(mBackend.getBaseUrl() + "/pages/termsandconditions.aspx", shadowOf(web).getLastLoadedUrl());
		shadowOf(mActivity).clickMenuItem(R.id.action_popup_close);
		idle();
		assertNull(mActivity.getFragmentManager().findFragmentByTag("terms_conditions"));

		View submit = tabView(R.id.btn_fragment_workflow_tab_app_fees_screening_submit);
		// The switches go in the opposite order from the bank test, and submit enables only once
		// both are on.
		tabView(R.id.switch_fragment_workflow_tab_app_fees_agree_to_terms).performClick();
		assertFalse(submit.isEnabled());
		tabView(R.id.switch_fragment_workflow_tab_app_fees_agree_to_be_screened).performClick();
		assertTrue(submit.isEnabled());
		submit.performClick();
		settle();
		// Incomes of 1000 and 500 come back Denied for both the applicant and the roommate, and
		// that leaves the lease tab DISABLED.
		String screened = "Ann Lee|Prospect|35|Yes|Denied|\nBo Lee|Roommate|35|Yes|Denied|\n";
		assertEquals(screened, rows(R.id.root_fragment_wrofklow_tab_app_fees_screening));
		assertEquals(TabButtonState.DISABLED, root(mActivity).getTabState(WorkflowTabButton.LEASE_CREATION));

		// the refresh after screening keeps the held occupant: the tabs stay complete and Fees reopens
		assertEquals(TabButtonState.COMPLETED, root(mActivity).getTabState(WorkflowTabButton.APPLICATION_INFORMATION));
		// Leaving the tab and coming back redraws it, so mTab is looked up again before the reload
		// is awaited.
		click(mActivity, R.id.btn_fragment_workflow_root_application_information_tab);
		click(mActivity, R.id.btn_fragment_workflow_root_application_fees_tab);
		mTab = mActivity.getFragmentManager().findFragmentByTag("application_fees").getView();
		settle();
		assertEquals(screened, rows(R.id.root_fragment_wrofklow_tab_app_fees_screening));
	}

	// ---- walk ----

	/** Precondition through the app's own SaveGuestCardApplicationWs: unit 101 for 12 months, a full application. */
	private void openFeesTab(double income, boolean withOccupant) {
		// The prospect code in the login intent is given to the main applicant, so the saved
		// application belongs to the prospect the activity will open.
		Intent intent = loginIntent(mBackend);
		GuestCard card = new GuestCard();
		card.setSelectedPropertyCode(pref(R.string.key_default_voyager_property_code));
		card.setSelectedUnitCode("101");
		Calendar moveIn = Calendar.getInstance();
		// The move-in date is two days ahead of today.
		moveIn.add(Calendar.DAY_OF_MONTH, 2);
		card.setExpectedMoveInDate(moveIn);
		card.setLeaseTerm(12);
		card.setQuotedRent(950);
		Application main = applicant("Ann", income);
		main.setProspectCode(intent.getStringExtra("KeyMainActivityProspect"));
		main.setAgent("Jane Smith");
		main.setSource("Walk-in");
		ArrayList<Application> occupants = new ArrayList<Application>();
		if (withOccupant) {
			Application bo = applicant("Bo", 500);
			bo.setRelationship(OccupantRelationship.ROOMMATE);
			occupants.add(bo);
		}
		SaveGuestCardApplicationWs ws = new SaveGuestCardApplicationWs();
		ws.setGuestCard(card);
		ws.setApplication(main);
		ws.setOccupants(occupants);
		try {
			// Runs on the test thread with the application context, before any activity exists;
			// checked exceptions are wrapped because the helper declares none.
			ws.saveGuestCardApplication(RuntimeEnvironment.getApplication());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The web service's error message serves as the failure text.
		assertEquals(ws.getErrorMessage(), WebServiceErrorCode.OK, ws.getErrorCode());

		// setup() runs the activity through create, start and resume; waitForLoads then waits for
		// its startup loads.
		mActivity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitForLoads(mActivity);
		assertEquals(TabButtonState.INCOMPLETE, root(mActivity).getTabState(WorkflowTabButton.APPLICATION_FEES));
		click(mActivity, R.id.btn_fragment_workflow_root_application_fees_tab);
		// Fragment tag application_fees is the name under which the root places the tab.
		mTab = mActivity.getFragmentManager().findFragmentByTag("application_fees").getView();
		settle();
	}

	private static Application applicant(String firstName, double income) {
		Application a = new Application();
		a.setFirstName(firstName);
		a.setLastName("Lee");
		a.setPhone("555-0100");
		a.setEmail(firstName.toLowerCase() + ".lee@example.com");
		a.setCurrentAddressLine1("12 Oak St");
		a.setCurrentAddressCity("Springfield");
		a.setCurrentAddressState("IL");
		a.setCurrentAddressZipCode("62701");
		a.setCurrentAddressStartDate(years(-3));
		a.setCurrentAddressMonthlyRent(800);
		a.setCurrentAddressReasonForMoving("Closer to work");
		a.setEmployerName("Acme");
		a.setEmployerMonthlyIncome(income);
		a.setEmployerStartDate(years(-2));
		a.setDateOfBirth(years(-35));
		a.setSocialSecurityNumber("123-45-6789");
		return a;
	}

	/**
	 * Shifts today by the given years and then one more day back; for example years(-35) is a
	 * birthdate 35 years and one day ago, so the age works out to exactly 35.
	 */
	private static Calendar years(int years) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, years);
		c.add(Calendar.DAY_OF_MONTH, -1);
		return c;
	}

	/** Opens the payment popup, fills the processor's form as the page would and feeds its result to the page's interface. */
	private void payByCard() throws Exception {
		// Card submit opens the payment popup, whose WebView has received the processor page as
		// data with a base URL.
		click(mActivity, R.id.btn_fragment_workflow_tab_app_fees_credit_card_submit);
		settle();
		assertTrue(mActivity.findViewById(R.id.popup_fragment_workflow_root).isShown());
		WebView web = (WebView) mActivity.findViewById(R.id.web_popup_credit_card_payment);
		String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("Amount due: $199.95"));
		// The form's action URL and hidden prospectCode are pulled out of the page, and both must
		// be present.
		Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
		Matcher prospect = Pattern.compile("name=\"prospectCode\" value=\"([^\"]+)\"").matcher(page);
		assertTrue(action.find() && prospect.find());
		// Posts the form straight to the back end, URL-encoded, with / in the expiry written as
		// %2F, as a browser would send it.
		HttpURLConnection c = (HttpURLConnection) new URL(action.group(1)).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("prospectCode=" + prospect.group(1) + "&cardName=Ann+Lee&cardNumber=4111111111111111&expiry=12%2F30&cvv=123")
					.getBytes(StandardCharsets.ISO_8859_1));
		}
		String result;
		try (InputStream in = c.getInputStream()) {
			result = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// The result page carries the outcome in a hidden input, and the page would pass that
		// value on to the bridge.
		Matcher value = Pattern.compile("id=\"LeasingKioskCreditCardPaymentServiceResponseMessage\" value=\"([^\"]*)\"").matcher(result);
		assertTrue(result, value.find());
		// The object registered under paymentResponse is reached by reflection, and setAccessible
		// lets the call through even if its class is not public.
		Object bridge = shadowOf(web).getJavascriptInterface("paymentResponse");
		Method processResponse = bridge.getClass().getMethod("processResponse", String.class);
		processResponse.setAccessible(true);
		// the page calls in on a thread of its own
		Throwable[] failure = new Throwable[1];
		// The failure goes into a one-slot array because the lambda cannot assign a local
		// variable; join makes the assertion wait for the thread to end.
		Thread bridgeThread = new Thread(() -> {
			try {
				processResponse.invoke(bridge, value.group(1));
			} catch (Throwable t) {
				failure[0] = t;
			}
		});
		bridgeThread.start();
		bridgeThread.join();
		assertNull(String.valueOf(failure[0]), failure[0]);
		settle();
	}

	/** A pull on the tab's pull-to-refresh view, past the refresh height. */
	private void pull() {
		// Touch events go straight to onTouchEvent: down at y 10, moves to 40 and then 400, and up
		// at 400, all at x 100.
		PullToRefreshScrollView refresh = (PullToRefreshScrollView) tabView(R.id.refresh_view);
		long t = SystemClock.uptimeMillis();
		for (int[] step : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 40 }, { MotionEvent.ACTION_MOVE, 400 },
				{ MotionEvent.ACTION_UP, 400 } }) {
			// Down time and event time are the same, and the meta state is 0.
			MotionEvent e = MotionEvent.obtain(t, t, step[0], 100, step[1], 0);
			refresh.onTouchEvent(e);
			e.recycle();
		}
	}

	/** Waits until no progress dialog shows (the tasks hand over to one another while showing one). */
	private static void settle() {
		// Polls until no ProgressDialog is showing, so a chain of tasks that pass the dialog
		// between them counts as done only when the last one ends.
		waitUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof ProgressDialog && d.isShowing())
					return false;
			return true;
		});
	}

	/** The message of the information dialog showing last, or null. */
	private static String message() {
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is a subclass of AlertDialog, so it is excluded here; the result is null
		// when no alert dialog exists or the latest one has been dismissed.
		return d == null || d instanceof ProgressDialog || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	private View tabView(int id) {
		View v = mTab.findViewById(id);
		// A missing id fails here at once, instead of as a NullPointerException later.
		assertNotNull(v);
		return v;
	}

	private String tabText(int id) {
		return ((TextView) tabView(id)).getText().toString();
	}

	/** The rows of a list the tab builds, one line each, its labels joined by '|'. */
	private String rows(int listId) {
		StringBuilder sb = new StringBuilder();
		// Every child is cast to ViewGroup; non-TextView children of a row are skipped, and each
		// row ends in a newline, so a row with labels a and b gives a|b|\n.
		ViewGroup list = (ViewGroup) tabView(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++)
				if (row.getChildAt(j) instanceof TextView)
					sb.append(((TextView) row.getChildAt(j)).getText()).append('|');
			sb.append('\n');
		}
		return sb.toString();
	}
}
