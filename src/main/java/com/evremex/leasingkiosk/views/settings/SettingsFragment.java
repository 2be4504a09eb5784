/*
 * Shows the settings popup and routes each option either to a child fragment or to an inline
 * check. Every option reads and writes the SharedPreferences file named after the app_name string,
 * and updateUi copies those values into the labels on resume and after a scan or clear. The QR
 * scan result travels through onActivityResult into automaticSetup, which writes the website and
 * database entries. Verifying the connection runs InterfaceLoginTask, which switches the verify
 * button into a progress state and back. setPopupController must be called before the fragment
 * reaches onActivityCreated, because mPopupController is used there with no null check.
 */
package com.evremex.leasingkiosk.views.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.LeasingKioskSQLiteHelper;
import com.evremex.leasingkiosk.database.dataclasses.Database;
import com.evremex.leasingkiosk.database.dataclasses.Website;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.util.Serializer;
import com.evremex.leasingkiosk.util.SimpleDialog;
import com.evremex.leasingkiosk.webservices.InterfaceLoginWs;
import com.evremex.leasingkiosk.webservices.WebServiceUtil;
import com.evremex.leasingkiosk.widget.zxing.CaptureActivity;

import java.util.ArrayList;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * This is the main settings fragment where all settings option are listed.
 */
public class SettingsFragment extends Fragment implements BackKeyListener {
	// object variables
	private PopupController mPopupController;
	/**
	 * The handler and runnable schedule the return of flagged labels to black. Each flagging click
	 * overwrites mTimerRunnable, so the field holds only the reset posted most recently, and
	 * onPause removes just that one.
	 */
	private final Handler mTimerHandler = new Handler();
	private Runnable mTimerRunnable;

	/**
	 * Sets the popup controller so this dialog can involve with the activity and other fragments.
	 * 
	 * @param popupController. The controller of the popup window.
	 */
	public void setPopupController(PopupController popupController) {
		// The same controller is handed to every child fragment opened from here, and it is used
		// to resize, hide and close the popup.
		mPopupController = popupController;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call the framework would not invoke onCreateOptionsMenu,
		// onPrepareOptionsMenu or onOptionsItemSelected for this fragment.
		setHasOptionsMenu(true);

		// Hides the soft keyboard of whichever view in the host activity has focus as settings
		// opens, so a keyboard left from an earlier screen does not cover the list.
		Common.hideSoftKeyboard(getActivity().getCurrentFocus());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_settings, null);

		// set up the QR Code feature if the device has camera
		if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) == true) {
			View button = root.findViewById(R.id.btn_fragment_settings_qr_code);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(), CaptureActivity.class);
					// Request code 0 is not checked later; onActivityResult acts only on whether
					// the returned intent carries a SCAN_RESULT extra.
					startActivityForResult(intent, 0);
				}
			});
		}

		// login info
		root.findViewById(R.id.btn_fragment_settings_voyager_login_info).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
				String website = preferences.getString(getString(R.string.key_default_website_url), "");
				String databaseAlias = preferences.getString(getString(R.string.key_default_database_alias), "");
				// Login info needs both a default website URL and a default database alias; both
				// preference reads default to "", so a missing key counts as unset.
				if (website.length() <= 0 || databaseAlias.length() <= 0) {
					TextView voyagerConnectionLabel = (TextView) root.findViewById(R.id.lbl_fragment_settings_voyager_connect);
					TextView databaseLabel = (TextView) root.findViewById(R.id.lbl_fragment_settings_database);
					if (website.length() <= 0) {
						voyagerConnectionLabel.setTextColor(Color.RED);
					}
					if (databaseAlias.length() <= 0) {
						databaseLabel.setTextColor(Color.RED);
					}
					// Only the labels for missing values turn red, but the reset sets both to
					// black after 3000 ms. For example, with the website set and the alias empty,
					// only the database label is red, and both are black three seconds later.
					mTimerRunnable = new Runnable() {
						@Override
						public void run() {
							voyagerConnectionLabel.setTextColor(Color.BLACK);
							databaseLabel.setTextColor(Color.BLACK);
						}
					};
					mTimerHandler.postDelayed(mTimerRunnable, 3000);
				} else {
					LoginInfoFragment dialog = new LoginInfoFragment();
					dialog.setPopupController(mPopupController);
					// Setting the target fragment lets the child reach this fragment through
					// getTargetFragment; the child's own code decides whether it does.
					dialog.setTargetFragment(SettingsFragment.this, 0);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					// Every child fragment replaces the content of popup_activity_login and is
					// pushed under its own tag as the back stack name, so popping returns to this
					// list, and onResume then refreshes the labels.
					ft.replace(R.id.popup_activity_login, dialog, "login_info");
					ft.addToBackStack("login_info");
					ft.commit();
				}
			}
		});

		// property selection
		root.findViewById(R.id.btn_fragment_settings_property).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
				String website = preferences.getString(getString(R.string.key_default_website_url), "");
				String databaseAlias = preferences.getString(getString(R.string.key_default_database_alias), "");
				String username = preferences.getString(getString(R.string.key_interface_username), "");
				// Property selection also needs an interface username on top of the two values
				// that login info checks, so up to three labels can be flagged.
				if (website.length() <= 0 || databaseAlias.length() <= 0 || username.length() <= 0) {
					TextView voyagerConnectionLabel = (TextView) root.findViewById(R.id.lbl_fragment_settings_voyager_connect);
					TextView databaseLabel = (TextView) root.findViewById(R.id.lbl_fragment_settings_database);
					TextView interfaceUserLabel = (TextView) root.findViewById(R.id.lbl_fragment_settings_interface_user);
					if (website.length() <= 0) {
						voyagerConnectionLabel.setTextColor(Color.RED);
					}
					if (databaseAlias.length() <= 0) {
						databaseLabel.setTextColor(Color.RED);
					}
					if (username.length() <= 0) {
						interfaceUserLabel.setTextColor(Color.RED);
					}
					mTimerRunnable = new Runnable() {
						@Override
						public void run() {
							voyagerConnectionLabel.setTextColor(Color.BLACK);
							databaseLabel.setTextColor(Color.BLACK);
							interfaceUserLabel.setTextColor(Color.BLACK);
						}
					};
					mTimerHandler.postDelayed(mTimerRunnable, 3000);
				} else {
					PropertyListFragment dialog = new PropertyListFragment();
					dialog.setPopupController(mPopupController);
					dialog.setTargetFragment(SettingsFragment.this, 0);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.replace(R.id.popup_activity_login, dialog, "property_list");
					ft.addToBackStack("property_list");
					ft.commit();
				}
			}
		});

		// Voyager Connect URL
		root.findViewById(R.id.btn_fragment_settings_voyager_connect).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The website editor has no preconditions, because it is where the first value in
				// the chain of requirements is entered.
				WebsiteEditFragment dialog = new WebsiteEditFragment();
				dialog.setPopupController(mPopupController);
				dialog.setTargetFragment(SettingsFragment.this, 0);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.replace(R.id.popup_activity_login, dialog, "website_edit");
				ft.addToBackStack("website_edit");
				ft.commit();
			}
		});

		// database list
		root.findViewById(R.id.btn_fragment_settings_databases).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The database list opens without checks, because the default alias that other
				// options require is chosen there.
				DatabaseListFragment dialog = new DatabaseListFragment();
				dialog.setPopupController(mPopupController);
				dialog.setTargetFragment(SettingsFragment.this, 0);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.replace(R.id.popup_activity_login, dialog, "database_list");
				ft.addToBackStack("database_list");
				ft.commit();
			}
		});

		// view security Pin status
		SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.app_name),
				Context.MODE_PRIVATE);
		// The PIN status label is set once here; updateUi does not touch it, so later refreshes
		// come only from updateSecurityPinStatus.
		String storedSecurityPin = preferences.getString(getString(R.string.key_settings_security_pin), "");
		((TextView) root.findViewById(R.id.lbl_fragment_settings_security_pin_selection))
		.setText(storedSecurityPin.length() > 0 ? getString(R.string.txt_hint_settings_security_pin_set)
				: getString(R.string.txt_hint_settings_security_pin_click_to_set));

		// security pin
		root.findViewById(R.id.btn_fragment_settings_security_pin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.app_name),
						Context.MODE_PRIVATE);
				final String storedSecurityPin = preferences.getString(
						getString(R.string.key_settings_security_pin), "");
				// If a PIN is already stored, the user must enter it before the PIN screen opens.
				// If none is stored, the screen opens at once so one can be set.
				if (storedSecurityPin.length() > 0) {
					final LinearLayout root = new LinearLayout(getActivity());
					root.setOrientation(LinearLayout.VERTICAL);
					root.setGravity(Gravity.CENTER);

					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					// The margins are 10 dp on the left, right and bottom, and 0 on top, converted
					// to pixels for this device.
					param.setMargins(Formatter.fromDipToPixel(getActivity(), 10), 0,
							Formatter.fromDipToPixel(getActivity(), 10),
							Formatter.fromDipToPixel(getActivity(), 10));

					final EditText securityPinEt = new EditText(getActivity());
					securityPinEt.setLayoutParams(param);
					securityPinEt.setHint(getString(R.string.txt_hint_settings_security_pin));
					securityPinEt.setTextColor(Color.BLACK);
					securityPinEt.setTextSize(16.0f);
					securityPinEt.setImeOptions(EditorInfo.IME_ACTION_DONE);
					securityPinEt.setSingleLine();
					// Digit-only input in the password variation, masked by the transformation
					// method set below.
					securityPinEt.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					securityPinEt.setTypeface(Typeface.DEFAULT);
					securityPinEt.setTransformationMethod(new PasswordTransformationMethod());
					InputFilter[] FilterArray = new InputFilter[1];
					// The length filter stops typing after four characters.
					FilterArray[0] = new InputFilter.LengthFilter(4);
					securityPinEt.setFilters(FilterArray);
					root.addView(securityPinEt);

					// check with user if he has the right to continue
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setMessage(getString(R.string.dialog_settings_security_pin));
					alert.setView(root);
					alert.setCancelable(true);
					// The listener is left empty only so the builder creates a positive button;
					// its real click handling is attached after show().
					alert.setPositiveButton(getString(R.string.txt_continue), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// set later in order to prevent
							// automatic dismiss
						}
					});

					alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Common.hideSoftKeyboard(root);
							dialog.dismiss();
						}
					});

					// AlertDialog builds its buttons during show(), so getButton returns a usable
					// view only after this call. This is why the positive handler is replaced
					// afterwards.
					final AlertDialog dialog = alert.create();
					dialog.show();

					// intercept the continue button in order to
					// prevent
					// automatic dismiss
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The entered text is trimmed and compared exactly with the
									// stored PIN. For example, stored "1234" and typed " 1234"
									// match, while "1243" does not.
									if (securityPinEt.getText().toString().trim().compareTo(storedSecurityPin) == 0
											&& storedSecurityPin.length() > 0) {
										// The PIN dialog is dismissed before the PIN fragment is
										// committed. A wrong entry clears the field and leaves the
										// dialog open, because this handler never dismisses it on
										// failure.
										dialog.dismiss();
										SecurityPinFragment dialog = new SecurityPinFragment();
										dialog.setPopupController(mPopupController);
										dialog.setTargetFragment(SettingsFragment.this, 0);
										FragmentTransaction ft = getFragmentManager().beginTransaction();
										ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
										ft.replace(R.id.popup_activity_login, dialog, "security_pin");
										ft.addToBackStack("security_pin");
										ft.commit();
									} else {
										securityPinEt.setText("");
										Toast.makeText(getActivity(),
												getString(R.string.msg_incorrect_security_pin),
												Toast.LENGTH_SHORT).show();
									}
								}
							});
				} else {
					SecurityPinFragment dialog = new SecurityPinFragment();
					dialog.setPopupController(mPopupController);
					dialog.setTargetFragment(SettingsFragment.this, 0);
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.replace(R.id.popup_activity_login, dialog, "security_pin");
					ft.addToBackStack("security_pin");
					ft.commit();
				}
			}
		});

		// verify connection
		root.findViewById(R.id.btn_fragment_settings_verify_connection).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Without network connectivity no preferences are checked, and only an
						// information dialog is shown.
						if (WebServiceUtil.hasNetworkConnectivity(getActivity())) {
							// check if all data is set before
							// verifying connection
							SharedPreferences preferences = getActivity().getSharedPreferences(
									getString(R.string.app_name), Context.MODE_PRIVATE);
							String voyagerConnect = preferences.getString(
									getString(R.string.key_default_website_url), "");
							String database = preferences.getString(
									getString(R.string.key_default_database_alias), "");
							String interfaceUsername = preferences.getString(
									getString(R.string.key_interface_username), "");
							String interfacePassword = preferences.getString(
									getString(R.string.key_interface_password), "");
							// Missing interface credentials are reported first; the website and
							// database are checked only once both username and password are
							// non-empty.
							if (interfaceUsername.length() == 0 || interfacePassword.length() == 0) {
								Toast.makeText(getActivity(),
										getString(R.string.msg_interface_user_not_defined),
										Toast.LENGTH_SHORT).show();
							} else if (voyagerConnect.length() == 0 || database.length() == 0) {
								// The message lists whatever is missing. With both the website and
								// the database empty it reads no_default, then the site text and a
								// space, then "and ", then the database text and a space.
								StringBuilder missingDataBuilder = new StringBuilder(getString(R.string.no_default));
								if (voyagerConnect.length() == 0) {
									missingDataBuilder.append(getString(R.string.voyager_connect_site) + " ");
								}
								if (database.length() == 0) {
									if (voyagerConnect.length() == 0) {
										missingDataBuilder.append("and ");
									}
									missingDataBuilder.append(getString(R.string.database) + " ");
								}
								Toast.makeText(getActivity(), missingDataBuilder.toString(), Toast.LENGTH_SHORT)
								.show();
							} else {
								// verify connection
								new InterfaceLoginTask().execute();
							}
						} else {
							SimpleDialog.createInformationDialog(getActivity(), "",
									getString(R.string.dialog_connection_error));
						}
					}
				});

		// remove temporary data such as previously logged in properties
		root.findViewById(R.id.btn_fragment_settings_clear_temp_data).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						SimpleDialog.createWarningDialog(getActivity(), "",
								getString(R.string.dialog_confirm_remove_temp_data),
								getString(R.string.txt_continue), getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										try {
											// The eight cached tables are emptied on confirmation;
											// the website, the database list and the PIN are not
											// touched by this step.
											LeasingKioskSQLiteHelper dbHelper = new LeasingKioskSQLiteHelper(
													getActivity());
											SQLiteDatabase db = dbHelper.getWritableDatabase();
											db.delete("agent", null, null);
											db.delete("property", null, null);
											db.delete("rentableItemType", null, null);
											db.delete("source", null, null);
											db.delete("unitPricing", null, null);
											db.delete("unit", null, null);
											db.delete("unitConcession", null, null);
											db.delete("unitType", null, null);
											dbHelper.close();

											SharedPreferences.Editor editor = getActivity()
													.getSharedPreferences(
															getString(R.string.app_name),
															Context.MODE_PRIVATE).edit();
											// Besides the stored property code and name, the
											// interface username and password are blanked. After
											// clearing, login info and property selection pass
											// their checks, but verify connection reports
											// undefined credentials.
											editor.putString(
													getString(R.string.key_default_voyager_property_code), "");
											editor.putString(
													getString(R.string.key_default_voyager_property_name), "");
											editor.putString(getString(R.string.key_interface_username), "");
											editor.putString(getString(R.string.key_interface_password), "");
											// commit() writes synchronously, so the updateUi call
											// that follows reads the cleared values.
											editor.commit();
											updateUi();

											Toast.makeText(getActivity(),
													getString(R.string.msg_all_temp_data_cleared),
													Toast.LENGTH_SHORT).show();
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}, null);
					}
				});

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The popup is resized to 600 by 650 dp, converted to pixels for the current screen
		// density.
		mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 600),
				Formatter.fromDipToPixel(getActivity(), 650));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshing on every resume picks up values that child fragments changed, once they are
		// popped and this fragment is shown again.
		updateUi();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancels the pending color reset so it does not run while the fragment is paused.
		if (mTimerHandler != null && mTimerRunnable != null) {
			mTimerHandler.removeCallbacks(mTimerRunnable);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pops the back stack up to and including the entry named "settings" and hides the popup,
		// the same steps as the close menu item.
		getFragmentManager().popBackStack("settings", FragmentManager.POP_BACK_STACK_INCLUSIVE);
		mPopupController.hidePopup();
	}

	@Override
	public boolean onBackPressed() {
		// Returns false for every back press, leaving the handling to the caller of
		// BackKeyListener.
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The shared popup menu is inflated here, and onPrepareOptionsMenu then trims it to the
		// close action.
		inflater.inflate(R.menu.popup, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			// Every item except action_popup_close is hidden, each time the menu is prepared.
			if (menu.getItem(i).getItemId() != R.id.action_popup_close) {
				menu.getItem(i).setVisible(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = true;

		switch (item.getItemId()) {
		case R.id.action_popup_close:
			getFragmentManager().popBackStack("settings", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			mPopupController.hidePopup();
			break;
		default:
			// Items other than close go to the superclass, which decides whether they count as
			// handled.
			processed = super.onOptionsItemSelected(item);
			break;
		}

		return processed;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Orientation returns to sensor-driven on every result, including a scan that returned no
		// data.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		// Only a result with a SCAN_RESULT extra is used; its text is parsed as a URI and passed
		// to the same setup path as an incoming link.
		if (intent != null && intent.hasExtra("SCAN_RESULT")) {
			Uri data = Uri.parse(intent.getExtras().getString("SCAN_RESULT"));
			automaticSetup(data, getActivity());
			updateUi();
		}
	}

	/**
	 * Sets up all necessary settings (e.g. website, databases) based on a given link.
	 * 
	 * @param data. Given URI that follows the following format: leasingkiosk://setup?dbAlias=ALIAS&dbName=NAME&dbServer=SERVER&dbPlatform=PLATFORM&voyagerConnectURL=URL
	 * @param activity. The activity that called this method.
	 */
	public static void automaticSetup(Uri data, Activity activity) {
		// The scheme must be "leasingkiosk" in any letter case. A null URI, a missing scheme or
		// any other scheme only shows the invalid-link toast.
		if (data != null && data.getScheme() != null && data.getScheme().equalsIgnoreCase("leasingkiosk")) {
			// A missing parameter becomes "", so the hasAllData check below treats absent and
			// empty parameters alike.
			String alias = data.getQueryParameter("dbAlias") == null ? "" : data.getQueryParameter("dbAlias");
			String databaseName = data.getQueryParameter("dbName") == null ? "" : data.getQueryParameter("dbName");
			String server = data.getQueryParameter("dbServer") == null ? "" : data.getQueryParameter("dbServer");
			String platform = data.getQueryParameter("dbPlatform") == null ? "" : data.getQueryParameter("dbPlatform");
			String siteUrl = data.getQueryParameter("voyagerConnectURL") == null ? "" : data
					.getQueryParameter("voyagerConnectURL");

			// All five values must be non-empty, or nothing is written. For example, a link
			// without dbPlatform changes no preference.
			boolean hasAllData = (alias.length() != 0) && (databaseName.length() != 0) && (server.length() != 0)
					&& (platform.length() != 0) && (siteUrl.length() != 0);
			if (hasAllData == true) {
				SharedPreferences preferences = activity.getSharedPreferences(activity.getString(R.string.app_name),
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();

				// sets Voyager Connect site
				Website newWebsite = new Website(siteUrl);
				// The website is stored twice: the serialized Website object, which updateUi uses
				// for the label, and its full URL string, which the option checks and verify
				// connection read.
				editor.putString(activity.getString(R.string.key_default_website), Serializer.serialize(newWebsite));
				editor.putString(activity.getString(R.string.key_default_website_url), newWebsite.getFullUrl());
				// The website is committed before the database step, so it is saved even when the
				// alias later turns out to be a duplicate.
				editor.commit();

				// adds new database
				boolean isDuplicate = false;
				// The cast to ArrayList is unchecked. A null result is handled below like an empty
				// list.
				ArrayList<Database> cachedDatabase = (ArrayList<Database>) Common.deserialize(preferences.getString(
						activity.getString(R.string.key_database_list), ""));
				Database newDatabase = new Database(alias, server, databaseName, platform);
				// Only when no database list exists yet does the new database also become the
				// default, with its alias, name, server and platform written. With an existing
				// list the current default is left as it is.
				if (cachedDatabase == null || cachedDatabase.size() == 0) {
					cachedDatabase = new ArrayList<Database>();
					editor.putString(activity.getString(R.string.key_default_database_alias), newDatabase.getAlias());
					editor.putString(activity.getString(R.string.key_default_database_name), newDatabase.getName());
					editor.putString(activity.getString(R.string.key_default_database_server), newDatabase.getServer());
					editor.putString(activity.getString(R.string.key_default_database_platform),
							newDatabase.getPlatform());
					editor.commit();
				} else {
					for (Database database : cachedDatabase) {
						// Duplicates are matched by alias only, ignoring case. "Main" and "MAIN"
						// clash even if the server or name differs, and then the list is not
						// changed and a toast is shown.
						if (database.getAlias().compareToIgnoreCase(alias) == 0) {
							isDuplicate = true;
							break;
						}
					}
				}

				if (isDuplicate == false) {
					// The whole list, with the new entry appended, is serialized again under
					// key_database_list.
					cachedDatabase.add(newDatabase);
					editor.putString(activity.getString(R.string.key_database_list), Common.serialize(cachedDatabase));
					editor.commit();
				} else {
					Toast.makeText(activity, activity.getString(R.string.msg_duplicate_alias), Toast.LENGTH_SHORT)
					.show();
				}
			} else {
				Toast.makeText(activity,
						activity.getString(R.string.msg_invalid_link),
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(activity, activity.getString(R.string.msg_invalid_link), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Updates the stored values in UI.
	 */
	private void updateUi() {
		// The username, database alias and property name are read as plain strings. The website
		// label is built from the deserialized Website object instead, and shows its partial URL
		// or "" when none is stored.
		SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.app_name),
				Context.MODE_PRIVATE);
		updateUsername(preferences.getString(getString(R.string.key_interface_username), ""));
		updateDatabase(preferences.getString(getString(R.string.key_default_database_alias), ""));
		updateVoyagerProperty(preferences.getString(getString(R.string.key_default_voyager_property_name), ""));
		Website website = (Website) Common.deserialize(preferences.getString(
				getString(R.string.key_default_website), ""));
		updateWebsite(website != null ? website.getPartialUrl() : "");
	}

	/**
	 * Updates the text of the label showing the current user.
	 * 
	 * @param newUsername. New username.
	 */
	public void updateUsername(String newUsername) {
		// Each label setter does nothing while getView() is null, so it can run before the view
		// exists. An empty value shows the hint string in place of the value.
		if (getView() != null) {
			TextView lblDefaultUsername = (TextView) getView().findViewById(
					R.id.lbl_fragment_settings_voyager_connect_username);
			lblDefaultUsername.setText(newUsername.length() <= 0 ? getString(R.string.txt_hint_settings_default_voyager_login)
					: newUsername);
		}
	}

	/**
	 * Updates the text of the label showing the current database.
	 * 
	 * @param newDatabase. New database.
	 */
	public void updateDatabase(String newDatabase) {
		if (getView() != null) {
			TextView lblDefaultDatabase = (TextView) getView().findViewById(
					R.id.lbl_fragment_settings_database_selection);
			lblDefaultDatabase.setText(newDatabase.length() <= 0 ? getString(R.string.txt_hint_settings_default_database)
					: newDatabase);
		}
	}

	/**
	 * Updates the text of the label showing the current Voyager connect.
	 * 
	 * @param newVoyagerConnect. New Voyager Connect website.
	 */
	public void updateWebsite(String newVoyagerConnect) {
		if (getView() != null) {
			TextView lblDefaultVoyagerConnect = (TextView) getView().findViewById(
					R.id.lbl_fragment_settings_voyager_connect_selection);
			lblDefaultVoyagerConnect
			.setText(newVoyagerConnect.length() <= 0 ? getString(R.string.txt_hint_settings_default_voyager_connect)
					: newVoyagerConnect);
		}
	}

	/**
	 * Updates the text of the label showing the current property.
	 * 
	 * @param newPropertyName. New property name.
	 */
	public void updateVoyagerProperty(String newPropertyName) {
		if (getView() != null) {
			TextView lblDefaultVoyagerProperty = (TextView) getView().findViewById(
					R.id.lbl_fragment_settings_property_selection);
			lblDefaultVoyagerProperty
			.setText(newPropertyName.length() <= 0 ? getString(R.string.txt_hint_settings_default_property)
					: newPropertyName);
		}
	}

	/**
	 * Updates the text of the label showing whether security Pin is set up yet.
	 */
	public void updateSecurityPinStatus() {
		// Reads the PIN straight from preferences rather than taking a parameter, so it always
		// reflects the stored value.
		if (getView() != null) {
			SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.app_name),
					Context.MODE_PRIVATE);
			String storedSecurityPin = preferences.getString(getString(R.string.key_settings_security_pin), "");
			((TextView) getView().findViewById(R.id.lbl_fragment_settings_security_pin_selection))
			.setText(storedSecurityPin.length() > 0 ? getString(R.string.txt_hint_settings_security_pin_set)
					: getString(R.string.txt_hint_settings_security_pin_click_to_set));
		}
	}

	/**
	 * An asynchronous task to verify interface login.
	 */
	private class InterfaceLoginTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The callbacks run in this order: onPreExecute on the UI thread reads the credentials and
		 * shows progress; doInBackground calls the web service; then onPostExecute runs, or
		 * onCancelled runs in its place when cancel(true) was called, and either one restores the
		 * button.
		 */
		private final InterfaceLoginWs mWebService;
		private String mUsername;
		private String mPassword;

		public InterfaceLoginTask() {
			mWebService = new InterfaceLoginWs();
		}

		@Override
		protected void onPreExecute() {
			SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.app_name),
					Context.MODE_PRIVATE);
			// The credentials are read on the UI thread before the background work starts, so
			// doInBackground works from these copies.
			mUsername = preferences.getString(getString(R.string.key_interface_username), "");
			mPassword = preferences.getString(getString(R.string.key_interface_password), "");

			// Disabling the button blocks a second check until this one finishes or is cancelled.
			getView().findViewById(R.id.btn_fragment_settings_verify_connection).setEnabled(false);
			getView().findViewById(R.id.img_fragment_settings_verify_connection).setVisibility(View.GONE);
			getView().findViewById(R.id.progressbar_fragment_settings_verify_connection).setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.lbl_fragment_settings_verify_connection))
			.setText(getString(R.string.verifying));
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				mWebService.setInterfaceUsername(mUsername);
				mWebService.setInterfacePassword(mPassword);
				mWebService.interfaceLogin(getActivity());
			} catch (SSLPeerUnverifiedException e) {
				// An SSL peer verification failure gets its own message, and any other exception
				// keeps its message. Both cancel the task, so onCancelled shows the error, not
				// onPostExecute.
				mWebService.setErrorMessage(getString(R.string.dialog_ssl_issue));
				cancel(true);
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			try {
				getView().findViewById(R.id.btn_fragment_settings_verify_connection).setEnabled(true);
				getView().findViewById(R.id.img_fragment_settings_verify_connection).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.progressbar_fragment_settings_verify_connection).setVisibility(View.GONE);
				((TextView) getView().findViewById(R.id.lbl_fragment_settings_verify_connection))
				.setText(getString(R.string.txt_button_settings_verify_connection));

				// On success the app records whether "1.0.0" is among the supported web service
				// versions under key_support_version_1_0_0, and this flag is rewritten on every
				// successful check.
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					SharedPreferences.Editor editor = getActivity()
							.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit();
					editor
					.putBoolean(getString(R.string.key_support_version_1_0_0), mWebService
							.getSupportedWebServiceVersions().contains("1.0.0"));
					editor.commit();

					Toast.makeText(getActivity(), getString(R.string.msg_valid_settings), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							getActivity(),
							WebServiceUtil.getErrorCodeString(getActivity(), mWebService.getErrorCode()) + ": "
									+ mWebService.getErrorMessage(), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				// Any exception here is caught, for example a null view once the fragment has left
				// the screen. A toast is attempted only while the fragment is still attached to an
				// activity.
				mWebService.setErrorMessage(e.getMessage());

				if (getActivity() != null) {
					Toast.makeText(
							getActivity(),
							WebServiceUtil.getErrorCodeString(getActivity(), mWebService.getErrorCode()) + ": "
									+ mWebService.getErrorMessage(), Toast.LENGTH_SHORT).show();
				}
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			try {
				// Restores the same button, icon, progress and label state as onPostExecute, then
				// shows the error code string and message as a long toast.
				getView().findViewById(R.id.btn_fragment_settings_verify_connection).setEnabled(true);
				getView().findViewById(R.id.img_fragment_settings_verify_connection).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.progressbar_fragment_settings_verify_connection)
				.setVisibility(View.GONE);
				((TextView) getView().findViewById(R.id.lbl_fragment_settings_verify_connection))
				.setText(getString(R.string.txt_button_settings_verify_connection));

				Toast.makeText(
						getActivity(),
						WebServiceUtil.getErrorCodeString(getActivity(), mWebService.getErrorCode()) + ": "
								+ mWebService.getErrorMessage(), Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				// If the view or activity is already gone, the exception is only printed, and the
				// button state is not restored.
				e.printStackTrace();
			}
		}
	}
}
