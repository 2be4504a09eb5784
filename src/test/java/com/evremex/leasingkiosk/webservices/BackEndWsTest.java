package com.evremex.leasingkiosk.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dataclasses.Application;
import com.evremex.leasingkiosk.database.dataclasses.GuestCard;
import com.evremex.leasingkiosk.database.dataclasses.Pet;
import com.evremex.leasingkiosk.database.dataclasses.UnitPricing;
import com.evremex.leasingkiosk.database.dataclasses.Website;
import com.evremex.leasingkiosk.webservices.WebServiceUtil.WebServiceErrorCode;

import java.util.ArrayList;
import java.util.Calendar;

import leasingbackend.LeasingBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own web-service classes against the replacement back end (stubs/webservice), set up as the settings screens do. */
@RunWith(RobolectricTestRunner.class)
public class BackEndWsTest
{
	private LeasingBackend mBackend;
	private Context mContext;

	@Before
	public void setUp() throws Exception
	{
		mBackend = LeasingBackend.start(0);
		mContext = RuntimeEnvironment.getApplication();
		mContext.getSharedPreferences(mContext.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
				.putString(mContext.getString(R.string.key_default_website_url), new Website(mBackend.getBaseUrl()).getFullUrl())
				.putString(mContext.getString(R.string.key_interface_username), "kiosk")
				.putString(mContext.getString(R.string.key_interface_password), "kiosk123")
				.putString(mContext.getString(R.string.key_default_database_server), "leasingdb")
				.putString(mContext.getString(R.string.key_default_database_name), "LeasingDemo")
				.putString(mContext.getString(R.string.key_default_database_platform), "SqlServer")
				.putString(mContext.getString(R.string.key_default_voyager_property_code), "p001").commit();
	}

	@After
	public void tearDown()
	{
		mBackend.stop();
	}

	@Test
	public void registeredGuestLogsInAndWrongPasswordIsRefused() throws Exception
	{
		RegisterWs register = new RegisterWs();
		register.setFirstName("Mia");
		register.setLastName("Park");
		register.setPhone("555-0123");
		register.setEmail("mia@example.com");
		register.setPassword("secret9");
		register.setSecurityQuestion("What is the name of your first pet?");
		register.setSecurityAnswer("Tom");
		register.register(mContext);
		assertEquals(WebServiceErrorCode.OK, register.getErrorCode());
		assertEquals("p001", register.getPropertyCode());

		GuestLoginWs login = new GuestLoginWs();
		login.setEmail("mia@example.com");
		login.setPassword("secret9");
		login.guestLogin(mContext);
		assertEquals(WebServiceErrorCode.OK, login.getErrorCode());
		assertEquals(register.getProspectCode(), login.getProspect().getProspectCode());
		assertEquals("Park", login.getProspect().getLastName());

		GuestLoginWs wrong = new GuestLoginWs();
		wrong.setEmail("mia@example.com");
		wrong.setPassword("secret8");
		wrong.guestLogin(mContext);
		assertEquals(WebServiceErrorCode.LoginError, wrong.getErrorCode());
	}

	@Test
	public void unitIsPricedForTermAndMoveInDate() throws Exception
	{
		UnitPricingWs pricing = new UnitPricingWs();
		pricing.setPropertyCode("p001");
		pricing.setUnitCode("101");
		pricing.unitPricing(mContext);
		assertEquals(WebServiceErrorCode.OK, pricing.getErrorCode());
		// seed.xml: unit 101 rents at 950, ready now; 12 months +0, 6 months +75; second week +10
		assertEquals(960.0, rent(pricing.getUnitPricingsList(), 12, 8), 0.001);
		assertEquals(1025.0, rent(pricing.getUnitPricingsList(), 6, 0), 0.001);
	}

	private static double rent(ArrayList<UnitPricing> matrix, int term, int daysFromNow)
	{
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, daysFromNow);
		for (UnitPricing price : matrix)
		{
			Calendar end = (Calendar) price.getEndDate().clone();
			end.add(Calendar.DAY_OF_MONTH, 1);
			if (price.getLeaseTerm() == term && !day.before(price.getStartDate()) && day.before(end))
			{
				return price.getRent();
			}
		}
		return -1;
	}

	@Test
	public void savedGuestCardApplicationComesBack() throws Exception
	{
		GuestCard card = new GuestCard();
		card.setSelectedPropertyCode("p001");
		card.setSelectedUnitCode("202");
		card.setExpectedMoveInDate(Calendar.getInstance());
		card.setLeaseTerm(12);
		card.setRentableItemQuantity("GAR", 1);
		card.addRentableItems("GAR", "G13");
		Application applicant = new Application();
		applicant.setFirstName("Lou");
		applicant.setLastName("Reyes");
		applicant.setEmployerMonthlyIncome(5200);
		Pet pet = new Pet();
		pet.setType("Cat");
		pet.setName("Miso");
		applicant.addPet(pet);
		Application spouse = new Application();
		spouse.setRelationship(Application.OccupantRelationship.SPOUSE);
		spouse.setFirstName("Kim");
		spouse.setLastName("Reyes");
		ArrayList<Application> occupants = new ArrayList<Application>();
		occupants.add(spouse);
		SaveGuestCardApplicationWs save = new SaveGuestCardApplicationWs();
		save.setGuestCard(card);
		save.setApplication(applicant);
		save.setOccupants(occupants);
		save.saveGuestCardApplication(mContext);
		assertEquals(WebServiceErrorCode.OK, save.getErrorCode());

		GuestCardInfoWs info = new GuestCardInfoWs();
		info.setProspectCode(save.getProspectCode());
		info.guestCardInfo(mContext);
		assertEquals(WebServiceErrorCode.OK, info.getErrorCode());
		assertEquals("202", info.getGuestCard().getSelectedUnitCode());
		assertEquals(1295.0, info.getGuestCard().getQuotedRent(), 0.001); // priced by the back end
		assertTrue(info.getGuestCard().getRentableItems("GAR").contains("G13"));
		assertEquals(save.getProspectCode(), info.getMainApplicant().getProspectCode());
		assertEquals(Application.OccupantRelationship.SPOUSE, info.getOccupants().get(0).getRelationship());

		ApplicationInfoWs application = new ApplicationInfoWs();
		application.setApplication(info.getMainApplicant());
		application.applicationInfo(mContext);
		assertEquals(WebServiceErrorCode.OK, application.getErrorCode());
		assertEquals("Lou", info.getMainApplicant().getFirstName());
		assertEquals(5200.0, info.getMainApplicant().getEmployerMonthlyIncome(), 0.001);
		assertEquals("Miso", info.getMainApplicant().getPets().get(0).getName());
	}
}
