/*
 * Tests LoginActivity's jobs against a fresh back end for each test: login, registration, walk-in
 * guest card, mode switching, prospect links, forgotten password and the terms popup. Each test
 * starts from Kiosk.configuredLogin, drives views with Kiosk's click and type helpers, and waits
 * with waitUntil for web calls run as AsyncTasks. started() captures the MainActivity intent and
 * its extras. @After drains the task pool before stopping the back end, so no request outlives its
 * server.
 */
package com.evremex.leasingkiosk.views.login;

import static com.evremex.leasingkiosk.Kiosk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.evremex.leasingkiosk.Kiosk;
import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.WorkflowWalk;
import com.evremex.leasingkiosk.database.dataclasses.Application;
import com.evremex.leasingkiosk.database.dataclasses.GuestCard;
import com.evremex.leasingkiosk.views.main.MainActivity;
import com.evremex.leasingkiosk.views.workflow.PopupTermsConditionsFragment;
import com.evremex.leasingkiosk.webservices.SaveGuestCardApplicationWs;
import com.evremex.leasingkiosk.webservices.WebServiceUtil.WebServiceErrorCode;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
import org.robolectric.shadows.ShadowToast;

import leasingbackend.LeasingBackend;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LoginJobsTest {
	/**
	 * The seeded guest account's e-mail, the same one WorkflowWalk logs in with.
	 */
	private static final String ANN = "ann.lee@example.com";
	private LeasingBackend mBackend;

	@Before
	public void startBackend() throws Exception {
		mBackend = LeasingBackend.start(0);
	}

	@After
	public void stopBackend() {
		// Tasks still running are finished first; stopping the back end under them would fail
		// them.
		finishTasks();
		mBackend.stop();
	}

	@Test
	public void guestCardOpensWorkflowForDefaultProperty() {
		LoginActivity activity = Kiosk.configuredLogin(mBackend);
		// a registered guest logs in first and comes back; the walk-in does not take that guest's password
		type(activity, R.id.txt_activity_login_email, ANN);
		type(activity, R.id.txt_activity_login_password, "welcome1");
		click(activity, R.id.btn_activity_login_login);
		// Takes the login's MainActivity intent, so the next started activity read below is the
		// guest card's.
		started(activity);
		click(activity, R.id.btn_activity_login_mode_guest_card);
		type(activity, R.id.txt_activity_login_guest_card_first_name, "Ann");
		type(activity, R.id.txt_activity_login_guest_card_last_name, "Lee");
		type(activity, R.id.txt_activity_login_guest_card_email_address, "ann@example.com");
		click(activity, R.id.btn_activity_login_guest_card);
		// Read right after the click with no waiting, as the guest card starts MainActivity
		// without a web call.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The workflow opens for the default property chosen in configuredLogin.
		assertEquals(pref(R.string.key_default_voyager_property_code), next.getStringExtra("KeyMainActivityProperty"));
		assertEquals("Ann", pref(R.string.key_guest_first_name));
		// An empty stored password shows that the previous guest's password was cleared.
		assertEquals("", pref(R.string.key_guest_password));
		// The back end serves the walk-in (a guest e-mail without an account): the workflow loads its units.
		WorkflowWalk.waitForLoads(Robolectric.buildActivity(MainActivity.class, next).setup().get());
	}

	@Test
	public void guestLogsInWithTheirProspectAndErrorsShow() {
		LoginActivity activity = Kiosk.configuredLogin(mBackend);
		type(activity, R.id.txt_activity_login_email, ANN);
		click(activity, R.id.btn_activity_login_login);
		EditText password = (EditText) activity.findViewById(R.id.txt_activity_login_password);
		// With the password empty, login is refused locally and the field's hint turns red.
		assertEquals(Color.RED, password.getHintTextColors().getDefaultColor());

		type(activity, R.id.txt_activity_login_password, "wrong");
		click(activity, R.id.btn_activity_login_login);
		// Waits until the request's progress dialog has been replaced by the result dialog.
		waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Invalid e-mail or password."));
		assertNull(shadowOf(activity).getNextStartedActivity());

		type(activity, R.id.txt_activity_login_password, "welcome1");
		click(activity, R.id.btn_activity_login_login);
		Intent next = started(activity);
		// The seeded account's property and prospect codes come back as MainActivity extras.
		assertEquals("p001", next.getStringExtra("KeyMainActivityProperty"));
		assertEquals("p0000101", next.getStringExtra("KeyMainActivityProspect"));
		assertEquals("Ann", pref(R.string.key_guest_first_name));
		// A successful login stores the password that was typed.
		assertEquals("welcome1", pref(R.string.key_guest_password));
	}

	@Test
	public void registerOpensWorkflowAndRefusesDifferingPasswords() {
		LoginActivity activity = Kiosk.configuredLogin(mBackend);
		click(activity, R.id.btn_activity_login_mode_register);
		type(activity, R.id.txt_activity_login_register_first_name, "Mia");
		type(activity, R.id.txt_activity_login_register_last_name, "Cruz");
		type(activity, R.id.txt_activity_login_register_phone, "5550111");
		type(activity, R.id.txt_activity_login_register_email_address, "mia@example.com");
		type(activity, R.id.txt_activity_login_register_password, "secret1");
		type(activity, R.id.txt_activity_login_register_confirm_password, "secret2");
		chooseQuestion(activity, 1);
		type(activity, R.id.txt_activity_login_register_security_answer, "Boston");
		click(activity, R.id.btn_activity_login_register);
		// The mismatch is caught before any request is sent, and the confirm field is emptied.
		assertEquals(activity.getString(R.string.dialog_passwords_dont_match), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("", text(activity, R.id.txt_activity_login_register_confirm_password));

		type(activity, R.id.txt_activity_login_register_confirm_password, "secret1");
		click(activity, R.id.btn_activity_login_register);
		Intent next = started(activity);
		assertEquals("p001", next.getStringExtra("KeyMainActivityProperty"));
		// Registration creates a new prospect, whose code is passed on to MainActivity.
		assertTrue(next.getStringExtra("KeyMainActivityProspect").startsWith("p"));
		assertEquals("mia@example.com", pref(R.string.key_guest_email));

		// The new account logs in with that prospect.
		type(activity, R.id.txt_activity_login_email, "mia@example.com");
		type(activity, R.id.txt_activity_login_password, "secret1");
		click(activity, R.id.btn_activity_login_login);
		// Logging in as the new account returns the same prospect that registration created.
		assertEquals(next.getStringExtra("KeyMainActivityProspect"), started(activity).getStringExtra("KeyMainActivityProspect"));
	}

	@Test
	public void modeButtonsAndSwitchShowOneSectionAndCarryTheTyping() {
		LoginActivity activity = Kiosk.configuredLogin(mBackend);
		View login = activity.findViewById(R.id.section_activity_login_login);
		View register = activity.findViewById(R.id.section_activity_login_register);
		View guestCard = activity.findViewById(R.id.section_activity_login_guest_card);
		type(activity, R.id.txt_activity_login_email, ANN);
		click(activity, R.id.btn_activity_login_mode_register);
		assertShown(activity, register, R.id.btn_activity_login_register, login, guestCard);
		// The e-mail typed on the login section is carried into the registration form.
		assertEquals(ANN, text(activity, R.id.txt_activity_login_register_email_address));
		// The active mode button is fully opaque, and an inactive one drops to 0.2 alpha.
		assertEquals(1.0f, activity.findViewById(R.id.btn_activity_login_mode_register).getAlpha(), 0);
		type(activity, R.id.txt_activity_login_register_first_name, "Ann");

		click(activity, R.id.btn_activity_login_mode_guest_card);
		assertShown(activity, guestCard, R.id.btn_activity_login_guest_card, login, register);
		assertEquals("Ann", text(activity, R.id.txt_activity_login_guest_card_first_name));
		assertEquals(0.2f, activity.findViewById(R.id.btn_activity_login_mode_register).getAlpha(), 0.001);

		click(activity, R.id.btn_activity_login_mode_login);
		assertShown(activity, login, R.id.btn_activity_login_login, register, guestCard);
		assertEquals(ANN, text(activity, R.id.txt_activity_login_email));

		// The switch button toggles only between login and registration, and its label names the
		// other mode.
		click(activity, R.id.btn_activity_login_switch_mode);
		assertShown(activity, register, R.id.btn_activity_login_register, login);
		assertEquals(activity.getString(R.string.txt_button_already_registered), text(activity, R.id.btn_activity_login_switch_mode));
		click(activity, R.id.btn_activity_login_switch_mode);
		assertShown(activity, login, R.id.btn_activity_login_login, register);
		assertEquals(activity.getString(R.string.txt_button_need_to_register), text(activity, R.id.btn_activity_login_switch_mode));
	}

	@Test
	public void prospectLinkPrefillsLoginOrRegistrationAndCloseClearsIt() throws Exception {
		Kiosk.configuredLogin(mBackend);
		// A known guest: login, e-mail filled in and locked; closing the callout clears and unlocks it.
		LoginActivity activity = prospectLink("p0000101");
		assertEquals("Ann Lee", text(activity, R.id.lbl_activity_login_prospect_info_name));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.section_activity_login_login).getVisibility());
		EditText email = (EditText) activity.findViewById(R.id.txt_activity_login_email);
		assertEquals(ANN, email.getText().toString());
		// The prospect's e-mail is filled in and disabled.
		assertFalse(email.isEnabled());
		type(activity, R.id.txt_activity_login_password, "welcome1");
		click(activity, R.id.btn_activity_login_login);
		assertEquals("p0000101", started(activity).getStringExtra("KeyMainActivityProspect"));
		// back on the login screen, the callout's locked e-mail stays for the next login
		assertEquals(ANN, email.getText().toString());
		click(activity, R.id.btn_activity_login_prospect_callout_close);
		// The callout becomes INVISIBLE, not GONE, and the stored default prospect is cleared.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.section_activity_login_prospect_callout).getVisibility());
		assertEquals("", pref(R.string.key_default_prospect));
		assertTrue(email.isEnabled());

		// A prospect without an account (a saved walk-in guest card): registration, filled in; it registers that prospect.
		Application walkIn = new Application();
		walkIn.setFirstName("Bo");
		walkIn.setLastName("Diaz");
		walkIn.setEmail("bo@example.com");
		walkIn.setPhone("555-0142");
		GuestCard card = new GuestCard();
		card.setSelectedPropertyCode("p001");
		SaveGuestCardApplicationWs save = new SaveGuestCardApplicationWs();
		save.setGuestCard(card);
		save.setApplication(walkIn);
		save.setOccupants(new java.util.ArrayList<Application>());
		// The guest card is saved straight through the web service class, creating a prospect that
		// has no account.
		save.saveGuestCardApplication(RuntimeEnvironment.getApplication());
		assertEquals(WebServiceErrorCode.OK, save.getErrorCode());
		activity = prospectLink(save.getProspectCode());
		assertEquals("Bo Diaz", text(activity, R.id.lbl_activity_login_prospect_info_name));
		// A prospect without an account opens registration instead of login.
		assertShown(activity, activity.findViewById(R.id.section_activity_login_register), R.id.btn_activity_login_register,
				activity.findViewById(R.id.section_activity_login_login));
		assertEquals("bo@example.com", text(activity, R.id.txt_activity_login_register_email_address));
		type(activity, R.id.txt_activity_login_register_password, "pw1234");
		type(activity, R.id.txt_activity_login_register_confirm_password, "pw1234");
		chooseQuestion(activity, 0);
		type(activity, R.id.txt_activity_login_register_security_answer, "Rex");
		click(activity, R.id.btn_activity_login_register);
		assertEquals(save.getProspectCode(), started(activity).getStringExtra("KeyMainActivityProspect"));

		// An unknown prospect code shows its error and is not kept for the next registration.
		login(Uri.parse("leasingkiosk://leasingpad?propertyCode=p001&prospectCode=p7777777"));
		// The latest dialog must exist and must no longer be the progress dialog.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Unknown prospect code"));
		// The stored default prospect stays empty.
		assertEquals("", pref(R.string.key_default_prospect));
	}

	@Test
	public void forgotPasswordAsksTheAccountsQuestionAndMailsOnTheRightAnswer() {
		LoginActivity activity = Kiosk.configuredLogin(mBackend);
		click(activity, R.id.btn_activity_login_forget_password);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.popup_activity_login).getVisibility());
		// an unknown e-mail: the error shows and the popup stays on the first step
		type(activity, R.id.txt_popup_forgot_password_find_account_email, "nobody.here@mailbox.test");
		click(activity, R.id.btn_popup_forgot_password_find_account_continue);
		// The unknown e-mail is answered with a toast; idle then lets any fragment change run
		// before the check.
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		idle();
		assertNull(activity.getFragmentManager().findFragmentByTag("security_question"));
		// Clears the toast, so the next waitUntil waits for a new one.
		ShadowToast.reset();

		type(activity, R.id.txt_popup_forgot_password_find_account_email, ANN);
		click(activity, R.id.btn_popup_forgot_password_find_account_continue);
		waitUntil(() -> activity.getFragmentManager().findFragmentByTag("security_question") != null);
		// The question is the one stored on the seeded account.
		assertEquals("What is the name of your first pet?", text(activity, R.id.lbl_popup_forgot_password_security_question_question));

		type(activity, R.id.txt_popup_forgot_password_security_question, "Max");
		click(activity, R.id.btn_popup_forgot_password_security_question_send_email);
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("not correct"));
		// A wrong answer shows a toast and sends no mail.
		assertTrue(mBackend.getSentMail().isEmpty());

		type(activity, R.id.txt_popup_forgot_password_security_question, "rex");
		click(activity, R.id.btn_popup_forgot_password_security_question_send_email);
		waitUntil(() -> !mBackend.getSentMail().isEmpty());
		assertTrue(mBackend.getSentMail().get(0).startsWith("To: " + ANN));
		// the answer is masked in the log
		assertTrue(ShadowLog.getLogsForTag("HTTP request").stream().anyMatch(log -> log.msg.contains("&securityAnswer=****&")));
	}

	@Test
	public void termsShowTheBackEndsPageInThePopup() throws Exception {
		LoginActivity activity = Kiosk.configuredLogin(mBackend);
		shadowOf(activity).clickMenuItem(R.id.action_login_info);
		idle();
		Fragment terms = activity.getFragmentManager().findFragmentById(R.id.popup_activity_login);
		assertTrue(terms instanceof PopupTermsConditionsFragment);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.popup_activity_login).getVisibility());
		// The WebView's last URL must be on the back end, and fetching it directly must return the
		// terms page.
		String url = shadowOf((WebView) activity.findViewById(R.id.web_fragment_terms_and_conditions)).getLastLoadedUrl();
		assertTrue(url.startsWith(mBackend.getBaseUrl()));
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Terms and conditions"));
		}
		shadowOf(activity).clickMenuItem(R.id.action_popup_close);
		idle();
		// The popup's close item hides it again.
		assertFalse(activity.isPopupShowing());
	}

	/** Taps the question label and picks the spinner's row, as a person chooses a security question. */
	private static void chooseQuestion(LoginActivity activity, int row) {
		// Tapping the label opens the spinner; selecting a row must copy that question into the
		// label.
		click(activity, R.id.lbl_activity_login_register_security_question);
		((Spinner) activity.findViewById(R.id.spinner_activity_login_register_security_question)).setSelection(row);
		idle();
		assertEquals(activity.getResources().getStringArray(R.array.security_questions)[row],
				text(activity, R.id.lbl_activity_login_register_security_question));
	}

	/**
	 * A leasingpad link raises no confirm dialog in login(); the helper waits until the prospect
	 * callout is visible.
	 */
	private static LoginActivity prospectLink(String prospectCode) {
		LoginActivity activity = login(Uri.parse("leasingkiosk://leasingpad?propertyCode=p001&prospectCode=" + prospectCode)).get();
		waitUntil(() -> activity.findViewById(R.id.section_activity_login_prospect_callout).getVisibility() == View.VISIBLE);
		return activity;
	}

	private static Intent started(LoginActivity activity) {
		final Intent[] next = new Intent[1];
		// Same capture as WorkflowWalk.loginIntent: each started intent is handed out once, so it
		// is kept when first seen.
		waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/**
	 * The section and its action button must be VISIBLE, and every other section listed must be
	 * GONE.
	 */
	private static void assertShown(LoginActivity activity, View section, int buttonId, View... hidden) {
		assertEquals(View.VISIBLE, section.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(buttonId).getVisibility());
		for (View other : hidden) {
			assertEquals(View.GONE, other.getVisibility());
		}
	}
}
