/*
 * Runs the entry screen where a visitor signs in, registers, or fills a guest card before
 * MainActivity opens. onCreate wires three form sections that share four activity fields (first
 * name, last name, e-mail, phone). Each of these is fed by one TextWatcher attached to every field
 * holding that value, so switching modes carries the latest entry across forms. Sign-in,
 * registration and prospect lookup run as AsyncTasks: they read input on the UI thread, call a web
 * service in the background, then store the guest's details in the app's SharedPreferences and
 * start MainActivity or prefill the form. A launching URI can preset a property and prospect, or
 * install website and database settings. The PopupController methods fade an overlay in and out
 * around fragments kept on the back stack, with mIsShowingPopup keeping show and hide calls
 * paired.
 */
package com.evremex.leasingkiosk.views.login;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dataclasses.Database;
import com.evremex.leasingkiosk.database.dataclasses.Prospect;
import com.evremex.leasingkiosk.database.dataclasses.Website;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.util.Serializer;
import com.evremex.leasingkiosk.util.SimpleDialog;
import com.evremex.leasingkiosk.views.main.MainActivity;
import com.evremex.leasingkiosk.views.settings.SettingsFragment;
import com.evremex.leasingkiosk.views.workflow.PopupTermsConditionsFragment;
import com.evremex.leasingkiosk.webservices.GuestLoginWs;
import com.evremex.leasingkiosk.webservices.ProspectInfoWs;
import com.evremex.leasingkiosk.webservices.RegisterWs;
import com.evremex.leasingkiosk.webservices.WebServiceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Implements PopupController so the fragments placed in the popup container can ask this activity
 * to show, hide, resize or rewire the overlay around them.
 */
public class LoginActivity extends Activity implements PopupController {
	/**
	 * True from the first showPopup until a hide animation starts. While it is set, showPopup does
	 * nothing, so a second call cannot restart the fade-in. hidePopup only pops the back stack and
	 * fades out when it is set.
	 */
	private boolean mIsShowingPopup = false;
	/**
	 * One watcher per shared value. The same instance is attached to the matching field in the
	 * sign-in, register and guest card sections, so whichever attached field changed last defines
	 * the value. Keeping them as fields lets onDestroy detach exactly the instances that were
	 * added.
	 */
	private TextWatcher mFirstNameWatcher;
	private TextWatcher mLastNameWatcher;
	private TextWatcher mEmailWatcher;
	private TextWatcher mPhoneWatcher;
	/**
	 * Formats the register phone field as digits are typed. It is attached only to that field, so
	 * the guest card phone keeps whatever text is entered.
	 */
	private final TextWatcher mPhoneNumberFormatter = new PhoneNumberFormattingTextWatcher();
	/**
	 * Latest text of any attached first-name field. All four shared values start empty, so the
	 * length checks in the click handlers treat an untouched form as incomplete.
	 */
	private String mFirstName = "";
	private String mLastName = "";
	private String mEmail = "";
	private String mPhone = "";
	/**
	 * Stays true until the security question label is first tapped. The spinner reports a
	 * selection once its adapter is laid out, and this flag keeps that automatic report from
	 * writing a question the user never chose into the label.
	 */
	private boolean mIsInitialization = true;

	/**
	 * Builds the whole screen in one pass: it applies the launch URI, wipes the stored guest, and
	 * wires the question picker, the shared watchers, the three action buttons, the mode switches,
	 * the password masking, the action bar and the callout close button. Any task started from
	 * automaticSetup delivers its result only after this returns, because AsyncTask posts
	 * onPostExecute to the main thread, so every view and watcher is in place by then.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The overlay feature has to be requested before setContentView, or the window throws. It
		// lets the content extend under the action bar, which is given a transparent-style
		// background further down.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.activity_login);

		// Apply any setup provided by the launching URI.
		automaticSetup(getIntent().getData(), false);

		// Clear Guest Login info.
		SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit();
		// Guest keys are reset to empty strings on every creation, so MainActivity never picks up
		// a guest left from an earlier session. A successful sign-in, registration or guest card
		// writes them again.
		editor.putString(getString(R.string.key_guest_first_name), "");
		editor.putString(getString(R.string.key_guest_last_name), "");
		editor.putString(getString(R.string.key_guest_email), "");
		editor.putString(getString(R.string.key_guest_phone), "");
		editor.putString(getString(R.string.key_guest_password), "");
		// commit writes synchronously on the main thread before returning, so the cleared values
		// are on disk before any button can be pressed.
		editor.commit();

		// Disable the layout transition on API level 15 and lower.
		if (Build.VERSION.SDK_INT <= 15) {
			// On these API levels the root layout gets no animated transition, so the visibility
			// changes made by the mode handlers take effect at once.
			LinearLayout layout = (LinearLayout) findViewById(R.id.section_activity_login_root);
			layout.setLayoutTransition(null);
		}

		// Enable the prospect dialog e-mail address for editing.
		EditText prospectEmailEt = (EditText) findViewById(R.id.txt_activity_login_email);
		// The sign-in e-mail starts editable and black. ProspectInfoTask disables and greys it for
		// a prospect who already has an account, and the callout close button restores this state.
		prospectEmailEt.setEnabled(true);
		prospectEmailEt.setTextColor(Color.BLACK);

		// Set the security question options.
		final String[] questionList = getResources().getStringArray(R.array.security_questions);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, questionList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		final Spinner securityQSpinner = (Spinner)findViewById(R.id.spinner_activity_login_register_security_question);
		securityQSpinner.setAdapter(adapter);
		securityQSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Ignores the spinner's automatic first report (see mIsInitialization) and any
				// position outside the array, including AdapterView.INVALID_POSITION, which is -1.
				if (!mIsInitialization && position >= 0 && position < questionList.length) {
					TextView securityQ = (TextView)findViewById(R.id.lbl_activity_login_register_security_question);
					securityQ.setText(questionList[position]);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// The label is the visible control and the spinner only supplies the drop-down list. The
		// register handler reads the chosen question from the label's text, not from the spinner.
		final TextView securityQ = (TextView)findViewById(R.id.lbl_activity_login_register_security_question);
		securityQ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);

				// Copies the current selection into the label before opening the list. Picking the
				// item that is already selected does not fire onItemSelected, so without this step
				// tapping the label and choosing position 0 again would leave the label empty.
				int position = securityQSpinner.getSelectedItemPosition();
				if (position >= 0 && position < questionList.length) {
					securityQ.setText(questionList[position]);
				}

				// Clearing the flag before performClick lets the listener copy every later choice
				// into the label.
				mIsInitialization = false;
				securityQSpinner.performClick();
			}
		});

		// Set the text change listeners.
		mFirstNameWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Only afterTextChanged does work. The value becomes whatever the field holds now,
				// including text set programmatically by the mode switches, the callout close
				// button and the tasks, so clearing any attached field also empties the shared
				// value.
				mFirstName = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		mLastNameWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				mLastName = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		mEmailWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				mEmail = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};
		mPhoneWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				mPhone = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};

		// Utilized for setting the text change listeners & clearing the text when they are complete.
		final EditText registerFirstNameEt = (EditText) findViewById(R.id.txt_activity_login_register_first_name);
		final EditText registerLastNameEt = (EditText) findViewById(R.id.txt_activity_login_register_last_name);
		final EditText registerEmailEt = (EditText) findViewById(R.id.txt_activity_login_register_email_address);
		final EditText registerPhoneEt = (EditText) findViewById(R.id.txt_activity_login_register_phone);
		final EditText loginEmailEt = (EditText) findViewById(R.id.txt_activity_login_email);
		final EditText guestCardFirstNameEt = (EditText) findViewById(R.id.txt_activity_login_guest_card_first_name);
		final EditText guestCardLastNameEt = (EditText) findViewById(R.id.txt_activity_login_guest_card_last_name);
		final EditText guestCardEmailEt = (EditText) findViewById(R.id.txt_activity_login_guest_card_email_address);
		final EditText guestCardPhoneEt = (EditText) findViewById(R.id.txt_activity_login_guest_card_phone);

		// Attaching one watcher to several fields keeps a single value per kind across sections.
		// For example, typing an e-mail in sign-in and then opening the register section copies
		// that address into the register e-mail field through mEmail.
		registerFirstNameEt.addTextChangedListener(mFirstNameWatcher);
		registerLastNameEt.addTextChangedListener(mLastNameWatcher);
		registerEmailEt.addTextChangedListener(mEmailWatcher);
		registerPhoneEt.addTextChangedListener(mPhoneWatcher);
		// The sign-in e-mail shares mEmail with the register and guest card e-mail fields. Sign-in
		// has no name or phone fields.
		loginEmailEt.addTextChangedListener(mEmailWatcher);
		guestCardFirstNameEt.addTextChangedListener(mFirstNameWatcher);
		guestCardLastNameEt.addTextChangedListener(mLastNameWatcher);
		guestCardEmailEt.addTextChangedListener(mEmailWatcher);
		guestCardPhoneEt.addTextChangedListener(mPhoneWatcher);

		// Login button click handler.
		final View loginButton = findViewById(R.id.btn_activity_login_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The password is read straight from its field because no watcher tracks
				// passwords. It is trimmed, so a password made only of spaces counts as empty.
				final EditText passwordEt = (EditText) findViewById(R.id.txt_activity_login_password);
				String password = passwordEt.getText().toString().trim();

				if (mEmail.length() != 0 && password.length() != 0) {
					// If there is network connectivity then do the back-end request otherwise display a connection error.
					if (WebServiceUtil.hasNetworkConnectivity(LoginActivity.this)) {
						Common.hideSoftKeyboard(v);
						new GuestLoginTask().execute();
					} else {
						SimpleDialog.createInformationDialog(LoginActivity.this, "", getString(R.string.dialog_connection_error));
					}
				} else {
					// The checks run bottom-up, and the last requestFocus wins. With both fields
					// empty, both hints turn red and focus ends on the e-mail field above the
					// password.
					if (password.length() == 0) {
						passwordEt.setHintTextColor(Color.RED);
						passwordEt.requestFocus();
					}
					if (mEmail.length() == 0) {
						loginEmailEt.setHintTextColor(Color.RED);
						loginEmailEt.requestFocus();
					}
				}
			}
		});

		// Register button click handler.
		final View registerButton = findViewById(R.id.btn_activity_login_register);
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Extract the form data.
				EditText passwordEt = (EditText) findViewById(R.id.txt_activity_login_register_password);
				EditText confirmPasswordEt = (EditText) findViewById(R.id.txt_activity_login_register_confirm_password);
				TextView securityQTv = (TextView) findViewById(R.id.lbl_activity_login_register_security_question);
				EditText securityAEt = (EditText) findViewById(R.id.txt_activity_login_register_security_answer);

				String password = passwordEt.getText().toString().trim();
				String confirmPassword = confirmPasswordEt.getText().toString().trim();
				// The question comes from the label, so it stays empty until the user taps the
				// label and a choice is copied into it, even though the spinner always has an item
				// selected.
				String securityQ = securityQTv.getText().toString().trim();
				String securityA = securityAEt.getText().toString().trim();

				// All eight values must be non-empty. Names, phone and e-mail come from the shared
				// fields, and the password, confirmation and security question and answer come
				// from the register widgets directly.
				if (mFirstName.length() != 0 && mLastName.length() != 0 && mPhone.length() != 0 && mEmail.length() != 0 && password.length() != 0 && confirmPassword.length() != 0 && securityQ.length() != 0 && securityA.length() != 0) {
					// Validate the password and confirm password were entered consistently.
					if (password.compareTo(confirmPassword) == 0) {
						// Send the data to the back-end.
						Common.hideSoftKeyboard(v);
						// The values are handed to the task's constructor, so edits made while the
						// request runs do not change what is sent.
						new RegisterTask(mFirstName, mLastName, mEmail, mPhone, password, securityQ, securityA).execute();
					} else {
						// On a mismatch only the confirmation field is cleared and focused.
						// compareTo is case-sensitive, so "Abc" against "abc" lands here.
						SimpleDialog.createInformationDialog(LoginActivity.this, "", getString(R.string.dialog_passwords_dont_match));
						confirmPasswordEt.setText("");
						confirmPasswordEt.requestFocus();
					}
				} else {
					// Display errors for any invalid input items.
					if (securityA.length() == 0) {
						// The errors are marked in reverse screen order so focus ends on the
						// topmost empty field. The question label only gets a red hint and no
						// focus, since it is filled by tapping rather than typing.
						securityAEt.setHintTextColor(Color.RED);
						securityAEt.requestFocus();
					}
					if (securityQ.length() == 0) {
						securityQTv.setHintTextColor(Color.RED);
					}
					if (confirmPassword.length() == 0) {
						confirmPasswordEt.setHintTextColor(Color.RED);
						confirmPasswordEt.requestFocus();
					}
					if (password.length() == 0) {
						passwordEt.setHintTextColor(Color.RED);
						passwordEt.requestFocus();
					}
					if (mEmail.length() == 0) {
						registerEmailEt.setHintTextColor(Color.RED);
						registerEmailEt.requestFocus();
					}
					if (mPhone.length() == 0) {
						registerPhoneEt.setHintTextColor(Color.RED);
						registerPhoneEt.requestFocus();
					}
					if (mLastName.length() == 0) {
						registerLastNameEt.setHintTextColor(Color.RED);
						registerLastNameEt.requestFocus();
					}
					if (mFirstName.length() == 0) {
						registerFirstNameEt.setHintTextColor(Color.RED);
						registerFirstNameEt.requestFocus();
					}
				}
			}
		});

		// Guest Card button click handler.
		final View guestCardButton = findViewById(R.id.btn_activity_login_guest_card);
		guestCardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The phone is optional for a guest card, unlike registration. An empty mPhone is
				// stored as it is.
				if (mFirstName.length() != 0 && mLastName.length() != 0 && mEmail.length() != 0) {
					// Input is complete; hide the keyboard.
					Common.hideSoftKeyboard(v);

					// Store the guest for the workflow and start a new guest card for the default property.
					SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
					// Stores the guest with an empty password, since none is entered on this form.
					// MainActivity receives the default property code saved by automaticSetup and
					// an empty prospect code. With FLAG_ACTIVITY_CLEAR_TOP, an existing
					// MainActivity in the task has the activities above it cleared.
					prefs.edit().putString(getString(R.string.key_guest_first_name), mFirstName).putString(getString(R.string.key_guest_last_name), mLastName)
							.putString(getString(R.string.key_guest_email), mEmail).putString(getString(R.string.key_guest_phone), mPhone)
							.putString(getString(R.string.key_guest_password), "").commit();
					Intent newIntent = new Intent(LoginActivity.this, MainActivity.class);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Falls back to an empty property code when no launching URI has set one.
					newIntent.putExtra("KeyMainActivityProperty", prefs.getString(getString(R.string.key_default_voyager_property_code), ""));
					newIntent.putExtra("KeyMainActivityProspect", "");
					startActivity(newIntent);
				} else {
					// Display errors for any invalid input items.
					if (guestCardEmailEt.length() == 0) {
						guestCardEmailEt.setHintTextColor(Color.RED);
						guestCardEmailEt.requestFocus();
					}
					if (guestCardLastNameEt.length() == 0) {
						guestCardLastNameEt.setHintTextColor(Color.RED);
						guestCardLastNameEt.requestFocus();
					}
					if (guestCardFirstNameEt.length() == 0) {
						guestCardFirstNameEt.setHintTextColor(Color.RED);
						guestCardFirstNameEt.requestFocus();
					}
				}
			}
		});

		// Forgot password button click handler that opens the find account popup.
		findViewById(R.id.btn_activity_login_forget_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				// The overlay starts fading in before the fragment is committed. The back stack
				// entry added below is what the overlay click and hidePopup later pop.
				showPopup();

				// setPopupController gives the fragment this activity, so it can hide, resize or
				// rewire the popup itself.
				PopupForgotPasswordFindAccountFragment fragment = new PopupForgotPasswordFindAccountFragment();
				fragment.setPopupController(LoginActivity.this);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.popup_activity_login, fragment, "forgot_password");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// Being on the back stack lets the Back key, setupPopup's overlay handler and
				// hidePopup's inclusive pop remove the fragment.
				ft.addToBackStack("forgot_password");
				ft.commit();
			}
		});

		// Switch modes button click handler that hides/shows login / register mode.
		final Button switchModeButton = (Button) findViewById(R.id.btn_activity_login_switch_mode);
		// This button toggles only between sign-in and register. It does not touch the guest card
		// section or the alpha of the three mode buttons.
		switchModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View loginSec = findViewById(R.id.section_activity_login_login);
				View registerSec = findViewById(R.id.section_activity_login_register);

				// The sign-in section's visibility is the only record of the current mode.
				// Whichever section is visible decides which way the toggle goes.
				if (loginSec.getVisibility() == View.VISIBLE) {
					// Switch to register mode.
					loginSec.setVisibility(View.GONE);
					registerSec.setVisibility(View.VISIBLE);
					loginButton.setVisibility(View.GONE);
					registerButton.setVisibility(View.VISIBLE);
					// Going to register copies the shared names, e-mail and phone into the
					// register fields and empties both password fields, so a password typed
					// earlier never carries over.
					switchModeButton.setText(getString(R.string.txt_button_already_registered));

					// Store the first name, last name, e-mail address and phone so the user does not have to enter it again (more user friendly).
					((EditText) findViewById(R.id.txt_activity_login_register_first_name)).setText(mFirstName);
					((EditText) findViewById(R.id.txt_activity_login_register_last_name)).setText(mLastName);
					((EditText) findViewById(R.id.txt_activity_login_register_email_address)).setText(mEmail);
					((EditText) findViewById(R.id.txt_activity_login_register_phone)).setText(mPhone);
					((EditText) findViewById(R.id.txt_activity_login_register_password)).setText("");
					((EditText) findViewById(R.id.txt_activity_login_register_confirm_password)).setText("");
				} else {
					// Switch to login mode.
					loginSec.setVisibility(View.VISIBLE);
					registerSec.setVisibility(View.GONE);
					loginButton.setVisibility(View.VISIBLE);
					registerButton.setVisibility(View.GONE);
					// Going back to sign-in restores only the e-mail, since the sign-in section
					// has no name or phone fields, and empties its password.
					switchModeButton.setText(getString(R.string.txt_button_need_to_register));

					// Store the e-mail address so the user does not have to enter it again (more user friendly).
					((EditText) findViewById(R.id.txt_activity_login_email)).setText(mEmail);
					((EditText) findViewById(R.id.txt_activity_login_password)).setText("");
				}
			}
		});

		// Button click event handlers.
		final Button loginMode = (Button) findViewById(R.id.btn_activity_login_mode_login);
		// The three mode buttons act as tabs. Each handler shows exactly one section and its
		// action button, and hides the other two sections and buttons.
		final Button registerMode = (Button) findViewById(R.id.btn_activity_login_mode_register);
		final Button guestCardMode = (Button) findViewById(R.id.btn_activity_login_mode_guest_card);
		registerMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				View loginSec = findViewById(R.id.section_activity_login_login);
				View registerSec = findViewById(R.id.section_activity_login_register);
				View guestCardSec = findViewById(R.id.section_activity_login_guest_card);

				loginSec.setVisibility(View.GONE);
				registerSec.setVisibility(View.VISIBLE);
				guestCardSec.setVisibility(View.GONE);
				loginButton.setVisibility(View.GONE);
				registerButton.setVisibility(View.VISIBLE);
				guestCardButton.setVisibility(View.GONE);

				// Alpha marks the active mode: the chosen button is fully opaque and the other two
				// are drawn at one fifth.
				loginMode.setAlpha(0.20f);
				registerMode.setAlpha(1.0f);
				guestCardMode.setAlpha(0.20f);

				// Store the first name, last name, e-mail address and phone so the user does not have to enter it again (more user friendly).
				((EditText) findViewById(R.id.txt_activity_login_register_first_name)).setText(mFirstName);
				((EditText) findViewById(R.id.txt_activity_login_register_last_name)).setText(mLastName);
				((EditText) findViewById(R.id.txt_activity_login_register_email_address)).setText(mEmail);
				((EditText) findViewById(R.id.txt_activity_login_register_phone)).setText(mPhone);
				((EditText) findViewById(R.id.txt_activity_login_register_password)).setText("");
				((EditText) findViewById(R.id.txt_activity_login_register_confirm_password)).setText("");
			}
		});
		loginMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View loginSec = findViewById(R.id.section_activity_login_login);
				View registerSec = findViewById(R.id.section_activity_login_register);
				View guestCardSec = findViewById(R.id.section_activity_login_guest_card);

				loginSec.setVisibility(View.VISIBLE);
				registerSec.setVisibility(View.GONE);
				guestCardSec.setVisibility(View.GONE);
				loginButton.setVisibility(View.VISIBLE);
				registerButton.setVisibility(View.GONE);
				guestCardButton.setVisibility(View.GONE);

				loginMode.setAlpha(1.0f);
				registerMode.setAlpha(0.20f);
				guestCardMode.setAlpha(0.20f);

				// Store the e-mail address so the user does not have to enter it again (more user friendly).
				((EditText) findViewById(R.id.txt_activity_login_email)).setText(mEmail);
				((EditText) findViewById(R.id.txt_activity_login_password)).setText("");
			}
		});
		// The guest card copy includes the phone, so a number entered during registration appears
		// here, still in the format applied by the register field's formatter.
		guestCardMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View loginSec = findViewById(R.id.section_activity_login_login);
				View registerSec = findViewById(R.id.section_activity_login_register);
				View guestCardSec = findViewById(R.id.section_activity_login_guest_card);

				loginSec.setVisibility(View.GONE);
				registerSec.setVisibility(View.GONE);
				guestCardSec.setVisibility(View.VISIBLE);
				loginButton.setVisibility(View.GONE);
				registerButton.setVisibility(View.GONE);
				guestCardButton.setVisibility(View.VISIBLE);

				loginMode.setAlpha(0.20f);
				registerMode.setAlpha(0.20f);
				guestCardMode.setAlpha(1.0f);

				// Store the first name, last name, e-mail address and phone so the user does not have to enter it again (more user friendly).
				((EditText) findViewById(R.id.txt_activity_login_guest_card_first_name)).setText(mFirstName);
				((EditText) findViewById(R.id.txt_activity_login_guest_card_last_name)).setText(mLastName);
				((EditText) findViewById(R.id.txt_activity_login_guest_card_email_address)).setText(mEmail);
				((EditText) findViewById(R.id.txt_activity_login_guest_card_phone)).setText(mPhone);
			}
		});

		// Setup the password fields so they do not display the password.
		EditText passwordEt = (EditText) findViewById(R.id.txt_activity_login_password);
		// Each password field shows dots through PasswordTransformationMethod and uses the default
		// typeface. The PIN field in the settings dialog is set up the same way.
		passwordEt.setTypeface(Typeface.DEFAULT);
		passwordEt.setTransformationMethod(new PasswordTransformationMethod());
		EditText registerPasswordEt = (EditText) findViewById(R.id.txt_activity_login_register_password);
		registerPasswordEt.setTypeface(Typeface.DEFAULT);
		registerPasswordEt.setTransformationMethod(new PasswordTransformationMethod());
		EditText registerPasswordConfirmEt = (EditText) findViewById(R.id.txt_activity_login_register_confirm_password);
		registerPasswordConfirmEt.setTypeface(Typeface.DEFAULT);
		registerPasswordConfirmEt.setTransformationMethod(new PasswordTransformationMethod());

		// The action bar gets a color drawable parsed from a fixed string as both its main and
		// stacked background, and shows no home icon or title, so only the menu items from
		// onCreateOptionsMenu remain visible.
		final ActionBar actionBar = getActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000ff")));
		actionBar.setStackedBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000ff")));
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		((EditText) findViewById(R.id.txt_activity_login_register_phone)).addTextChangedListener(mPhoneNumberFormatter);

		// Dismisses the prospect set by the launching URI. It hides the callout, forgets the
		// default prospect, unlocks the sign-in e-mail and empties every field, which also empties
		// the shared values through the watchers. Hint colours go back to gray, undoing any red
		// marks from failed validation.
		final View closeButton = findViewById(R.id.btn_activity_login_prospect_callout_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.section_activity_login_prospect_callout).setVisibility(View.INVISIBLE);

				// Remove the pre-filled data.
				SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit();
				// Only the prospect is forgotten. The default property code stays, so a later
				// guest card still opens the property from the link.
				editor.putString(getString(R.string.key_default_prospect), "");
				editor.commit();

				((EditText) findViewById(R.id.txt_activity_login_email)).setEnabled(true);
				((EditText) findViewById(R.id.txt_activity_login_email)).setTextColor(Color.BLACK);
				((EditText) findViewById(R.id.txt_activity_login_email)).setText("");
				((EditText) findViewById(R.id.txt_activity_login_password)).setText("");
				((EditText) findViewById(R.id.txt_activity_login_register_first_name)).setText("");
				((EditText) findViewById(R.id.txt_activity_login_register_last_name)).setText("");
				((EditText) findViewById(R.id.txt_activity_login_register_email_address)).setText("");
				((EditText) findViewById(R.id.txt_activity_login_register_phone)).setText("");
				((EditText) findViewById(R.id.txt_activity_login_register_password)).setText("");
				((EditText) findViewById(R.id.txt_activity_login_register_confirm_password)).setText("");
				((TextView) findViewById(R.id.lbl_activity_login_register_security_question)).setText("");
				((EditText) findViewById(R.id.txt_activity_login_register_security_answer)).setText("");

				// Clear the errors.
				((EditText) findViewById(R.id.txt_activity_login_email)).setHintTextColor(Color.GRAY);
				((EditText) findViewById(R.id.txt_activity_login_password)).setHintTextColor(Color.GRAY);
				((EditText) findViewById(R.id.txt_activity_login_register_first_name)).setHintTextColor(Color.GRAY);
				((EditText) findViewById(R.id.txt_activity_login_register_last_name)).setHintTextColor(Color.GRAY);
				((EditText) findViewById(R.id.txt_activity_login_register_email_address)).setHintTextColor(Color.GRAY);
				((EditText) findViewById(R.id.txt_activity_login_register_phone)).setHintTextColor(Color.GRAY);
				((EditText) findViewById(R.id.txt_activity_login_register_password)).setHintTextColor(Color.GRAY);
				((EditText) findViewById(R.id.txt_activity_login_register_confirm_password)).setHintTextColor(Color.GRAY);
				((TextView) findViewById(R.id.lbl_activity_login_register_security_question)).setHintTextColor(Color.GRAY);
				((EditText) findViewById(R.id.txt_activity_login_register_security_answer)).setHintTextColor(Color.GRAY);
			}
		});
	}

	/**
	 * Detaches every watcher attached in onCreate, including the phone formatter, before
	 * super.onDestroy runs. Each shared watcher is removed from every field it was added to.
	 */
	@Override
	public void onDestroy() {
		((EditText) findViewById(R.id.txt_activity_login_register_first_name)).removeTextChangedListener(mFirstNameWatcher);
		((EditText) findViewById(R.id.txt_activity_login_register_last_name)).removeTextChangedListener(mLastNameWatcher);
		((EditText) findViewById(R.id.txt_activity_login_register_email_address)).removeTextChangedListener(mEmailWatcher);
		((EditText) findViewById(R.id.txt_activity_login_register_phone)).removeTextChangedListener(mPhoneWatcher);
		((EditText) findViewById(R.id.txt_activity_login_email)).removeTextChangedListener(mEmailWatcher);
		((EditText) findViewById(R.id.txt_activity_login_guest_card_first_name)).removeTextChangedListener(mFirstNameWatcher);
		((EditText) findViewById(R.id.txt_activity_login_guest_card_last_name)).removeTextChangedListener(mLastNameWatcher);
		((EditText) findViewById(R.id.txt_activity_login_guest_card_email_address)).removeTextChangedListener(mEmailWatcher);
		((EditText) findViewById(R.id.txt_activity_login_guest_card_phone)).removeTextChangedListener(mPhoneWatcher);
		((EditText) findViewById(R.id.txt_activity_login_register_phone)).removeTextChangedListener(mPhoneNumberFormatter);
		super.onDestroy();
	}

	/**
	 * Handles a launching URI with scheme leasingkiosk. Host leasingpad stores propertyCode and
	 * prospectCode as defaults and, for a non-empty prospect, starts ProspectInfoTask to prefill
	 * the form. Host settings asks for confirmation, then stores a website and adds a database.
	 * With confirmed false, the settings branch only shows the dialog and returns, and its
	 * Continue button calls this method again with true. A null URI or any other scheme or host
	 * changes nothing.
	 */
	private void automaticSetup(final Uri data, boolean confirmed) {
		if (data != null) {
			// Verify this is a request for setting up the Leasing Pad.
			if (data.getScheme().equalsIgnoreCase("leasingkiosk")) {
				// Initialize the Leasing Pad with the provided property code and prospect code.
				if (data.getHost().equalsIgnoreCase("leasingpad")) {
					String defaultProperty = data.getQueryParameter("propertyCode");
					String defaultProspect = data.getQueryParameter("prospectCode");

					SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit();
					editor.putString(getString(R.string.key_default_voyager_property_code), defaultProperty == null ? "" : defaultProperty);
					editor.putString(getString(R.string.key_default_prospect), defaultProspect == null ? "" : defaultProspect);
					editor.commit();

					// Automatically enter prospect mode by setting up the login screen with the necessary items.
					if (defaultProspect != null && defaultProspect.length() > 0) {
						// The lookup runs only for a non-empty prospect code. Its result switches
						// the form to sign-in or register, and a failure clears the stored
						// prospect again.
						new ProspectInfoTask(defaultProspect).execute();
					}
				}
				// Initialize the Leasing Pad with the provided database and website settings.
				else if (data.getHost().equalsIgnoreCase("settings")) {
					// The web site and database change only once the user confirms the link.
					if (!confirmed) {
						// The message includes the voyagerConnect value, so the user sees which
						// site the link points to before anything is written. Cancel writes
						// nothing.
						new AlertDialog.Builder(this)
								.setMessage(getString(R.string.dialog_auto_setup_confirm, data.getQueryParameter("voyagerConnect")))
								.setNegativeButton(getString(R.string.cancel), null)
								.setPositiveButton(getString(R.string.txt_continue), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										automaticSetup(data, true);
									}
								}).show();
						return;
					}
					// Each missing query parameter becomes an empty string, so the single length
					// check below catches both absent and blank values.
					String dbAlias = (data.getQueryParameter("dbAlias") == null) ? "" : data.getQueryParameter("dbAlias");
					String dbServer = (data.getQueryParameter("dbServer") == null) ? "" : data.getQueryParameter("dbServer");
					String dbName = (data.getQueryParameter("dbName") == null) ? "" : data.getQueryParameter("dbName");
					String dbPlatform = (data.getQueryParameter("dbPlatform") == null) ? "" : data.getQueryParameter("dbPlatform");
					String voyagerConnect = (data.getQueryParameter("voyagerConnect") == null) ? "" : data.getQueryParameter("voyagerConnect");

					// Verify we received all the needed items and if we did then assigned them to the associated object.
					if (dbAlias.length() != 0 && dbServer.length() != 0 && dbName.length() != 0 && dbPlatform.length() != 0 && voyagerConnect.length() != 0) {
						// All five values must be non-empty. Otherwise nothing is stored and only
						// the invalid-link toast is shown.
						Database newDb = new Database(dbAlias, dbServer, dbName, dbPlatform);
						Website newSite = new Website(voyagerConnect);

						// Store the website to the Android settings.
						SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						// Stores the website twice: serialized whole, and as its full URL under
						// its own key.
						editor.putString(getString(R.string.key_default_website), Serializer.serialize(newSite));
						editor.putString(getString(R.string.key_default_website_url), newSite.getFullUrl());
						editor.commit();

						// Add the database (if it is missing).  Additionally, if the list is empty set the added database as the default.
						@SuppressWarnings({ "unchecked" })
						ArrayList<Database> databaseList = (ArrayList<Database>)Common.deserialize(prefs.getString(getString(R.string.key_database_list), ""));

						// A null or empty stored list starts fresh, and the new database also
						// becomes the default, so the first database added by link is selected at
						// once. When the list already has entries, the current default is left
						// alone.
						boolean duplicateDb = false;
						if (databaseList == null || databaseList.size() == 0) {
							databaseList = new ArrayList<Database>();

							editor.putString(getString(R.string.key_default_database_alias), newDb.getAlias());
							editor.putString(getString(R.string.key_default_database_server), newDb.getServer());
							editor.putString(getString(R.string.key_default_database_name), newDb.getName());
							editor.putString(getString(R.string.key_default_database_platform), newDb.getPlatform());
							editor.commit();
						} else {
							// Aliases are compared ignoring case, so "DB1" matches an existing
							// "db1" and counts as a duplicate.
							for (Database db : databaseList) {
								if (db.getAlias().compareToIgnoreCase(dbAlias) == 0) {
									duplicateDb = true;
									break;
								}
							}
						}

						if (!duplicateDb) {
							databaseList.add(newDb);
							// The list is kept sorted by alias, ignoring case. Adding "gamma" to
							// "beta" and "Alpha" stores Alpha, beta, gamma.
							Collections.sort(databaseList, new Comparator<Database>() {
								@Override
								public int compare(Database obj1, Database obj2) {
									return obj1.getAlias().compareToIgnoreCase(obj2.getAlias());
								}
							});

							// The whole list is serialized and replaces the stored one. The same
							// editor already committed the website above, and commit writes only
							// the changes made since then.
							editor.putString(getString(R.string.key_database_list), Common.serialize(databaseList));
							editor.commit();
						} else {
							// The website above is already saved, so a duplicate alias still
							// changes the website while leaving the database list as it was.
							Toast.makeText(this, "Duplicate database alias", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.dialog_auto_setup_invalid_link), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	/**
	 * Settings opens behind an optional PIN prompt, and Info shows the terms fragment. Both show
	 * the popup and commit a back-stacked fragment into the popup container.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Common.hideSoftKeyboard(getCurrentFocus());

		switch (item.getItemId()) {
		case R.id.action_login_settings:
		{
			// Ask for the security PIN (if it exists).
			SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
			// An empty stored PIN means none was set, and settings open directly in the else
			// branch.
			final String securityPin = prefs.getString(getString(R.string.key_settings_security_pin), "");
			if (securityPin.length() > 0) {
				final LinearLayout dialogView = new LinearLayout(this);
				dialogView.setOrientation(LinearLayout.VERTICAL);
				dialogView.setGravity(Gravity.CENTER);

				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				layoutParams.setMargins(Formatter.fromDipToPixel(this, 10), 0, Formatter.fromDipToPixel(this, 10), Formatter.fromDipToPixel(this, 10));

				final EditText securityPinEt = new EditText(this);
				securityPinEt.setLayoutParams(layoutParams);
				securityPinEt.setHint(getString(R.string.txt_hint_settings_security_pin));
				securityPinEt.setTextColor(Color.BLACK);
				securityPinEt.setTextSize(16.0f);
				securityPinEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
				securityPinEt.setSingleLine();
				// Numeric input with password masking. The LengthFilter caps the entry at four
				// characters.
				securityPinEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				securityPinEt.setTypeface(Typeface.DEFAULT);
				securityPinEt.setTransformationMethod(new PasswordTransformationMethod());
				InputFilter[] filters = {new InputFilter.LengthFilter(4)};
				securityPinEt.setFilters(filters);
				dialogView.addView(securityPinEt);

				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setMessage(getString(R.string.dialog_settings_security_pin));
				alert.setView(dialogView);
				alert.setCancelable(true);

				// Empty listener; the real handler is attached after show() so the dialog only closes on a correct PIN.
				alert.setPositiveButton(getString(R.string.txt_continue), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Common.hideSoftKeyboard(dialogView);
						dialog.dismiss();
					}
				});

				// getButton returns the positive button only after show. Replacing its listener
				// here bypasses AlertDialog's automatic dismiss, so a wrong PIN keeps the dialog
				// open for another try.
				final AlertDialog dialog = alert.create();
				dialog.show();

				// Override the click handler so we can close the dialog only on success.
				final View continueButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				continueButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String pinText = securityPinEt.getText().toString().trim();
						// The trimmed entry must equal the stored PIN exactly. For example, with a
						// stored "1234", typing "1234" opens settings and "1243" clears the field
						// and shows the toast.
						if (pinText.compareTo(securityPin) == 0 && securityPin.length() > 0) {
							dialog.dismiss();
							Common.hideSoftKeyboard(v);

							// Show the popup.
							showPopup();

							// The same fragment steps as the no-PIN branch below, run only after
							// the dialog is dismissed and the keyboard is hidden.
							SettingsFragment fragment = new SettingsFragment();
							fragment.setPopupController(LoginActivity.this);
							FragmentTransaction ft = getFragmentManager().beginTransaction();
							ft.replace(R.id.popup_activity_login, fragment, "settings");
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							ft.addToBackStack("settings");
							ft.commit();
						} else {
							securityPinEt.setText("");
							Toast.makeText(LoginActivity.this, getString(R.string.msg_incorrect_security_pin), Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
			// Go to the settings screen (no security PIN is required).
			else {
				Common.hideSoftKeyboard(getCurrentFocus());

				// Show the popup.
				showPopup();

				SettingsFragment fragment = new SettingsFragment();
				fragment.setPopupController(this);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.popup_activity_login, fragment, "settings");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.addToBackStack("settings");
				ft.commit();
			}
		}
		return true;

		case R.id.action_login_info:
			Common.hideSoftKeyboard(getCurrentFocus());

			// Show the popup.
			showPopup();

			// The terms fragment is added under the back stack name terms_and_conditions.
			// hidePopup pops everything at once, so it is removed with the rest regardless of its
			// name.
			PopupTermsConditionsFragment fragment = new PopupTermsConditionsFragment();
			fragment.setPopupController(this);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.popup_activity_login, fragment, "settings_instruction");
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.addToBackStack("terms_and_conditions");
			ft.commit();
			// Falls through to the default handling.

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Constructs message and displays to the user with given parameters.
	 *
	 * @param errorCode
	 *            Error code which will have a common message.
	 * @param message
	 *            Error message.
	 * @param errorLogId
	 *            Error log unique id.
	 */
	private void showErrorDialog(WebServiceUtil.WebServiceErrorCode errorCode, String message, String errorLogId) {
		// We always have an error log id and sometimes we have an error message.
		if (message == null || message.length() == 0) {
			// A missing or empty message is replaced by the generic failure text. The log id is
			// then appended in brackets, so "Timeout" with id "e7" becomes "Timeout (e7)".
			message = getString(R.string.dialog_web_service_failed);
		}
		message = message + " (" + errorLogId + ")";

		// The dialog title comes from the error code and the body from the composed message.
		SimpleDialog.createInformationDialog(this, WebServiceUtil.getErrorCodeString(this, errorCode), message);
	}

	/**
	 * Default overlay behaviour: a tap outside the popup steps back one fragment when more than
	 * one is stacked, and closes the popup when one remains. With two entries stacked, the first
	 * tap returns to the first fragment and the second tap hides everything.
	 */
	@Override
	public void setupPopup() {
		final View overlay = findViewById(R.id.overlay_activity_login);
		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				if (getFragmentManager().getBackStackEntryCount() > 1) {
					getFragmentManager().popBackStack();
				} else {
					hidePopup();
				}
			}
		});
	}

	/**
	 * Lets a fragment install its own overlay listener. A null listener keeps the current one.
	 */
	@Override
	public void setupPopup(View.OnClickListener overlayListener) {
		if (overlayListener != null) {
			final View overlay = findViewById(R.id.overlay_activity_login);
			overlay.setOnClickListener(overlayListener);
		}
	}

	/**
	 * Changes the popup container's existing LayoutParams in place. The new width and height, in
	 * pixels or a LayoutParams constant such as MATCH_PARENT, apply the next time the view is laid
	 * out.
	 */
	@Override
	public void resizePopup(int desireWidth, int desireHeight) {
		final View popup = findViewById(R.id.popup_activity_login);

		ViewGroup.LayoutParams layoutParams = popup.getLayoutParams();
		layoutParams.width = desireWidth;
		layoutParams.height = desireHeight;
	}

	@Override
	public void showPopup() {
		if (!mIsShowingPopup) {
			mIsShowingPopup = true;

			final View overlay = findViewById(R.id.overlay_activity_login);
			final View popup = findViewById(R.id.popup_activity_login);

			if (overlay != null && popup != null) {
				// One animation instance drives both views. Visibility flips to VISIBLE at its
				// start, so a popup and overlay left GONE appear together as the fade begins.
				Animation fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
						popup.setVisibility(View.VISIBLE);
						overlay.setVisibility(View.VISIBLE);
					}
				});

				// Clearing any running animation first stops an unfinished fade-out from ending
				// later and setting the views back to GONE over the new popup.
				popup.clearAnimation();
				popup.setAnimation(fadeInAnimation);
				popup.startAnimation(fadeInAnimation);

				overlay.clearAnimation();
				overlay.setAnimation(fadeInAnimation);
				overlay.startAnimation(fadeInAnimation);
			}
		}
	}

	/**
	 * Pops every back stack entry at once, using a null name with POP_BACK_STACK_INCLUSIVE, then
	 * fades both views out. The keyboard is hidden even when no popup is showing.
	 */
	@Override
	public void hidePopup() {
		final View overlay = findViewById(R.id.overlay_activity_login);
		final View popup = findViewById(R.id.popup_activity_login);

		Common.hideSoftKeyboard(popup);

		if (mIsShowingPopup) {
			getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			if (overlay != null && popup != null) {
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
				fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationEnd(Animation animation) {
						popup.setVisibility(View.GONE);
						overlay.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
						// The flag drops as the fade starts, so showPopup is accepted again as
						// soon as the fade-out begins. The views become GONE only when it ends.
						mIsShowingPopup = false;
					}
				});

				popup.clearAnimation();
				popup.setAnimation(fadeOutAnimation);
				popup.startAnimation(fadeOutAnimation);

				overlay.clearAnimation();
				overlay.setAnimation(fadeOutAnimation);
				overlay.startAnimation(fadeOutAnimation);
			}
		}
	}

	@Override
	public boolean isPopupShowing() {
		return mIsShowingPopup;
	}

	// Web Service Task (GuestLogin).
	private class GuestLoginTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Each task owns its own web service object, which carries the prospect, supported
		 * versions and any error code, message and log id from the background thread back to the
		 * UI-thread callbacks.
		 */
		private final GuestLoginWs mWebService = new GuestLoginWs();
		ProgressDialog mProgressDialog = new ProgressDialog(LoginActivity.this);
		/**
		 * Set when the user cancels the progress dialog, so the onCancelled that follows shows no
		 * error dialog.
		 */
		private boolean mDisableWarning = false;
		/**
		 * Shadows the activity's mEmail. The task uses only the value read from the sign-in field
		 * in onPreExecute.
		 */
		private String mEmail = "";
		private String mPassword = "";

		/**
		 * Runs on the UI thread before the background work, which is why the fields are read here.
		 * doInBackground must not touch views.
		 */
		@Override
		protected void onPreExecute() {
			EditText emailEt = (EditText) findViewById(R.id.txt_activity_login_email);
			mEmail = emailEt.getText().toString().trim();

			EditText passwordEt = (EditText) findViewById(R.id.txt_activity_login_password);
			mPassword = passwordEt.getText().toString().trim();

			// Prevent the user from navigating the application while the call is taking place.
			mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar));
			mProgressDialog.setMessage(getString(R.string.dialog_authenticating));
			// A cancelable dialog lets the Back key abort the request. The listener marks the
			// cancel as user-initiated and calls cancel(true), which interrupts the background
			// thread.
			mProgressDialog.setCancelable(true);

			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mDisableWarning = true;
					cancel(true);
				}
			});

			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Failures never escape doInBackground. The message is recorded on the web service,
			// and cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, which
			// shows the error. An SSLPeerUnverifiedException gets a fixed message instead of its
			// own.
			try {
				mWebService.setEmail(mEmail);
				mWebService.setPassword(mPassword);
				mWebService.guestLogin(LoginActivity.this);
			} catch (SSLPeerUnverifiedException sslEx) {
				mWebService.setErrorMessage(getString(R.string.dialog_ssl_issue));
				cancel(true);
			} catch (Exception ex) {
				mWebService.setErrorMessage(ex.getMessage());
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			try {
				mProgressDialog.dismiss();

				// Only an OK error code counts as success. Any other code reaches the error dialog
				// unless the user cancelled.
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					Prospect prospect = mWebService.getProspect();

					// Store whether the web service supports version 1.0.0.
					SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit();
					// Records whether the service's supported-version list contains exactly
					// "1.0.0".
					editor.putBoolean(getString(R.string.key_support_version_1_0_0), (mWebService.getSupportedWebServiceVersions().contains("1.0.0")) ? true : false);
					editor.putString(getString(R.string.key_guest_first_name), prospect.getFirstName());
					editor.putString(getString(R.string.key_guest_last_name), prospect.getLastName());
					editor.putString(getString(R.string.key_guest_phone), prospect.getPhone());
					editor.putString(getString(R.string.key_guest_email), mEmail);
					// The names and phone come from the service's prospect, while the e-mail and
					// password are the ones typed here.
					editor.putString(getString(R.string.key_guest_password), mPassword);
					editor.commit();

					// Go to the main page.
					Intent newIntent = new Intent(LoginActivity.this, MainActivity.class);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					newIntent.putExtra("KeyMainActivityProperty", prospect.getPropertyCode());
					newIntent.putExtra("KeyMainActivityProspect", prospect.getProspectCode());
					// MainActivity opens with the prospect's own property and prospect codes, not
					// the defaults from the launching URI.
					startActivity(newIntent);

					// Clear the data when returning from the main activity.
					LoginActivity.this.findViewById(R.id.section_activity_login_login).setVisibility(View.VISIBLE);
					LoginActivity.this.findViewById(R.id.section_activity_login_register).setVisibility(View.GONE);
					LoginActivity.this.findViewById(R.id.btn_activity_login_login).setVisibility(View.VISIBLE);
					LoginActivity.this.findViewById(R.id.btn_activity_login_register).setVisibility(View.GONE);

					// The e-mail locked by the prospect callout stays.
					if (LoginActivity.this.findViewById(R.id.txt_activity_login_email).isEnabled()) {
						((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_email)).setText("");
					}
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_password)).setText("");
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_first_name)).setText("");
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_last_name)).setText("");
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_email_address)).setText("");
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_phone)).setText("");
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_password)).setText("");
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_confirm_password)).setText("");
					((TextView) LoginActivity.this.findViewById(R.id.lbl_activity_login_register_security_question)).setText("");
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_security_answer)).setText("");

					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_email)).setHintTextColor(Color.GRAY);
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_password)).setHintTextColor(Color.GRAY);
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_first_name)).setHintTextColor(Color.GRAY);
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_last_name)).setHintTextColor(Color.GRAY);
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_email_address)).setHintTextColor(Color.GRAY);
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_phone)).setHintTextColor(Color.GRAY);
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_password)).setHintTextColor(Color.GRAY);
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_confirm_password)).setHintTextColor(Color.GRAY);
					((TextView) LoginActivity.this.findViewById(R.id.lbl_activity_login_register_security_question)).setHintTextColor(Color.GRAY);
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_security_answer)).setHintTextColor(Color.GRAY);
				} else {
					if (!mDisableWarning) {
						showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId());
					}
				}
			} catch (Exception ex) {
				// An exception while handling the result is reported through the same dialog, with
				// whatever error code the service last held.
				mWebService.setErrorMessage(ex.getMessage());
				if (!mDisableWarning) {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId());
				}
				ex.printStackTrace();
			}
		}

		/**
		 * Reached after an error in doInBackground or a user cancel. Only the first case shows a
		 * dialog.
		 */
		@Override
		protected void onCancelled() {
			try {
				mProgressDialog.dismiss();
				if (!mDisableWarning) {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// Web Service Task (ProspectInfo).
	private class ProspectInfoTask extends AsyncTask<Void, Void, Void> {
		private final ProspectInfoWs mWebService = new ProspectInfoWs();
		ProgressDialog mProgressDialog = new ProgressDialog(LoginActivity.this);
		private boolean mDisableWarning = false;
		private String mProspectCode = "";

		/**
		 * The code comes from the launching URI's prospectCode parameter and is sent as it is.
		 */
		public ProspectInfoTask(String prospectCode) {
			mProspectCode = prospectCode;
		}

		@Override
		protected void onPreExecute() {
			// Prevent the user from navigating the application while the call is taking place.
			mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar));
			mProgressDialog.setMessage(getString(R.string.dialog_loading));
			mProgressDialog.setCancelable(true);

			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mDisableWarning = true;
					cancel(true);
				}
			});

			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mWebService.setProspectCode(mProspectCode);
				mWebService.prospectInfo(LoginActivity.this);
			} catch (SSLPeerUnverifiedException sslEx) {
				mWebService.setErrorMessage(getString(R.string.dialog_ssl_issue));
				cancel(true);
			} catch (Exception ex) {
				mWebService.setErrorMessage(ex.getMessage());
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			try {
				mProgressDialog.dismiss();

				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					Prospect prospect = mWebService.getProspect();

					TextView nameLabel = (TextView) findViewById(R.id.lbl_activity_login_prospect_info_name);
					// Shows the prospect's first and last name, separated by a space, in the
					// callout.
					nameLabel.setText(prospect.getFirstName() + " " + prospect.getLastName());

					View prospectCallout = findViewById(R.id.section_activity_login_prospect_callout);
					View loginSec = findViewById(R.id.section_activity_login_login);
					View registerSec = findViewById(R.id.section_activity_login_register);
					Button loginButton = (Button) findViewById(R.id.btn_activity_login_login);
					Button registerButton = (Button) findViewById(R.id.btn_activity_login_register);
					EditText loginEmail = (EditText) findViewById(R.id.txt_activity_login_email);
					EditText loginPassword = (EditText) findViewById(R.id.txt_activity_login_password);
					EditText registerFirstName = (EditText) findViewById(R.id.txt_activity_login_register_first_name);
					EditText registerLastName = (EditText) findViewById(R.id.txt_activity_login_register_last_name);
					EditText registerPhone = (EditText) findViewById(R.id.txt_activity_login_register_phone);
					EditText registerEmail = (EditText) findViewById(R.id.txt_activity_login_register_email_address);
					EditText registerPassword = (EditText) findViewById(R.id.txt_activity_login_register_password);
					EditText registerConfirmPassword = (EditText) findViewById(R.id.txt_activity_login_register_confirm_password);
					TextView registerSecurityQ = (TextView) findViewById(R.id.lbl_activity_login_register_security_question);
					EditText registerSecurityA = (EditText) findViewById(R.id.txt_activity_login_register_security_answer);

					// A positive guest user id means the prospect already has an account, so the
					// sign-in section opens with their e-mail filled in and locked. Zero or less
					// opens registration prefilled from the prospect.
					if (prospect.getGuestUserId() > 0) {
						// Prospect is guest user load login dialog.
						prospectCallout.setVisibility(View.VISIBLE);

						// The locked e-mail cannot be edited. GuestLoginTask leaves it in place
						// after a successful sign-in, and only the callout close button unlocks
						// it.
						loginEmail.setText(prospect.getEmail());
						loginEmail.setEnabled(false);
						loginEmail.setTextColor(Color.GRAY);
						loginPassword.setText("");

						// Clear the registration values.  These are set even though they are not displayed for security purposes.
						registerFirstName.setText("");
						// Emptying the register e-mail here fires the shared e-mail watcher, which
						// is why mEmail is set again after both branches.
						registerLastName.setText("");
						registerPhone.setText("");
						registerEmail.setText("");
						registerPassword.setText("");
						registerConfirmPassword.setText("");
						registerSecurityQ.setText("");
						registerSecurityA.setText("");

						loginSec.setVisibility(View.VISIBLE);
						registerSec.setVisibility(View.GONE);
						loginButton.setVisibility(View.VISIBLE);
						registerButton.setVisibility(View.GONE);
					} else {
						// Prospect is not guest user load register dialog.
						prospectCallout.setVisibility(View.VISIBLE);

						// Names, phone and e-mail come from the service. Passwords and the
						// security question and answer are always left for the visitor.
						registerFirstName.setText(prospect.getFirstName());
						registerLastName.setText(prospect.getLastName());
						registerPhone.setText(prospect.getPhone());
						registerEmail.setText(prospect.getEmail());
						registerPassword.setText("");
						registerConfirmPassword.setText("");
						registerSecurityQ.setText("");
						registerSecurityA.setText("");

						// Clear the login values.  These are set even though they are not displayed for security purposes.
						loginEmail.setText("");
						loginPassword.setText("");

						loginSec.setVisibility(View.GONE);
						registerSec.setVisibility(View.VISIBLE);
						loginButton.setVisibility(View.GONE);
						registerButton.setVisibility(View.VISIBLE);
					}
					// Clearing the other section's e-mail field also emptied the shared e-mail value.
					mEmail = prospect.getEmail();
				} else {
					// An unknown prospect code is not kept for the next registration.
					getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().putString(getString(R.string.key_default_prospect), "").commit();
					if (!mDisableWarning) {
						showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId());
					}
				}
			} catch (Exception ex) {
				// An exception while filling the form is reported like a service error, but the
				// stored prospect is not cleared on this path.
				mWebService.setErrorMessage(ex.getMessage());
				if (!mDisableWarning) {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId());
				}
				ex.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			try {
				mProgressDialog.dismiss();
				if (!mDisableWarning) {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	// Web Service Task (Register).
	private class RegisterTask extends AsyncTask<Void, Void, Void> {
		private final RegisterWs mWebService = new RegisterWs();
		ProgressDialog mProgressDialog = new ProgressDialog(LoginActivity.this);
		private boolean mDisableWarning = false;
		private String mFirstName = "";
		private String mLastName = "";
		private String mEmail = "";
		private String mPhone = "";
		private String mPassword = "";
		private String mSecurityQ = "";
		private String mSecurityA = "";

		/**
		 * Captures the form values at click time, so the background thread never reads views or
		 * the shared activity fields.
		 */
		public RegisterTask(String firstName, String lastName, String email, String phone, String password, String securityQ, String securityA) {
			mFirstName = firstName;
			mLastName = lastName;
			mEmail = email;
			mPhone = phone;
			mPassword = password;
			mSecurityQ = securityQ;
			mSecurityA = securityA;
		}

		@Override
		protected void onPreExecute() {
			// Prevent the user from navigating the application while the call is taking place.
			mProgressDialog.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progressbar));
			mProgressDialog.setMessage(getString(R.string.dialog_loading));
			mProgressDialog.setCancelable(true);

			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mDisableWarning = true;
					cancel(true);
				}
			});

			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// All seven values are set on the web service before register runs. The activity
				// has already checked that none is empty.
				mWebService.setFirstName(mFirstName);
				mWebService.setLastName(mLastName);
				mWebService.setEmail(mEmail);
				mWebService.setPhone(mPhone);
				mWebService.setPassword(mPassword);
				mWebService.setSecurityQuestion(mSecurityQ);
				mWebService.setSecurityAnswer(mSecurityA);
				mWebService.register(LoginActivity.this);
			} catch (SSLPeerUnverifiedException sslEx) {
				sslEx.printStackTrace();
				mWebService.setErrorMessage(getString(R.string.dialog_ssl_issue));
				cancel(true);
			} catch (Exception ex) {
				ex.printStackTrace();
				mWebService.setErrorMessage(ex.getMessage());
				cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			try {
				mProgressDialog.dismiss();

				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					// Store whether the web service supports version 1.0.0.
					SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit();
					editor.putBoolean(getString(R.string.key_support_version_1_0_0), (mWebService.getSupportedWebServiceVersions().contains("1.0.0")) ? true : false);
					editor.putString(getString(R.string.key_guest_first_name), mFirstName);
					editor.putString(getString(R.string.key_guest_last_name), mLastName);
					editor.putString(getString(R.string.key_guest_phone), mPhone);
					editor.putString(getString(R.string.key_guest_email), mEmail);
					editor.putString(getString(R.string.key_guest_password), mPassword);
					editor.commit();

					// Go to the main page.
					Intent newIntent = new Intent(LoginActivity.this, MainActivity.class);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The property and prospect codes come from the registration response, since a
					// new account has no prospect record on the device.
					newIntent.putExtra("KeyMainActivityProperty", mWebService.getPropertyCode());
					newIntent.putExtra("KeyMainActivityProspect", mWebService.getProspectCode());
					startActivity(newIntent);

					// Clear the data when returning from the main activity.
					LoginActivity.this.findViewById(R.id.section_activity_login_login).setVisibility(View.VISIBLE);
					// Unlike sign-in success, the sign-in e-mail is cleared whether or not it is
					// locked, and hint colours are left as they are.
					LoginActivity.this.findViewById(R.id.section_activity_login_register).setVisibility(View.GONE);
					LoginActivity.this.findViewById(R.id.btn_activity_login_login).setVisibility(View.VISIBLE);
					LoginActivity.this.findViewById(R.id.btn_activity_login_register).setVisibility(View.GONE);

					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_email)).setText("");
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_password)).setText("");
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_first_name)).setText("");
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_last_name)).setText("");
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_email_address)).setText("");
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_phone)).setText("");
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_password)).setText("");
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_confirm_password)).setText("");
					((TextView) LoginActivity.this.findViewById(R.id.lbl_activity_login_register_security_question)).setText("");
					((EditText) LoginActivity.this.findViewById(R.id.txt_activity_login_register_security_answer)).setText("");
				} else {
					if (!mDisableWarning) {
						showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId());
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				mWebService.setErrorMessage(ex.getMessage());
				if (!mDisableWarning) {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId());
				}
			}
		}

		@Override
		protected void onCancelled() {
			try {
				mProgressDialog.dismiss();
				if (!mDisableWarning) {
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
