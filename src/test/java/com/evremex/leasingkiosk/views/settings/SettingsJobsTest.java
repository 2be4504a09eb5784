/*
 * Drives the kiosk's settings popup end to end under Robolectric, against a LeasingBackend started
 * fresh for each test and stopped after it. Private walk helpers open LoginActivity (with or
 * without a link), open the settings popup from its menu, and read back views, toasts, dialogs,
 * the property table and stored preferences. Each test clicks and types through one settings
 * screen, then checks the stored preference values and the labels the popup shows. Steps that
 * start background work are followed by idle() or waitUntil(...) before asserting. signedIn()
 * needs the setup link to store a web site and a database before the interface login is tried.
 */
package com.evremex.leasingkiosk.views.settings;

import static com.evremex.leasingkiosk.Kiosk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.evremex.leasingkiosk.Kiosk;
import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dao.PropertyTable;
import com.evremex.leasingkiosk.database.dataclasses.Database;
import com.evremex.leasingkiosk.database.dataclasses.Property;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.views.login.LoginActivity;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshListView;
import com.evremex.leasingkiosk.widget.zxing.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import leasingbackend.LeasingBackend;

/**
 * The qualifiers fix a landscape 1280x800dp mdpi screen, so every test gets the same resources and
 * list sizes; pull() relies on the list being taller than 300 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SettingsJobsTest {
	/**
	 * Back end for the current test; its getBaseUrl() is what the tests type, or put into links,
	 * as the web site.
	 */
	private LeasingBackend mBackend;

	@Before
	public void startBackend() throws Exception {
		// A new back end per test, so no test talks to another test's server.
		mBackend = LeasingBackend.start(0);
	}

	@After
	public void stopBackend() {
		finishTasks();
		mBackend.stop();
	}

	// ---- walks -------------------------------------------------------------------------------

	/** LoginActivity (with an optional link) and the settings popup opened from its menu. */
	private static LoginActivity settings(Uri link) {
		// login(link).get() is the started LoginActivity; callers pass null when no link should be
		// applied.
		LoginActivity activity = login(link).get();
		// The menu item opens the popup, and idle() lets the fragment show before callers look up
		// its views.
		shadowOf(activity).clickMenuItem(R.id.action_login_settings);
		idle();
		return activity;
	}

	/** The settings popup after the setup link and a checked interface login. */
	private LoginActivity signedIn() {
		// The setup link first stores a web site and a database; without them the login info
		// screen does not open, as loginInfoRefusesWrongLoginAndNeedsSiteAndDatabase shows.
		LoginActivity activity = settings(setupLink(mBackend));
		click(activity, R.id.btn_fragment_settings_voyager_login_info);
		type(activity, R.id.txt_fragment_settings_login_info_username, INTERFACE_USER);
		type(activity, R.id.txt_fragment_settings_login_info_password, INTERFACE_PASSWORD);
		click(activity, R.id.btn_fragment_settings_login_info_save);
		// The credential check runs in the background, and the login_info fragment goes away only
		// after a login the back end accepted, so once this wait returns the credentials are
		// stored.
		waitUntil(() -> activity.getFragmentManager().findFragmentByTag("login_info") == null);
		return activity;
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static ArrayList<Property> propertyTable() {
		// The table is opened and closed around one read, so each call sees the rows as stored at
		// that moment.
		PropertyTable table = new PropertyTable(RuntimeEnvironment.getApplication());
		table.open();
		ArrayList<Property> properties = table.getAllProperties();
		table.close();
		return properties;
	}

	private static ListAdapter propertyRows(Activity activity) {
		// The adapter sits on the inner list of the pull-to-refresh wrapper; it can be null before
		// the list first loads, which is why callers test for null.
		return ((PullToRefreshListView) activity.findViewById(R.id.list_fragment_settings_property_list)).getRefreshableView().getAdapter();
	}

	private static ViewGroup databaseRows(Activity activity) {
		return (ViewGroup) activity.findViewById(R.id.root_fragment_settings_database_list);
	}

	private static String alias(ViewGroup rows, int row) {
		return ((TextView) rows.getChildAt(row).findViewById(R.id.lbl_list_item_database_alias)).getText().toString();
	}

	private static boolean checked(ViewGroup rows, int row) {
		// A row counts as the default database when its check image is visible.
		return rows.getChildAt(row).findViewById(R.id.img_list_item_database_check).getVisibility() == View.VISIBLE;
	}

	private static int labelColor(Activity activity, int id) {
		// Tests read the label colour to see which field was marked as wrong (Color.RED).
		return ((TextView) activity.findViewById(id)).getCurrentTextColor();
	}

	/** The Back key: Activity.onBackPressed pops the fragment back stack (Robolectric's shadow would finish). */
	private static void back(Activity activity) {
		activity.getFragmentManager().popBackStackImmediate();
		// idle() runs the work posted by the pop before the next view lookup.
		idle();
	}

	/** Types the PIN into the PIN dialog (its only EditText) and presses Continue. */
	private static void enterPin(String pin) {
		AlertDialog dialog = dialog();
		((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(pin);
		// The positive button submits the PIN; idle() lets the resulting toast or opened fragment
		// appear.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void savePin(Activity activity, String pin, String confirm) {
		type(activity, R.id.txt_fragment_settings_security_pin_new, pin);
		type(activity, R.id.txt_fragment_settings_security_pin_new_confirm, confirm);
		// Both fields are typed before Save, so a test can pair a PIN with a differing
		// confirmation.
		click(activity, R.id.btn_fragment_settings_security_pin_save);
	}

	// ---- 1. web site -------------------------------------------------------------------------

	@Test
	public void websiteIsPingedThenStored() {
		// No link is passed, so the web site starts empty and only the ping decides whether it is
		// stored.
		LoginActivity activity = settings(null);
		click(activity, R.id.btn_fragment_settings_voyager_connect);
		type(activity, R.id.txt_fragment_settings_website_edit_url, mBackend.getBaseUrl());
		click(activity, R.id.btn_fragment_settings_website_edit_save);
		// The ping runs in the background, and the stored URL becomes non-empty only once the ping
		// has succeeded.
		waitUntil(() -> pref(R.string.key_default_website_url).length() > 0);
		// The stored form is the base URL with /pages/leasingkioskwebservice.aspx appended, while
		// the label checked at the end shows just the base.
		assertEquals(mBackend.getBaseUrl() + "/pages/leasingkioskwebservice.aspx", pref(R.string.key_default_website_url));
		assertTrue(pref(R.string.key_default_website).length() > 0);
		assertEquals(string(R.string.msg_valid_url), toast());
		// idle() lets the popup return to its main screen and refresh the label.
		idle();
		assertEquals(mBackend.getBaseUrl(), text(activity, R.id.lbl_fragment_settings_voyager_connect_selection));
	}

	@Test
	public void websiteRefusesEmptyAndUnreachableUrls() throws Exception {
		LoginActivity activity = settings(null);
		click(activity, R.id.btn_fragment_settings_voyager_connect);
		// Blank input (two spaces) is refused at once and marks the URL label red.
		type(activity, R.id.txt_fragment_settings_website_edit_url, "  ");
		click(activity, R.id.btn_fragment_settings_website_edit_save);
		assertEquals(Color.RED, labelColor(activity, R.id.lbl_fragment_settings_website_edit_url));

		// Starting and then stopping a back end yields a base URL that nothing answers any more.
		LeasingBackend gone = LeasingBackend.start(0);
		gone.stop();
		type(activity, R.id.txt_fragment_settings_website_edit_url, gone.getBaseUrl());
		click(activity, R.id.btn_fragment_settings_website_edit_save);
		// The save button being enabled again marks the end of the failed ping.
		waitUntil(() -> activity.findViewById(R.id.btn_fragment_settings_website_edit_save).isEnabled());
		assertEquals(string(R.string.msg_invalid_url), toast());
		// Nothing is stored, and the edit screen (tag website_edit) stays open for another try.
		assertEquals("", pref(R.string.key_default_website_url));
		assertNotNull(activity.getFragmentManager().findFragmentByTag("website_edit"));
	}

	// ---- 2. databases ------------------------------------------------------------------------

	@Test
	public void databasesAreAddedEditedAndDeleted() {
		// The setup link creates one database entry, Demo, which is the default.
		LoginActivity activity = settings(setupLink(mBackend));
		click(activity, R.id.btn_fragment_settings_databases);
		assertEquals(1, databaseRows(activity).getChildCount());

		click(activity, R.id.btn_fragment_settings_database_list_add);
		assertEquals(string(R.string.header_settings_database_new), text(activity, R.id.lbl_fragment_settings_database_edit_title));
		type(activity, R.id.txt_fragment_settings_database_edit_alias, "Archive");
		type(activity, R.id.txt_fragment_settings_database_edit_server, "archdb");
		type(activity, R.id.txt_fragment_settings_database_edit_name, "LeasingArchive");
		((Spinner) activity.findViewById(R.id.spinner_fragment_settings_database_edit_platform)).setSelection(1);
		// The entry is saved with platform item 1 selected; it then appears in row 0, while the
		// default Demo stays checked in row 1.
		click(activity, R.id.btn_fragment_settings_database_edit_save);
		ViewGroup rows = databaseRows(activity);
		assertEquals(2, rows.getChildCount());
		assertEquals("Archive", alias(rows, 0));
		assertFalse(checked(rows, 0));
		assertTrue(checked(rows, 1));

		// Edit: the stored platform is picked again, the new server is kept, the default stays.
		rows.getChildAt(0).findViewById(R.id.btn_list_item_database_edit).performClick();
		idle();
		// The edit title differs from the new-entry title, and the spinner is set back to the
		// stored position 1.
		assertEquals(string(R.string.header_settings_database_edit), text(activity, R.id.lbl_fragment_settings_database_edit_title));
		assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_fragment_settings_database_edit_platform)).getSelectedItemPosition());
		type(activity, R.id.txt_fragment_settings_database_edit_server, "archdb2");
		click(activity, R.id.btn_fragment_settings_database_edit_save);
		// The row label combines name, server and platform: LeasingArchive, archdb2 and Oracle
		// give "LeasingArchive@archdb2 (Oracle)".
		assertEquals("LeasingArchive@archdb2 (Oracle)",
				((TextView) databaseRows(activity).getChildAt(0).findViewById(R.id.lbl_list_item_database_url)).getText().toString());
		// Editing an entry that is not the default leaves the default alias untouched.
		assertEquals("Demo", pref(R.string.key_default_database_alias));

		// A second entry may not take an alias already used (case ignored).
		click(activity, R.id.btn_fragment_settings_database_list_add);
		// "demo" differs from the existing "Demo" only in case, and it is still refused with a
		// Duplicate Alias dialog.
		type(activity, R.id.txt_fragment_settings_database_edit_alias, "demo");
		type(activity, R.id.txt_fragment_settings_database_edit_server, "x");
		type(activity, R.id.txt_fragment_settings_database_edit_name, "y");
		click(activity, R.id.btn_fragment_settings_database_edit_save);
		assertEquals("Duplicate Alias", shadowOf(dialog()).getTitle().toString());
		dialog().dismiss();
		// After the dialog is dismissed, back() leaves the unsaved edit screen and returns to the
		// list.
		back(activity);

		// Delete the default after the confirm: the other entry becomes the default.
		databaseRows(activity).getChildAt(1).findViewById(R.id.btn_list_item_database_edit).performClick();
		// Row 1 is Demo, the current default, and its edit button has opened the editor.
		idle();
		click(activity, R.id.btn_fragment_settings_database_edit_delete);
		// Delete asks for confirmation, and only the positive button removes the entry.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		rows = databaseRows(activity);
		assertEquals(1, rows.getChildCount());
		assertEquals("Archive", alias(rows, 0));
		assertTrue(checked(rows, 0));
		// The default prefs now come from the remaining entry, so the server reads archdb2.
		assertEquals("archdb2", pref(R.string.key_default_database_server));
		// The list pref holds the entries in serialised form; deserialising it gives the one
		// Database left.
		assertEquals(1, ((ArrayList<Database>) Common.deserialize(pref(R.string.key_database_list))).size());
	}

	@Test
	public void pickingDefaultDatabaseClearsCachedTablesAndInterfaceLogin() {
		// configuredLogin fills the property table, which must start non-empty so that its
		// clearing can be seen.
		Kiosk.configuredLogin(mBackend);
		assertFalse(propertyTable().isEmpty());
		// This link adds a second database, Archive, along with the web site; the list then shows
		// Archive in row 0 and the earlier default in row 1.
		LoginActivity activity = settings(Uri.parse("leasingkiosk://settings?dbAlias=Archive&dbServer=archdb&dbName=LeasingArchive"
				+ "&dbPlatform=Oracle&voyagerConnect=" + mBackend.getBaseUrl()));
		click(activity, R.id.btn_fragment_settings_databases);
		ViewGroup rows = databaseRows(activity);
		assertEquals("Archive", alias(rows, 0));
		// Tapping the row itself, not its edit button, makes that entry the default.
		rows.getChildAt(0).performClick();
		idle();
		assertTrue(checked(rows, 0));
		assertFalse(checked(rows, 1));
		assertEquals("Archive", pref(R.string.key_default_database_alias));
		assertEquals("archdb", pref(R.string.key_default_database_server));
		assertEquals("LeasingArchive", pref(R.string.key_default_database_name));
		assertEquals("Oracle", pref(R.string.key_default_database_platform));
		// Switching the default database also empties the interface login and property code prefs,
		// and the property table.
		assertEquals("", pref(R.string.key_interface_username));
		assertEquals("", pref(R.string.key_interface_password));
		assertEquals("", pref(R.string.key_default_voyager_property_code));
		assertTrue(propertyTable().isEmpty());
		// This goes back to the main settings screen, whose labels now show Archive and the login
		// hint instead of a user.
		back(activity);
		assertEquals("Archive", text(activity, R.id.lbl_fragment_settings_database_selection));
		assertEquals(string(R.string.txt_hint_settings_default_voyager_login), text(activity, R.id.lbl_fragment_settings_voyager_connect_username));
	}

	// ---- 3. login info -----------------------------------------------------------------------

	@Test
	public void loginInfoIsCheckedThenStored() {
		// signedIn() has already waited for the check, so the prefs and the label can be read at
		// once.
		LoginActivity activity = signedIn();
		assertEquals(INTERFACE_USER, pref(R.string.key_interface_username));
		assertEquals(INTERFACE_PASSWORD, pref(R.string.key_interface_password));
		assertEquals(INTERFACE_USER, text(activity, R.id.lbl_fragment_settings_voyager_connect_username));
	}

	@Test
	public void loginInfoRefusesWrongLoginAndNeedsSiteAndDatabase() {
		LoginActivity activity = settings(null);
		// With no site and no database the login info screen never opens; both missing settings
		// are marked red instead.
		click(activity, R.id.btn_fragment_settings_voyager_login_info);
		assertNull(activity.getFragmentManager().findFragmentByTag("login_info"));
		assertEquals(Color.RED, labelColor(activity, R.id.lbl_fragment_settings_voyager_connect));
		assertEquals(Color.RED, labelColor(activity, R.id.lbl_fragment_settings_database));

		activity = settings(setupLink(mBackend));
		click(activity, R.id.btn_fragment_settings_voyager_login_info);
		type(activity, R.id.txt_fragment_settings_login_info_username, INTERFACE_USER);
		type(activity, R.id.txt_fragment_settings_login_info_password, "wrong");
		click(activity, R.id.btn_fragment_settings_login_info_save);
		// activity is reassigned above, so the lambda needs this effectively final copy.
		final LoginActivity a = activity;
		waitUntil(() -> a.findViewById(R.id.btn_fragment_settings_login_info_save).isEnabled());
		// The toast text is passed as the assertion message, so a different text shows up in the
		// failure report.
		assertTrue(toast(), toast().contains("Invalid interface username or password."));
		// A refused login stores nothing and keeps the login_info screen open.
		assertEquals("", pref(R.string.key_interface_username));
		assertNotNull(activity.getFragmentManager().findFragmentByTag("login_info"));
	}

	// ---- 4. property -------------------------------------------------------------------------

	@Test
	public void propertyListLoadsFiltersAndStoresTheChoice() {
		LoginActivity activity = signedIn();
		// Opening the property screen loads the list in the background; until it arrives the
		// adapter is null or empty.
		click(activity, R.id.btn_fragment_settings_property);
		waitUntil(() -> propertyRows(activity) != null && propertyRows(activity).getCount() > 0);
		assertEquals("p001", ((Property) propertyRows(activity).getItem(0)).getCode());
		// The loaded list is also written to the local property table.
		assertEquals("p001", propertyTable().get(0).getCode());

		// Filter text narrows the rows: "zz" matches nothing, and "cou" leaves the single
		// property, Maple Court.
		type(activity, R.id.txt_fragment_settings_property_list, "zz");
		waitUntil(() -> propertyRows(activity).getCount() == 0);
		type(activity, R.id.txt_fragment_settings_property_list, "cou");
		waitUntil(() -> propertyRows(activity).getCount() == 1);

		((PullToRefreshListView) activity.findViewById(R.id.list_fragment_settings_property_list)).getRefreshableView()
				.performItemClick(null, 0, 0);
		// performItemClick at position 0 picked the only remaining row, and Save stores its code
		// and name.
		click(activity, R.id.btn_fragment_settings_property_list_save);
		assertEquals("p001", pref(R.string.key_default_voyager_property_code));
		assertEquals("Maple Court", pref(R.string.key_default_voyager_property_name));
		assertEquals("Maple Court", text(activity, R.id.lbl_fragment_settings_property_selection));
	}

	@Test
	public void pullToRefreshReplacesTheLocalListWithTheBackEndList() {
		LoginActivity activity = signedIn();
		// This property is not on the back end and is stored locally before the screen opens,
		// which shows that the screen first reads the local table.
		Property stale = new Property();
		stale.setCode("o01");
		stale.setName("Oak Tower");
		PropertyTable table = new PropertyTable(activity);
		table.open();
		table.updateProperty(stale);
		table.close();

		click(activity, R.id.btn_fragment_settings_property);
		waitUntil(() -> propertyRows(activity) != null && propertyRows(activity).getCount() > 0);
		assertEquals("o01", ((Property) propertyRows(activity).getItem(0)).getCode());

		// A pull fetches from the back end and replaces the table; afterwards only p001 remains,
		// in both the adapter and the table.
		pull(activity);
		waitUntil(() -> propertyRows(activity).getCount() > 0 && "p001".equals(((Property) propertyRows(activity).getItem(0)).getCode()));
		assertEquals(1, propertyRows(activity).getCount());
		assertEquals(1, propertyTable().size());

		// A refresh that the back end refuses keeps the stored properties.
		prefs().edit().putString(string(R.string.key_default_database_server), "nodb").commit();
		// The server pref now points at nodb, so the back end refuses this refresh.
		pull(activity);
		// ProgressDialog extends AlertDialog, so the progress dialog shown during the refresh is
		// skipped and the wait ends at the error dialog.
		waitUntil(() -> dialog() != null && dialog().isShowing() && !(dialog() instanceof ProgressDialog));
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Unknown database"));
		// The failed refresh leaves the stored property in place.
		assertEquals(1, propertyTable().size());
	}

	/** Pulls the property list down past the refresh height. */
	private static void pull(Activity activity) {
		View list = activity.findViewById(R.id.list_fragment_settings_property_list);
		// Every touch point, up to y=300, must lie inside the list.
		assertTrue(list.getHeight() > 300);
		long down = SystemClock.uptimeMillis();
		// The gesture goes down at y=10, makes ten moves 10 ms apart at y=10+29*i (39, 68, ...
		// 300), then goes up at y=300 after 120 ms, a 290 px drag.
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, 100, 10 + 29 * i, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 100, 300, 0));
	}

	// ---- 5. security PIN ---------------------------------------------------------------------

	@Test
	public void securityPinIsSetThenAskedByTheLoginMenu() {
		// No PIN is stored yet, so the settings popup opens without asking for one.
		LoginActivity activity = settings(null);
		click(activity, R.id.btn_fragment_settings_security_pin);
		((Switch) activity.findViewById(R.id.switch_fragment_settings_security_pin_enable)).setChecked(true);
		// "123" is refused for its length, "1234" with "1243" is refused for not matching, and
		// neither stores a PIN.
		savePin(activity, "123", "123");
		assertEquals(string(R.string.msg_pins_length_requirement), toast());
		savePin(activity, "1234", "1243");
		assertEquals(string(R.string.msg_pins_dont_match), toast());
		assertEquals("", pref(R.string.key_settings_security_pin));
		savePin(activity, "1234", "1234");
		assertEquals("1234", pref(R.string.key_settings_security_pin));
		assertEquals(string(R.string.txt_hint_settings_security_pin_set), text(activity, R.id.lbl_fragment_settings_security_pin_selection));

		// The popup is closed and reopened from the login menu; now a PIN dialog shows instead of
		// the settings fragment.
		shadowOf(activity).clickMenuItem(R.id.action_popup_close);
		idle();
		shadowOf(activity).clickMenuItem(R.id.action_login_settings);
		idle();
		assertNull(activity.getFragmentManager().findFragmentByTag("settings"));
		// A wrong PIN gives a toast and keeps the popup closed, while the right one opens it.
		enterPin("0000");
		assertEquals(string(R.string.msg_incorrect_security_pin), toast());
		assertNull(activity.getFragmentManager().findFragmentByTag("settings"));
		enterPin("1234");
		assertNotNull(activity.getFragmentManager().findFragmentByTag("settings"));
	}

	@Test
	public void securityPinChangeAsksTheCurrentOneAndCanBeTurnedOff() {
		// The PIN is written straight to the prefs, so the login menu asks for it right away.
		prefs().edit().putString(string(R.string.key_settings_security_pin), "1234").commit();
		LoginActivity activity = login(null).get();
		shadowOf(activity).clickMenuItem(R.id.action_login_settings);
		idle();
		enterPin("1234");

		click(activity, R.id.btn_fragment_settings_security_pin);
		// Opening the PIN screen asks for the current PIN; 9999 is refused and the screen stays
		// closed.
		enterPin("9999");
		assertNull(activity.getFragmentManager().findFragmentByTag("security_pin"));
		enterPin("1234");
		// With a PIN stored, the screen opens with the switch already on.
		assertTrue(((Switch) activity.findViewById(R.id.switch_fragment_settings_security_pin_enable)).isChecked());
		savePin(activity, "5678", "5678");
		assertEquals("5678", pref(R.string.key_settings_security_pin));

		click(activity, R.id.btn_fragment_settings_security_pin);
		enterPin("5678");
		((Switch) activity.findViewById(R.id.switch_fragment_settings_security_pin_enable)).setChecked(false);
		// Turning the switch off and pressing Save clears the stored PIN, and the label goes back
		// to the click-to-set hint.
		click(activity, R.id.btn_fragment_settings_security_pin_save);
		assertEquals("", pref(R.string.key_settings_security_pin));
		assertEquals(string(R.string.txt_hint_settings_security_pin_click_to_set), text(activity, R.id.lbl_fragment_settings_security_pin_selection));

		// No PIN: the login menu opens the popup at once.
		shadowOf(activity).clickMenuItem(R.id.action_popup_close);
		idle();
		shadowOf(activity).clickMenuItem(R.id.action_login_settings);
		idle();
		assertNotNull(activity.getFragmentManager().findFragmentByTag("settings"));
	}

	// ---- 6. verify connection ----------------------------------------------------------------

	@Test
	public void verifyConnectionShowsSuccessOrTheMissingSetting() {
		LoginActivity activity = settings(null);
		// With no interface user stored, the check stops at once with this toast.
		click(activity, R.id.btn_fragment_settings_verify_connection);
		assertEquals(string(R.string.msg_interface_user_not_defined), toast());

		activity = signedIn();
		click(activity, R.id.btn_fragment_settings_verify_connection);
		// A successful check also sets the key_support_version_1_0_0 flag to true.
		waitUntil(() -> string(R.string.msg_valid_settings).equals(toast()));
		assertTrue(prefs().getBoolean(string(R.string.key_support_version_1_0_0), false));

		// Delete the only database: the interface user stays, the default database is missing.
		click(activity, R.id.btn_fragment_settings_databases);
		// Row 0 is the only database; deleting it leaves the interface user set but no default
		// database.
		databaseRows(activity).getChildAt(0).findViewById(R.id.btn_list_item_database_edit).performClick();
		idle();
		click(activity, R.id.btn_fragment_settings_database_edit_delete);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		back(activity);
		click(activity, R.id.btn_fragment_settings_verify_connection);
		// The toast text is compared exactly, including its trailing space.
		assertEquals("No default database ", toast());
	}

	// ---- 7. clear temporary data -------------------------------------------------------------

	@Test
	public void clearTempDataEmptiesCacheAndKeysAfterConfirm() {
		// configuredLogin gives an activity with a stored user and property and with cached
		// properties.
		LoginActivity activity = Kiosk.configuredLogin(mBackend);
		shadowOf(activity).clickMenuItem(R.id.action_login_settings);
		idle();
		click(activity, R.id.btn_fragment_settings_clear_temp_data);
		// Nothing is cleared before the confirmation.
		assertFalse(propertyTable().isEmpty());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(string(R.string.msg_all_temp_data_cleared), toast());
		assertTrue(propertyTable().isEmpty());
		assertEquals("", pref(R.string.key_default_voyager_property_code));
		assertEquals("", pref(R.string.key_default_voyager_property_name));
		assertEquals("", pref(R.string.key_interface_username));
		assertEquals("", pref(R.string.key_interface_password));
		// The default database survives; only the login, the property and the cache are cleared.
		assertEquals("Demo", pref(R.string.key_default_database_alias));
		// The labels no longer show the cleared user and property.
		assertEquals(string(R.string.txt_hint_settings_default_voyager_login), text(activity, R.id.lbl_fragment_settings_voyager_connect_username));
		assertEquals(string(R.string.txt_hint_settings_default_property), text(activity, R.id.lbl_fragment_settings_property_selection));
	}

	// ---- 8. QR code --------------------------------------------------------------------------

	@Test
	public void qrCodeScanSetsWebsiteAndDatabase() {
		LoginActivity activity = settings(null);
		// Without the camera feature, the QR button is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.btn_fragment_settings_qr_code).getVisibility());
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// A new popup is opened after the feature is enabled, and this time the button is shown.
		activity = settings(null);
		click(activity, R.id.btn_fragment_settings_qr_code);
		// The click starts CaptureActivity for a result, which the test takes here so it can hand
		// back a scan.
		ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());

		String link = "leasingkiosk://setup?dbAlias=Demo&dbName=LeasingDemo&dbServer=leasingdb&dbPlatform=SqlServer&voyagerConnectURL="
				+ mBackend.getBaseUrl();
		// The scan returns RESULT_OK with the link in the SCAN_RESULT extra, and the popup stores
		// the web site and database from it.
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", link));
		idle();
		assertEquals(mBackend.getBaseUrl() + "/pages/leasingkioskwebservice.aspx", pref(R.string.key_default_website_url));
		assertEquals("Demo", pref(R.string.key_default_database_alias));
		assertEquals("leasingdb", pref(R.string.key_default_database_server));
		assertEquals("LeasingDemo", pref(R.string.key_default_database_name));
		assertEquals("SqlServer", pref(R.string.key_default_database_platform));
		assertEquals(mBackend.getBaseUrl(), text(activity, R.id.lbl_fragment_settings_voyager_connect_selection));
		assertEquals("Demo", text(activity, R.id.lbl_fragment_settings_database_selection));
	}

	// ---- 9. setup link -----------------------------------------------------------------------

	@Test
	public void setupLinkSetsWebsiteAndDatabaseWithoutThePopup() {
		// A link with only dbAlias and a site is refused as invalid, and nothing is stored.
		LoginActivity activity = login(Uri.parse("leasingkiosk://settings?dbAlias=Demo&voyagerConnect=" + mBackend.getBaseUrl())).get();
		assertEquals(string(R.string.dialog_auto_setup_invalid_link), toast());
		assertEquals("", pref(R.string.key_default_website_url));
		// a link that is not confirmed changes nothing
		open(setupLink(mBackend));
		// Answering the link prompt with the negative button leaves the web site empty.
		answerLink(setupLink(mBackend), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("", pref(R.string.key_default_website_url));

		// Opening LoginActivity with the setup link stores everything without showing the settings
		// popup.
		activity = login(setupLink(mBackend)).get();
		assertNull(activity.getFragmentManager().findFragmentByTag("settings"));
		assertEquals(mBackend.getBaseUrl() + "/pages/leasingkioskwebservice.aspx", pref(R.string.key_default_website_url));
		assertEquals("Demo", pref(R.string.key_default_database_alias));
		assertEquals("leasingdb", pref(R.string.key_default_database_server));
		assertEquals("LeasingDemo", pref(R.string.key_default_database_name));
		assertEquals("SqlServer", pref(R.string.key_default_database_platform));
	}
}
