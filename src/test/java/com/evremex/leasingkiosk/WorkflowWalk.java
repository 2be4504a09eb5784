/*
 * Takes a test from a configured login screen into MainActivity. loginIntent signs in the seeded
 * guest and captures the intent LoginActivity started. enterWorkflow builds MainActivity from that
 * intent, and waitForLoads polls until the root fragment lists units with no dialog showing.
 * chooseUnit then taps a unit row in whichever list is visible and checks that the guest card
 * recorded the choice.
 */
package com.evremex.leasingkiosk;

import static com.evremex.leasingkiosk.Kiosk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.evremex.leasingkiosk.database.dataclasses.Unit;
import com.evremex.leasingkiosk.views.login.LoginActivity;
import com.evremex.leasingkiosk.views.main.MainActivity;
import com.evremex.leasingkiosk.views.workflow.WorkflowRootFragment;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshListView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import leasingbackend.LeasingBackend;

/**
 * Test walk: the seeded guest logs in on the configured kiosk and the workflow (MainActivity) opens and loads.
 */
public final class WorkflowWalk {
	/**
	 * The seeded guest's account, which the back end accepts for login.
	 */
	public static final String GUEST_EMAIL = "ann.lee@example.com";
	public static final String GUEST_PASSWORD = "welcome1";

	private WorkflowWalk() {
	}

	/** Logs in as the seeded guest and returns the intent LoginActivity started (MainActivity's). */
	public static Intent loginIntent(LeasingBackend backend) {
		LoginActivity login = Kiosk.configuredLogin(backend);
		type(login, R.id.txt_activity_login_email, GUEST_EMAIL);
		type(login, R.id.txt_activity_login_password, GUEST_PASSWORD);
		click(login, R.id.btn_activity_login_login);
		final Intent[] next = new Intent[1];
		// The intent is stored the moment it appears, because getNextStartedActivity hands each
		// started intent out once; the one-element array lets the lambda write it.
		waitUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Logs in as the seeded guest, starts MainActivity as LoginActivity asked and waits for the workflow's loads. */
	public static MainActivity enterWorkflow(LeasingBackend backend) {
		Intent intent = loginIntent(backend);
		// Robolectric records started activities without running them, so the test builds
		// MainActivity from the recorded intent.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitForLoads(activity);
		return activity;
	}

	/**
	 * Waits until the root's loading dialog is gone, the units are listed and the unit selection tab has
	 * settled on its site map (the seeded property has one; in landscape the summary then lists the units).
	 */
	public static void waitForLoads(MainActivity activity) {
		final WorkflowRootFragment root = root(activity);
		// Done when the latest dialog is absent or hidden, the root has units, and the site map
		// section is absent or visible.
		waitUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			View map = activity.findViewById(R.id.section_fragment_workflow_tab_unit_selection_map);
			return (dialog == null || !dialog.isShowing()) && !root.getUnitList().isEmpty()
					&& (map == null || map.getVisibility() == View.VISIBLE);
		});
	}

	public static WorkflowRootFragment root(MainActivity activity) {
		return (WorkflowRootFragment) activity.getFragmentManager().findFragmentByTag("workflow_root");
	}

	/** The unit selection tab's list (inside its pull-to-refresh view). */
	public static ListView unitList(MainActivity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.refresh_view)).getRefreshableView();
	}

	/** The summary pane's compact unit list (shown beside the site map in landscape). */
	public static ListView summaryUnitList(MainActivity activity) {
		return (ListView) activity.findViewById(R.id.list_fragment_workflow_tab_summary_unit);
	}

	/**
	 * Taps the unit's row in the unit list that is showing: the summary's compact list beside the site map
	 * (landscape), else the unit selection tab's list.
	 */
	public static void chooseUnit(MainActivity activity, String unitCode) {
		// The summary's list is preferred when shown; isShown is true only if the list and all its
		// ancestors are visible.
		ListView list = summaryUnitList(activity).isShown() ? summaryUnitList(activity) : unitList(activity);
		assertTrue("no unit list showing", list.isShown());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Unit && unitCode.equals(((Unit) item).getCode())) {
				// Scrolls the row into view first, as a person would.
				list.setSelection(i);
				// Gives the list 100 ms of looper time to scroll and lay out the selected row.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				// Child indexes count from the first visible position. If the row is still not
				// laid out, a fresh view from the adapter is clicked instead.
				View row = list.getChildAt(i - list.getFirstVisiblePosition());
				list.performItemClick(row != null ? row : list.getAdapter().getView(i, null, list), i, i);
				idle();
				// The tap must reach the guest card's selected unit code.
				assertEquals(unitCode, root(activity).getGuestCard().getSelectedUnitCode());
				return;
			}
		}
		// Reached only when no Unit row has the code.
		assertTrue("no unit " + unitCode, false);
	}
}
