/*
 * Starts the kiosk's workflow screen. On first creation it builds the workflow root fragment from
 * the intent's two codes and places it in the frame; afterwards it handles the options menu's
 * logout and the back key. Back goes first to a visible popup that implements BackKeyListener,
 * then to the fragment back stack, and only then to the default handling, which finishes the
 * activity.
 */
package com.evremex.leasingkiosk.views.main;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.views.workflow.WorkflowRootFragment;

/**
 * Hosts the workflow after login or registration. LoginActivity starts it with the property and
 * prospect codes as String extras and FLAG_ACTIVITY_CLEAR_TOP, so finishing returns to the login
 * screen.
 */
public class MainActivity extends Activity {
	/**
	 * These names must match the keys the starting intent uses; getStringExtra returns null for a
	 * missing key, and that null is passed to the fragment unchanged.
	 */
	private static final String KEY_PROPERTY = "KeyMainActivityProperty";
	private static final String KEY_PROSPECT = "KeyMainActivityProspect";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// The framework restores the fragment itself when the activity is re-created.
		if (savedInstanceState == null) {
			// Both codes must be set before the root's onActivityCreated, which starts the loading
			// chain with them.
			WorkflowRootFragment fragment = new WorkflowRootFragment();
			fragment.setPropertyCode(getIntent().getStringExtra(KEY_PROPERTY));
			fragment.setProspectCode(getIntent().getStringExtra(KEY_PROSPECT));
			// Not on the back stack: the root's hidePopup pops the whole back stack.
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.frame_activity_main, fragment, "workflow_root");
			ft.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_main_logout:
			// Ends the workflow; the login screen below it resets its own fields.
			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Offers the key to the shown popup first; the default handling runs only when it does not
	 * consume it.
	 */
	@Override
	public void onBackPressed() {
		Fragment popup = getFragmentManager().findFragmentById(R.id.popup_fragment_workflow_root);
		if (offerBackKey(popup))
			return;

		// Newer platforms finish the activity here instead of popping the framework fragment back
		// stack, which holds the shown popup.
		if (getFragmentManager().popBackStackImmediate())
			return;
		super.onBackPressed();
	}

	/**
	 * All three checks run before onBackPressed is called. A popup that is detached, hidden or not
	 * a BackKeyListener never sees the key, and a null fragment fails the instanceof test.
	 */
	private boolean offerBackKey(Fragment fragment) {
		return (fragment instanceof BackKeyListener) && fragment.isAdded() && fragment.isVisible()
				&& ((BackKeyListener) fragment).onBackPressed();
	}
}
