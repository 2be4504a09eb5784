package com.evremex.leasingkiosk.views.workflow;

import static com.evremex.leasingkiosk.Kiosk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.WorkflowWalk;
import com.evremex.leasingkiosk.database.dataclasses.Application;
import com.evremex.leasingkiosk.views.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import leasingbackend.LeasingBackend;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ApplicationInfoJobsTest {
	private LeasingBackend mBackend;

	@Before
	public void startBackend() throws Exception {
		mBackend = LeasingBackend.start(0);
	}

	@After
	public void stopBackend() {
		mBackend.stop();
	}

	/** Logs the seeded guest in, chooses unit 101 and opens the application information tab. */
	private MainActivity openTab() {
		MainActivity activity = WorkflowWalk.enterWorkflow(mBackend);
		WorkflowWalk.chooseUnit(activity, "101");
		click(activity, R.id.btn_fragment_workflow_root_application_information_tab);
		return activity;
	}

	@Test
	public void explore() {
		MainActivity activity = openTab();
		Application a = WorkflowWalk.root(activity).getMainApplicant();
		System.out.println("APP " + (a == null ? null : a.getFirstName() + "|" + a.getLastName() + "|" + a.getEmail() + "|" + a.getPhone() + "|" + a.getProspectCode() + "|" + a.getAgent()));
		System.out.println("FIELDS " + text(activity, R.id.txt_fragment_workflow_tab_app_info_personal_first_name) + "|" + text(activity, R.id.txt_fragment_workflow_tab_app_info_personal_phone) + "|" + text(activity, R.id.txt_fragment_workflow_tab_app_info_personal_email));
		android.widget.Spinner s = (android.widget.Spinner) activity.findViewById(R.id.spinner_fragment_workflow_tab_app_info_work_with);
		System.out.println("AGENTS " + (s.getAdapter() == null ? null : s.getAdapter().getCount()) + " sel " + s.getSelectedItem());
		System.out.println("STATE " + WorkflowWalk.root(activity).getTabState(WorkflowRootFragment.WorkflowTabButton.APPLICATION_INFORMATION));
	}
}
