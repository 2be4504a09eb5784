/*
 * Drives the app under Robolectric against a LeasingBackend. It builds the setup link from the
 * back end's base URL, starts LoginActivity with a link and confirms the dialog the link raises,
 * then fills the settings popup so the kiosk has interface credentials and a default property. The
 * main looper is paused, so each UI step is followed by idle(). Steps that depend on the app's
 * AsyncTasks poll with waitUntil, which idles, checks, sleeps and fails after 60 s. prefs and pref
 * read the preferences file named after app_name.
 */
package com.evremex.leasingkiosk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.leasingkiosk.views.login.LoginActivity;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import leasingbackend.LeasingBackend;

/**
 * Test helper: the replacement back end, and the kiosk pointed at it the way staff do it (the setup link, then
 * the settings popup's login info and property screens).
 */
public final class Kiosk {
	/**
	 * Typed into the settings popup's login info screen by configuredLogin.
	 */
	public static final String INTERFACE_USER = "kiosk";
	public static final String INTERFACE_PASSWORD = "kiosk123";

	private Kiosk() {
	}

	/** The setup link of the seeded database and the back end's web site. */
	public static Uri setupLink(LeasingBackend backend) {
		// The back end's base URL travels as voyagerConnect, and answerLink expects that value in
		// the dialog's message.
		return Uri.parse("leasingkiosk://settings?dbAlias=Demo&dbServer=leasingdb&dbName=LeasingDemo&dbPlatform=SqlServer&voyagerConnect="
				+ backend.getBaseUrl());
	}

	/** LoginActivity as the launcher starts it, with an optional link as its data; a setup link is confirmed. */
	public static ActivityController<LoginActivity> login(Uri data) {
		ActivityController<LoginActivity> controller = open(data);
		// Only links with host "settings" are confirmed here; other links, such as prospect links,
		// are left to the caller.
		if (data != null && "settings".equals(data.getHost())) {
			answerLink(data, DialogInterface.BUTTON_POSITIVE);
		}
		return controller;
	}

	/** LoginActivity as the launcher starts it, with an optional link as its data. */
	public static ActivityController<LoginActivity> open(Uri data) {
		// With no data the intent is a launcher-style ACTION_MAIN, and with a link it is
		// ACTION_VIEW.
		Intent intent = new Intent(data == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW, data);
		intent.setClassName(RuntimeEnvironment.getApplication(), LoginActivity.class.getName());
		return Robolectric.buildActivity(LoginActivity.class, intent).setup();
	}

	/** Answers the dialog that asks to confirm the setup link. */
	public static void answerLink(Uri link, int button) {
		// The dialog is matched on its exact message, the confirm string formatted with the link's
		// voyagerConnect value; any other showing dialog is skipped.
		String question = RuntimeEnvironment.getApplication().getString(R.string.dialog_auto_setup_confirm, link.getQueryParameter("voyagerConnect"));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing() && question.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				((AlertDialog) dialog).getButton(button).performClick();
				// Runs the work the button click posted.
				idle();
				return;
			}
		}
		throw new AssertionError("no dialog asks to confirm " + link);
	}

	/** Opens the login screen with the setup link and signs the kiosk in with the interface login and property. */
	public static LoginActivity configuredLogin(LeasingBackend backend) {
		LoginActivity activity = login(setupLink(backend)).get();
		// The settings popup opens from the options menu; idle lets its fragment attach before its
		// buttons are looked up.
		shadowOf(activity).clickMenuItem(R.id.action_login_settings);
		idle();
		click(activity, R.id.btn_fragment_settings_voyager_login_info);
		type(activity, R.id.txt_fragment_settings_login_info_username, INTERFACE_USER);
		type(activity, R.id.txt_fragment_settings_login_info_password, INTERFACE_PASSWORD);
		click(activity, R.id.btn_fragment_settings_login_info_save);
		// Saving runs in the background, and it counts as done once the stored interface username
		// is non-empty.
		waitUntil(() -> pref(R.string.key_interface_username).length() > 0);
		click(activity, R.id.btn_fragment_settings_property);
		final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.list_fragment_settings_property_list)).getRefreshableView();
		// The property list fills from a back-end load; once it has at least one row, the first
		// row is picked.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		list.performItemClick(null, 0, 0);
		click(activity, R.id.btn_fragment_settings_property_list_save);
		idle();
		// The save must have stored a default property code.
		assertTrue(pref(R.string.key_default_voyager_property_code).length() > 0);
		shadowOf(activity).clickMenuItem(R.id.action_popup_close);
		idle();
		return activity;
	}

	public static SharedPreferences prefs() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	public static String pref(int keyId) {
		// A missing key reads as "", so callers can compare strings without null checks.
		return prefs().getString(RuntimeEnvironment.getApplication().getString(keyId), "");
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, while the app's AsyncTasks work on their own threads. */
	public static void waitUntil(BooleanSupplier condition) {
		// Deadline 60 s from now; once it passes, the assertTrue below fails the test.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			pause();
		}
	}

	/**
	 * Waits for the app's AsyncTasks to end and runs the main looper until it is empty, so that no task outlives its
	 * test. The pool is asked again after a pause, as a task that the looper has just started may not count yet.
	 */
	public static void finishTasks() {
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		final BooleanSupplier poolQuiet = () -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
		// pause() always returns true; it sits inside the && chain only to sleep 20 ms between the
		// two pool checks.
		waitUntil(() -> poolQuiet.getAsBoolean() && pause() && poolQuiet.getAsBoolean() && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/**
	 * Returns true only so it can be chained inside boolean conditions.
	 */
	private static boolean pause() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// The failure message names the resource entry of the missing id.
		assertTrue("no view " + activity.getResources().getResourceEntryName(id), view != null);
		view.performClick();
		idle();
	}

	/**
	 * Sets the text without idling the looper; the click that usually follows does the idling.
	 */
	public static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
