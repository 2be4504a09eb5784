package com.evremex.leasingkiosk.views.login;

import static com.evremex.leasingkiosk.Kiosk.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evremex.leasingkiosk.Kiosk;
import com.evremex.leasingkiosk.R;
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
public class LoginJobsTest {
	private LeasingBackend mBackend;

	@Before
	public void startBackend() throws Exception {
		mBackend = LeasingBackend.start(0);
	}

	@After
	public void stopBackend() {
		mBackend.stop();
	}

	@Test
	public void guestCardOpensWorkflowForDefaultProperty() {
		LoginActivity activity = Kiosk.configuredLogin(mBackend);
		click(activity, R.id.btn_activity_login_mode_guest_card);
		type(activity, R.id.txt_activity_login_guest_card_first_name, "Ann");
		type(activity, R.id.txt_activity_login_guest_card_last_name, "Lee");
		type(activity, R.id.txt_activity_login_guest_card_email_address, "ann@example.com");
		click(activity, R.id.btn_activity_login_guest_card);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(pref(R.string.key_default_voyager_property_code), next.getStringExtra("KeyMainActivityProperty"));
		assertEquals("Ann", pref(R.string.key_guest_first_name));
	}
}
