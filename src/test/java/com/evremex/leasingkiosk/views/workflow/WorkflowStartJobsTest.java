package com.evremex.leasingkiosk.views.workflow;

import static com.evremex.leasingkiosk.Kiosk.*;
import static com.evremex.leasingkiosk.WorkflowWalk.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dao.PropertyTable;
import com.evremex.leasingkiosk.database.dataclasses.Property;
import com.evremex.leasingkiosk.views.main.MainActivity;
import com.evremex.leasingkiosk.widget.tabbutton.TabButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import leasingbackend.LeasingBackend;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class WorkflowStartJobsTest {
	private LeasingBackend mBackend;

	@Before
	public void startBackend() throws Exception {
		mBackend = LeasingBackend.start(0);
	}

	@After
	public void stopBackend() {
		mBackend.stop();
	}

	/** Issue 4: the activity LoginActivity starts shows the workflow's five tabs; logout returns to login. */
	@Test
	public void mainActivityShowsWorkflowAndLogsOut() {
		MainActivity a = enterWorkflow(mBackend);
		int[] tabs = { R.id.btn_fragment_workflow_root_unit_selection_tab, R.id.btn_fragment_workflow_root_rental_options_tab,
				R.id.btn_fragment_workflow_root_application_information_tab, R.id.btn_fragment_workflow_root_application_fees_tab,
				R.id.btn_fragment_workflow_root_lease_creation_tab };
		for (int id : tabs)
			assertTrue(a.findViewById(id) instanceof TabButton);
		assertTrue(a.findViewById(R.id.refresh_view).isShown());
		shadowOf(a).clickMenuItem(R.id.action_main_logout);
		assertTrue(a.isFinishing());
	}

	/** Slip: the property table got the old (empty) Property; now it holds the fetched one. */
	@Test
	public void enteringWorkflowStoresFetchedProperty() {
		MainActivity a = enterWorkflow(mBackend);
		PropertyTable table = new PropertyTable(a);
		table.open();
		Property p = table.getPropertyWithCode("p001");
		table.close();
		assertEquals("Maple Court", p.getName());
		assertTrue(p.getDescription().startsWith("Garden apartments"));
		assertTrue(p.getSitemapImageUrl().length() > 0);
	}
}
