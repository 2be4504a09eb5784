/*
 * Drives the lease creation tab in Robolectric against a LeasingBackend that is started fresh for
 * every test. openLeaseTab first seeds the prospect through the app's own web service classes. It
 * then builds MainActivity from the login intent, waits for its loads and taps the lease tab. The
 * tests then tap signing spots, the signature popup and dialogs, and check the views, the root
 * fragment's signature state and the mail the back end sent. openLeaseTab sets mActivity and
 * mRoot, so every test must call it before any helper that reads them.
 */
package com.evremex.leasingkiosk.views.workflow;

import static com.evremex.leasingkiosk.Kiosk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.WorkflowWalk;
import com.evremex.leasingkiosk.database.dataclasses.Application;
import com.evremex.leasingkiosk.database.dataclasses.GuestCard;
import com.evremex.leasingkiosk.views.main.MainActivity;
import com.evremex.leasingkiosk.webservices.ApplicantScreeningWs;
import com.evremex.leasingkiosk.webservices.SaveBankPaymentInfoWs;
import com.evremex.leasingkiosk.webservices.SaveGuestCardApplicationWs;
import com.evremex.leasingkiosk.webservices.SaveLeaseDocSignatureWs;
import com.evremex.leasingkiosk.webservices.SaveLeaseDocWs;
import com.evremex.leasingkiosk.webservices.WebServiceUtil.WebServiceErrorCode;
import com.evremex.leasingkiosk.widget.tabbutton.TabButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

import leasingbackend.LeasingBackend;

/** The lease tab (pages, signing spots, signature capture, submit) against the replacement back end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LeaseCreationJobsTest {
	/**
	 * Replaced in every test by startBackend, so stored prospects and sent mail never carry over
	 * from one test to the next.
	 */
	private LeasingBackend mBackend;
	private MainActivity mActivity;
	private WorkflowRootFragment mRoot;

	@Before
	public void startBackend() throws Exception {
		mBackend = LeasingBackend.start(0);
	}

	@After
	public void stopBackend() {
		// Runs before stop so that work this test queued is finished while the back end still
		// answers.
		finishTasks();
		mBackend.stop();
	}

	@Test
	public void pagesSpotsCaptureSignAndSubmit() {
		openLeaseTab(false, false);
		ViewPager pager = (ViewPager) mActivity.findViewById(R.id.pager_fragment_workflow_tab_lease_creation);
		// The seeded lease has three pages, and the navigation strip has one button per page.
		assertEquals(3, pager.getAdapter().getCount());
		ViewGroup nav = (ViewGroup) mActivity.findViewById(R.id.root_fragment_workflow_tab_lease_creation_navigation);
		assertEquals(3, nav.getChildCount());
		// The current page's button is selected and disabled, while a later page's button is
		// already enabled even though nothing is signed.
		assertTrue(!nav.getChildAt(0).isEnabled() && nav.getChildAt(0).isSelected() && nav.getChildAt(2).isEnabled());
		// Page 0 still has an unsigned spot, so its title carries the incomplete mark.
		assertEquals(R.drawable.checkmark_incomplete, titleMark(pager));

		// the first tap asks for a signature and initials; Save wants both
		spot(0, "Initials").performClick();
		idle();
		PopupLeaseSignatureFragment popup = popup();
		draw(popup.getView().findViewById(R.id.sign_popup_lease_signature_signature));
		popup.getView().findViewById(R.id.btn_popup_lease_signature_save).performClick();
		// Save with only the signature drawn leaves the popup open and shows this toast.
		assertEquals("Please Initial", ShadowToast.getTextOfLatestToast());
		draw(popup.getView().findViewById(R.id.sign_popup_lease_signature_initials));
		popup.getView().findViewById(R.id.btn_popup_lease_signature_save).performClick();
		idle();
		// popup() returns null once the fragment tagged "lease_signature" has been removed.
		assertNull(popup());
		assertTrue(mRoot.getSignatureData().length() > 0 && mRoot.getInitialsData().length() > 0);
		// The summary tab shows the captured images as soon as the popup saves them.
		assertTrue(drawn(R.id.img_fragment_workflow_tab_summary_signature) && drawn(R.id.img_fragment_workflow_tab_summary_initials));

		// a spot is signed by tapping it
		View initials = spot(0, "Initials");
		// With signature data now held by the root, the same tap signs the spot directly.
		initials.performClick();
		idle();
		assertEquals(View.GONE, initials.getVisibility());
		// The signed image sits at child 0 of the spot's row, next to the button that is now
		// hidden.
		assertTrue(hasImage(((ViewGroup) initials.getParent()).getChildAt(0)));
		// Signing the last spot of the current page enables its navigation button.
		assertTrue(nav.getChildAt(0).isEnabled());
		assertEquals(R.drawable.checkmark_completed, titleMark(pager));

		// Next goes to the page of the first unsigned spot
		shadowOf(mActivity).clickMenuItem(R.id.action_workflow_lease_creation_next);
		idle();
		// Page 0 is fully signed, so Next lands on page 1 and not on page 0.
		assertEquals(1, pager.getCurrentItem());
		assertTrue(nav.getChildAt(1).isSelected() && !nav.getChildAt(1).isEnabled());
		spot(1, "Signature").performClick();
		spot(1, "Date").performClick();
		idle();
		// A date spot writes its text into child 1 of its row.
		TextView date = (TextView) ((ViewGroup) spot(1, "Date").getParent()).getChildAt(1);
		// Checks for three dash-separated numbers ending in a four-digit year.
		assertTrue(date.getText().toString().matches("\\d+-\\d+-\\d{4}"));
		assertTrue(nav.getChildAt(1).isEnabled());

		// the "all signed" prompt is cancelled; the menu's Submit saves the signatures, then the lease
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(mActivity.getString(R.string.dialog_save_lease_doc), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancelling the prompt saves nothing, so the lease stays unsigned until Submit.
		assertTrue(!mRoot.isLeaseDocSigned());
		shadowOf(mActivity).clickMenuItem(R.id.action_workflow_lease_creation_submit);
		assertLeaseSaved();
	}

	// Slip: the root's "all signed" OK ran SaveLeaseDoc without SaveLeaseDocSignature first.
	@Test
	public void allSignedPromptSavesSignaturesThenLease() {
		// The next two lines sign the same spots as the first test, but the prompt is accepted
		// instead of cancelled.
		openLeaseTab(false, false);
		captureSignature();
		spot(0, "Initials").performClick();
		spot(1, "Signature").performClick();
		spot(1, "Date").performClick();
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting must end in the same state as Submit: lease saved, mail sent, tab completed.
		assertLeaseSaved();
	}

	@Test
	public void storedSignatureIsReusedAndResetFromSummary() {
		// The prospect already has a stored signature and initials on the back end.
		openLeaseTab(true, false);
		// The stored images reach the summary before any capture.
		assertTrue(drawn(R.id.img_fragment_workflow_tab_summary_signature) && drawn(R.id.img_fragment_workflow_tab_summary_initials));
		View initials = spot(0, "Initials");
		initials.performClick();
		idle();
		// With stored data, the first tap signs the spot and never opens the popup.
		assertNull(popup());
		assertEquals(View.GONE, initials.getVisibility());

		// the summary's signature opens the stored images with Reset while the lease is unsigned
		mActivity.findViewById(R.id.img_fragment_workflow_tab_summary_signature).performClick();
		idle();
		View popupView = popup().getView();
		// Reset is offered because the lease is not yet saved.
		assertEquals(View.VISIBLE, popupView.findViewById(R.id.btn_popup_lease_signature_reset).getVisibility());
		assertTrue(hasImage(popupView.findViewById(R.id.img_popup_lease_signature_signature)));
		// Reset asks for confirmation first, and the next step accepts it.
		popupView.findViewById(R.id.btn_popup_lease_signature_reset).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Concatenating both values equals "" only if both are empty.
		assertEquals("", mRoot.getSignatureData() + mRoot.getInitialsData());
		// Clearing the data also puts the already signed spot back to its unsigned state.
		assertEquals(View.VISIBLE, spot(0, "Initials").getVisibility());
		// After Reset, the open popup switches in place to capture mode with the pad and Save
		// showing.
		assertEquals(View.VISIBLE, popupView.findViewById(R.id.sign_popup_lease_signature_signature).getVisibility());
		assertEquals(View.VISIBLE, popupView.findViewById(R.id.btn_popup_lease_signature_save).getVisibility());
	}

	// Slip: the summary's initials view offered Reset after the lease was signed, while the signature view did not.
	@Test
	public void signedLeaseOffersNoResetFromSummary() {
		// Both a stored signature and a saved lease, so the tab opens already complete.
		openLeaseTab(true, true);
		assertTrue(mRoot.isLeaseDocSigned());
		assertEquals(TabButton.TabButtonState.COMPLETED, ((TabButton) mActivity.findViewById(R.id.btn_fragment_workflow_root_lease_creation_tab)).getState());
		// Checks both summary images, since each one opens the popup on its own.
		for (int id : new int[] { R.id.img_fragment_workflow_tab_summary_signature, R.id.img_fragment_workflow_tab_summary_initials }) {
			mActivity.findViewById(id).performClick();
			idle();
			assertEquals(View.GONE, popup().getView().findViewById(R.id.btn_popup_lease_signature_reset).getVisibility());
			// Close must dismiss the popup so the next loop pass finds a fresh one.
			popup().getView().findViewById(R.id.btn_popup_lease_signature_close).performClick();
			idle();
			assertNull(popup());
		}
	}

	// Slip: Next scrolled to top x scale while spots are drawn from the bottom-left origin (the mirrored place).
	@Test
	public void nextScrollsTheFirstUnsignedSpotIntoView() {
		// Nothing is signed, so Next stays on page 0 and only scrolls to its first spot.
		openLeaseTab(false, false);
		shadowOf(mActivity).clickMenuItem(R.id.action_workflow_lease_creation_next);
		idle();
		View spot = (View) spot(0, "Initials").getParent();
		ScrollView scroll = (ScrollView) page(0).getView().findViewById(R.id.scrollview_list_item_lease);
		// The spot's row must lie fully inside the visible window; for example, with scrollY 400
		// and height 700 the row must fit between 400 and 1100.
		assertTrue(spot.getTop() >= scroll.getScrollY() && spot.getBottom() <= scroll.getScrollY() + scroll.getHeight());
	}

	// Slip: signed signature and initials spots redrew empty when a page view was recreated.
	@Test
	public void signedSpotsKeepTheirImagesWhenAPageReturns() {
		openLeaseTab(false, false);
		captureSignature();
		spot(0, "Initials").performClick();
		idle();
		// Next goes to page 2; page 3's button then takes page 1 out of the pager's reach
		shadowOf(mActivity).clickMenuItem(R.id.action_workflow_lease_creation_next);
		ViewGroup nav = (ViewGroup) mActivity.findViewById(R.id.root_fragment_workflow_tab_lease_creation_navigation);
		// From page 2, the third button moves to index 2, two pages from page 0, so
		// FragmentStatePagerAdapter destroys page 0's view.
		nav.getChildAt(2).performClick();
		idle();
		// Confirms that page 0 will really be rebuilt when it returns.
		assertNull(page(0).getView());
		assertTrue(nav.getChildAt(0).isEnabled());
		nav.getChildAt(0).performClick();
		idle();
		// The rebuilt page must show the signed image again, taken from the state held by the
		// root.
		assertTrue(hasImage(((ViewGroup) spot(0, "Initials").getParent()).getChildAt(0)));
	}

	/**
	 * The first tap only opens the popup and does not sign the spot, so callers tap the spot again
	 * afterwards.
	 */
	private void captureSignature() {
		spot(0, "Initials").performClick();
		idle();
		draw(popup().getView().findViewById(R.id.sign_popup_lease_signature_signature));
		draw(popup().getView().findViewById(R.id.sign_popup_lease_signature_initials));
		popup().getView().findViewById(R.id.btn_popup_lease_signature_save).performClick();
		idle();
	}

	/**
	 * Waits until the lease is signed or until a dialog other than the progress dialog shows, so a
	 * failed save ends the wait quickly instead of hanging.
	 */
	private void assertLeaseSaved() {
		waitUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return mRoot.isLeaseDocSigned() || (dialog.isShowing() && !(dialog instanceof ProgressDialog));
		});
		assertTrue(mRoot.isLeaseDocSigned());
		// Reads the latest message the back end sent, which must be the lease mail.
		assertTrue(mBackend.getSentMail().get(mBackend.getSentMail().size() - 1).contains("Subject: Your lease"));
		assertEquals(TabButton.TabButtonState.COMPLETED, ((TabButton) mActivity.findViewById(R.id.btn_fragment_workflow_root_lease_creation_tab)).getState());
		// The root's banner reports the saved application once the lease is saved.
		assertEquals(mActivity.getString(R.string.caption_root_application_saved), text(mActivity, R.id.lbl_fragment_workflow_root_message_banner_title));
	}

	// ---- helpers ----

	/**
	 * Precondition through the app's own web services (the kiosk configured, the guest logged in): unit 101 applied
	 * for, the fees paid by bank account and the screening approved; optionally a stored signature and a saved lease.
	 * Then the workflow opens and the lease tab is tapped.
	 */
	private void openLeaseTab(boolean storeSignature, boolean saveLease) {
		// The login intent carries the prospect code that the seeded records below are bound to.
		Intent intent = WorkflowWalk.loginIntent(mBackend);
		Context context = RuntimeEnvironment.getApplication();
		try {
			GuestCard card = new GuestCard();
			card.setSelectedPropertyCode(pref(R.string.key_default_voyager_property_code));
			card.setSelectedUnitCode("101");
			card.setExpectedMoveInDate(Calendar.getInstance());
			card.setLeaseTerm(12);
			card.setQuotedRent(950);
			Application applicant = new Application();
			// Uses the same prospect code as the activity, so the tab loads exactly these records.
			applicant.setProspectCode(intent.getStringExtra("KeyMainActivityProspect"));
			applicant.setFirstName("Ann");
			applicant.setLastName("Lee");
			applicant.setPhone("555-0100");
			applicant.setEmail(WorkflowWalk.GUEST_EMAIL);
			applicant.setEmployerMonthlyIncome(4000);
			applicant.setSocialSecurityNumber("123-45-6789");
			SaveGuestCardApplicationWs application = new SaveGuestCardApplicationWs();
			application.setGuestCard(card);
			application.setApplication(applicant);
			application.setOccupants(new ArrayList<Application>());
			// Saves the application, then bank payment, then screening, in the order the
			// precondition describes, and checks each reply before going on.
			application.saveGuestCardApplication(context);
			assertEquals(WebServiceErrorCode.OK, application.getErrorCode());
			SaveBankPaymentInfoWs bank = new SaveBankPaymentInfoWs();
			bank.setProspectCode(applicant.getProspectCode());
			bank.setAccountName("Ann Lee");
			bank.setRoutingNumber(123456789L);
			bank.setAccountNumber("12345678");
			bank.setAccountType(TabApplicationFeesBankAccountFragment.PaymentAccountType.CHECKING);
			bank.saveBankPaymentInfo(context);
			assertEquals(WebServiceErrorCode.OK, bank.getErrorCode());
			ApplicantScreeningWs screening = new ApplicantScreeningWs();
			screening.setApplication(applicant);
			screening.setOccupants(new ArrayList<Application>());
			screening.applicantScreening(context);
			assertEquals(WebServiceErrorCode.OK, screening.getErrorCode());
			// With a stored signature, spots sign on the first tap and the summary shows the
			// images at once.
			if (storeSignature) {
				SaveLeaseDocSignatureWs signature = new SaveLeaseDocSignatureWs();
				signature.setProspectCode(applicant.getProspectCode());
				signature.setSignatureData(SIGNATURE_PNG);
				signature.setInitialsData(SIGNATURE_PNG);
				signature.saveLeaseDocSignature(context);
				assertEquals(WebServiceErrorCode.OK, signature.getErrorCode());
			}
			// A saved lease makes the tab open as signed, so no signature tokens are needed.
			if (saveLease) {
				SaveLeaseDocWs lease = new SaveLeaseDocWs();
				lease.setProspectCode(applicant.getProspectCode());
				lease.saveLeaseDoc(context);
				assertEquals(WebServiceErrorCode.OK, lease.getErrorCode());
			}
		} catch (Exception e) {
			// Turns any checked failure during seeding into a test failure that keeps its cause.
			throw new AssertionError(e);
		}
		// setup() runs the full activity lifecycle, so the root fragment exists when loads are
		// awaited.
		mActivity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		WorkflowWalk.waitForLoads(mActivity);
		mRoot = WorkflowWalk.root(mActivity);
		click(mActivity, R.id.btn_fragment_workflow_root_lease_creation_tab);
		final ViewPager pager = (ViewPager) mActivity.findViewById(R.id.pager_fragment_workflow_tab_lease_creation);
		// Waits until no dialog shows and all three pages exist, and then until either the lease
		// is signed or its spot tokens are loaded, plus the stored initials when one was seeded.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && pager.getAdapter().getCount() == 3
				&& (mRoot.isLeaseDocSigned() || mRoot.getLeaseDocSignatureTokenList().size() > 0)
				&& (!storeSignature || mRoot.getInitialsData().length() > 0));
	}

	/** A 4x2 PNG (black and white columns), base64. */
	private static final String SIGNATURE_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAAAAABawyK/AAAAEElEQVR4nGNg+P//PwOIAAAa7wX7oBo/HgAAAABJRU5ErkJggg==";

	/**
	 * The returned fragment's view is null while the pager has destroyed that page.
	 */
	private TabLeaseCreationLeasePageFragment page(int index) {
		ViewPager pager = (ViewPager) mActivity.findViewById(R.id.pager_fragment_workflow_tab_lease_creation);
		return (TabLeaseCreationLeasePageFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
	}

	/** The button of the signing spot with that label on the page (index from 0). */
	private View spot(int index, String label) {
		// Child 0 of the page root is skipped; every later child is a spot row whose child 2 is
		// its button.
		ViewGroup root = (ViewGroup) page(index).getView().findViewById(R.id.root_list_item_lease);
		for (int i = 1; i < root.getChildCount(); i++) {
			TextView button = (TextView) ((ViewGroup) root.getChildAt(i)).getChildAt(2);
			// contentEquals compares the text with the label without building a String from the
			// button.
			if (label.contentEquals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("no spot " + label);
	}

	/** The checkmark in the tab strip's title of the current page. */
	private static int titleMark(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof PagerTitleStrip) {
				// Child 1 of the title strip is the current page's title, whose first character
				// carries the checkmark ImageSpan.
				Spanned title = (Spanned) ((TextView) ((ViewGroup) pager.getChildAt(i)).getChildAt(1)).getText();
				// Robolectric's shadow reports the resource id the drawable was loaded from, which
				// is compared with R.drawable values.
				return shadowOf(title.getSpans(0, 1, ImageSpan.class)[0].getDrawable()).getCreatedFromResId();
			}
		}
		throw new AssertionError("no title strip");
	}

	private PopupLeaseSignatureFragment popup() {
		return (PopupLeaseSignatureFragment) mActivity.getFragmentManager().findFragmentByTag("lease_signature");
	}

	private boolean drawn(int imageViewId) {
		return hasImage(mActivity.findViewById(imageViewId));
	}

	private static boolean hasImage(View imageView) {
		Drawable image = ((ImageView) imageView).getDrawable();
		// True only for a bitmap drawable that actually holds a bitmap; an empty or cleared
		// ImageView gives false.
		return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() != null;
	}

	/** A stroke drawn with the finger. */
	private static void draw(View pad) {
		long now = SystemClock.uptimeMillis();
		// Down, move and up arrive within 20 ms at pad coordinates, which is enough for the pad to
		// record one stroke.
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 60, 20, 0));
	}
}
