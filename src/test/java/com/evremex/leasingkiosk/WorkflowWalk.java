package com.evremex.leasingkiosk;

import static com.evremex.leasingkiosk.Kiosk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.evremex.leasingkiosk.database.dataclasses.Unit;
import com.evremex.leasingkiosk.views.login.LoginActivity;
import com.evremex.leasingkiosk.views.main.MainActivity;
import com.evremex.leasingkiosk.views.workflow.WorkflowRootFragment;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import leasingbackend.LeasingBackend;

/**
 * Test walk: the seeded guest logs in on the configured kiosk and the workflow (MainActivity) opens and loads.
 */
public final class WorkflowWalk {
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
		waitUntil(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Logs in as the seeded guest, starts MainActivity as LoginActivity asked and waits for the workflow's loads. */
	public static MainActivity enterWorkflow(LeasingBackend backend) {
		Intent intent = loginIntent(backend);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		waitForLoads(activity);
		return activity;
	}

	/** Waits until the root's loading dialog is gone and the units are listed. */
	public static void waitForLoads(MainActivity activity) {
		final WorkflowRootFragment root = root(activity);
		waitUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return (dialog == null || !dialog.isShowing()) && !root.getUnitList().isEmpty();
		});
	}

	public static WorkflowRootFragment root(MainActivity activity) {
		return (WorkflowRootFragment) activity.getFragmentManager().findFragmentByTag("workflow_root");
	}

	/** The unit selection tab's list (inside its pull-to-refresh view). */
	public static ListView unitList(MainActivity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.refresh_view)).getRefreshableView();
	}

	/** Taps the unit's row in the unit selection tab's list (the tab must be showing). */
	public static void chooseUnit(MainActivity activity, String unitCode) {
		ListView list = unitList(activity);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Unit && unitCode.equals(((Unit) item).getCode())) {
				list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
				idle();
				assertEquals(unitCode, root(activity).getGuestCard().getSelectedUnitCode());
				return;
			}
		}
		assertTrue("no unit " + unitCode, false);
	}
}
