/*
 * Drives the application information tab through Robolectric against a fresh LeasingBackend for
 * each test, reaching the tab through WorkflowWalk and the unit selection step. The helpers type
 * into fields, pick spinner entries by their text, work the date-picker dialog through its
 * buttons, and save through the menu action. save waits for the saved toast, so stored and
 * guestCard always read back, through the app's own ApplicationInfoWs and GuestCardInfoWs calls,
 * data that has already been written. The walked-in applicant's prospect code is p0000101 in these
 * tests, and the read-backs use it.
 */
package com.evremex.leasingkiosk.views.workflow;

import static com.evremex.leasingkiosk.Kiosk.*;
import static com.evremex.leasingkiosk.WorkflowWalk.root;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evremex.leasingkiosk.Kiosk;
import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.WorkflowWalk;
import com.evremex.leasingkiosk.database.dao.SourceTable;
import com.evremex.leasingkiosk.database.dataclasses.Application;
import com.evremex.leasingkiosk.database.dataclasses.Vehicle;
import com.evremex.leasingkiosk.views.login.LoginActivity;
import com.evremex.leasingkiosk.views.main.MainActivity;
import com.evremex.leasingkiosk.views.workflow.WorkflowRootFragment.WorkflowTabButton;
import com.evremex.leasingkiosk.webservices.ApplicationInfoWs;
import com.evremex.leasingkiosk.webservices.GuestCardInfoWs;
import com.evremex.leasingkiosk.widget.tabbutton.TabButton.TabButtonState;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import leasingbackend.LeasingBackend;

/** The application information tab (main applicant, pets, vehicles, occupants, save) against the back end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ApplicationInfoJobsTest {
	private static final String P = "txt_fragment_workflow_tab_app_info_";
	private LeasingBackend mBackend;

	@Before
	public void startBackend() throws Exception {
		// Each test gets its own back end, so prospect codes and stored data start from the same
		// state every time.
		mBackend = LeasingBackend.start(0);
	}

	@After
	public void stopBackend() {
		// App tasks are finished before the back end stops.
		finishTasks();
		mBackend.stop();
	}

	@Test
	public void mainApplicantIsFilledWithPickersAndSpinnersAndTheBannerTellsWhatIsMissing() throws Exception {
		// enterWorkflow logs in as the walked-in guest, and openTab then picks unit 101 and opens
		// the tab.
		MainActivity a = openTab(WorkflowWalk.enterWorkflow(mBackend));
		// pre-filled from the guest's login, names and email locked
		assertEquals("Ann", text(a, R.id.txt_fragment_workflow_tab_app_info_personal_first_name));
		assertEquals("ann.lee@example.com", text(a, R.id.txt_fragment_workflow_tab_app_info_personal_email));
		assertEquals("555-0100", text(a, R.id.txt_fragment_workflow_tab_app_info_personal_phone));
		assertFalse(a.findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_first_name).isEnabled());
		fillApplicant(a);
		pickDate(a, R.id.txt_fragment_workflow_tab_app_info_address_residency_from, 2020, 0, 15);
		pickDate(a, R.id.txt_fragment_workflow_tab_app_info_screening_date_of_birth, 1990, 4, 3);
		// The picker month is zero-based and the field shows month-day-year with month+1: picking
		// (2019, 2, 1) displays 3-1-2019.
		pickDate(a, R.id.txt_fragment_workflow_tab_app_info_employment_start_date, 2019, 2, 1);
		assertEquals("3-1-2019", text(a, R.id.txt_fragment_workflow_tab_app_info_employment_start_date));
		// The picker's negative button empties the field, which leaves the employer start date
		// missing for the next save.
		clearDate(a, R.id.txt_fragment_workflow_tab_app_info_employment_start_date);
		assertEquals("", text(a, R.id.txt_fragment_workflow_tab_app_info_employment_start_date));
		select(a, R.id.spinner_fragment_workflow_tab_app_info_work_with, "Bob Jones");
		select(a, R.id.spinner_fragment_workflow_tab_app_info_hear_about_us, "Referral");

		// a missing required field: saved, but the banner stays up, the label turns red and the tab stays incomplete
		save(a);
		// The save still goes through and assigns a prospect code, even though a required field is
		// empty.
		assertEquals("p0000101", root(a).getProspectCode());
		assertEquals(a.getString(R.string.caption_root_missing_required_fields), bannerTitle(a));
		assertEquals(Color.RED, ((TextView) a.findViewById(R.id.lbl_fragment_workflow_tab_app_info_employment_start_date)).getCurrentTextColor());
		assertEquals(TabButtonState.INCOMPLETE, root(a).getTabState(WorkflowTabButton.APPLICATION_INFORMATION));

		// Re-picking the date fills the last missing field, so the next save clears the banner.
		pickDate(a, R.id.txt_fragment_workflow_tab_app_info_employment_start_date, 2019, 2, 1);
		// reserved items of two types, two garages and one storage locker, go with the save
		root(a).getGuestCard().addRentableItems("GAR", "G12");
		root(a).getGuestCard().addRentableItems("GAR", "G13");
		root(a).getGuestCard().addRentableItems("STO", "S1");
		root(a).getGuestCard().setRentableItemQuantity("GAR", 2);
		root(a).getGuestCard().setRentableItemQuantity("STO", 1);
		save(a);
		assertNull(bannerTitle(a));
		assertEquals(TabButtonState.COMPLETED, root(a).getTabState(WorkflowTabButton.APPLICATION_INFORMATION));
		Application stored = stored(a, "p0000101");
		assertEquals("12 Elm St", stored.getCurrentAddressLine1());
		assertEquals("IL", stored.getCurrentAddressState());
		assertEquals(950.0, stored.getCurrentAddressMonthlyRent(), 0.001);
		assertEquals(1990, stored.getDateOfBirth().get(Calendar.YEAR));
		// The month is read back zero-based, as it was picked.
		assertEquals(2, stored.getEmployerStartDate().get(Calendar.MONTH));
		GuestCardInfoWs card = guestCard(a, "p0000101");
		assertEquals("Bob Jones", card.getGuestCard().getAgent());
		assertEquals("Referral", card.getGuestCard().getSource());
		assertEquals(2, card.getGuestCard().getRentableItems("GAR").size());
		assertEquals(1, card.getGuestCard().getRentableItems("STO").size());
	}

	@Test
	public void guestCardApplicantIsPrefilledAndGetsAProspectCodeOnceThePersonalInformationIsThere() {
		// Guest card login with a name and email but no phone.
		LoginActivity login = Kiosk.configuredLogin(mBackend);
		click(login, R.id.btn_activity_login_mode_guest_card);
		type(login, R.id.txt_activity_login_guest_card_first_name, "Mia");
		type(login, R.id.txt_activity_login_guest_card_last_name, "Cho");
		type(login, R.id.txt_activity_login_guest_card_email_address, "mia@example.com");
		click(login, R.id.btn_activity_login_guest_card);
		// The intent the login started is used to build the main activity by hand.
		Intent next = shadowOf(login).getNextStartedActivity();
		MainActivity a = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		WorkflowWalk.waitForLoads(a);
		openTab(a);
		assertEquals("Mia", text(a, R.id.txt_fragment_workflow_tab_app_info_personal_first_name));
		assertEquals("mia@example.com", text(a, R.id.txt_fragment_workflow_tab_app_info_personal_email));

		// no phone: nothing is sent
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.action_workflow_app_info_save);
		idle();
		assertEquals(a.getString(R.string.msg_personal_information_required), ShadowToast.getTextOfLatestToast());
		assertEquals(Color.RED, ((TextView) a.findViewById(R.id.lbl_fragment_workflow_tab_app_info_personal_phone)).getCurrentTextColor());
		// With no phone nothing reaches the back end, so there is no prospect code yet.
		assertTrue(root(a).getProspectCode() == null || root(a).getProspectCode().isEmpty());

		type(a, R.id.txt_fragment_workflow_tab_app_info_personal_phone, "555-0199");
		save(a);
		// Once a phone is given the save gets a code, but the banner stays because the address and
		// the other fields are still empty.
		assertTrue(root(a).getProspectCode().length() > 0);
		assertEquals(a.getString(R.string.caption_root_missing_required_fields), bannerTitle(a));
	}

	@Test
	public void petsAndVehiclesAreAddedUpToTheLimitDeletedAndSaved() throws Exception {
		MainActivity a = openTab(WorkflowWalk.enterWorkflow(mBackend));
		LinearLayout pets = (LinearLayout) a.findViewById(R.id.root_fragment_workflow_tab_app_inf_pet);
		View addPet = a.findViewById(R.id.btn_fragment_workflow_tab_app_info_add_pet);
		// Five clicks reach the pet limit, and the add button disappears at five rows.
		for (int i = 0; i < 5; i++) {
			click(a, R.id.btn_fragment_workflow_tab_app_info_add_pet);
		}
		assertEquals(5, pets.getChildCount());
		assertEquals(View.GONE, addPet.getVisibility());
		for (int i = 0; i < 3; i++) {
			// Deleting at index 1 three times takes 5 rows to 2; the rows after it shift up each
			// time, so index 1 always exists.
			pets.getChildAt(1).findViewById(R.id.btn_list_item_pet_delete).performClick();
		}
		assertEquals(2, pets.getChildCount());
		assertEquals(View.VISIBLE, addPet.getVisibility());
		fillPet(pets.getChildAt(0), "Rex");
		fillPet(pets.getChildAt(1), "Tom");

		LinearLayout vehicles = (LinearLayout) a.findViewById(R.id.root_fragment_workflow_tab_app_inf_vehicle);
		View addVehicle = a.findViewById(R.id.btn_fragment_workflow_tab_app_info_add_vehicle);
		// Two vehicles reach the limit; one delete brings the add button back.
		click(a, R.id.btn_fragment_workflow_tab_app_info_add_vehicle);
		click(a, R.id.btn_fragment_workflow_tab_app_info_add_vehicle);
		assertEquals(View.GONE, addVehicle.getVisibility());
		vehicles.getChildAt(1).findViewById(R.id.btn_list_item_vehicle_delete).performClick();
		assertEquals(1, vehicles.getChildCount());
		assertEquals(View.VISIBLE, addVehicle.getVisibility());
		fillVehicle(vehicles.getChildAt(0), "CA");
		save(a);

		Application stored = stored(a, "p0000101");
		assertEquals(2, stored.getPets().size());
		// The read-back keeps the order of the rows on screen, so the second pet is at index 1.
		assertEquals("Tom", stored.getPets().get(1).getName());
		assertEquals(1, stored.getVehicles().size());
		assertEquals("CA", stored.getVehicles().get(0).getState());
	}

	/** Slips: rows redrawn from saved data had a state spinner with no adapter and delete buttons with no listener. */
	@Test
	public void leavingTheTabKeepsWhatWasTypedAndRedrawnRowsKeepTheirStateAndDelete() throws Exception {
		MainActivity a = openTab(WorkflowWalk.enterWorkflow(mBackend));
		type(a, R.id.txt_fragment_workflow_tab_app_info_address_reason_for_moving, "More room");
		for (int i = 0; i < 2; i++) {
			click(a, R.id.btn_fragment_workflow_tab_app_info_add_pet);
			click(a, R.id.btn_fragment_workflow_tab_app_info_add_vehicle);
		}
		fillPet(((ViewGroup) a.findViewById(R.id.root_fragment_workflow_tab_app_inf_pet)).getChildAt(0), "Mango");
		fillPet(((ViewGroup) a.findViewById(R.id.root_fragment_workflow_tab_app_inf_pet)).getChildAt(1), "Pepper");
		fillVehicle(((ViewGroup) a.findViewById(R.id.root_fragment_workflow_tab_app_inf_vehicle)).getChildAt(0), "CA");
		fillVehicle(((ViewGroup) a.findViewById(R.id.root_fragment_workflow_tab_app_inf_vehicle)).getChildAt(1), "WI");
		// Going to unit selection and back redraws the tab from the data it holds.
		leaveAndReturn(a);

		// each row keeps its own values (rows share view ids, so none may restore state from the parent)
		assertEquals("More room", text(a, R.id.txt_fragment_workflow_tab_app_info_address_reason_for_moving));
		LinearLayout pets = (LinearLayout) a.findViewById(R.id.root_fragment_workflow_tab_app_inf_pet);
		LinearLayout vehicles = (LinearLayout) a.findViewById(R.id.root_fragment_workflow_tab_app_inf_vehicle);
		assertEquals("Mango", ((TextView) pets.getChildAt(0).findViewById(R.id.txt_list_item_pet_name)).getText().toString());
		assertEquals("Pepper", ((TextView) pets.getChildAt(1).findViewById(R.id.txt_list_item_pet_name)).getText().toString());
		assertEquals("CA", ((Spinner) vehicles.getChildAt(0).findViewById(R.id.spinner_list_item_vehicle_state)).getSelectedItem());
		assertEquals("WI", ((Spinner) vehicles.getChildAt(1).findViewById(R.id.spinner_list_item_vehicle_state)).getSelectedItem());
		// The redrawn rows must save what they show.
		save(a);
		Application stored = stored(a, "p0000101");
		assertEquals("Mango", stored.getPets().get(0).getName());
		assertEquals(2, stored.getVehicles().size());
		assertEquals("CA", stored.getVehicles().get(0).getState());

		// The second return draws the rows from saved data; deleting at index 0 twice empties both
		// lists, and the save stores the empty lists.
		leaveAndReturn(a);
		pets = (LinearLayout) a.findViewById(R.id.root_fragment_workflow_tab_app_inf_pet);
		vehicles = (LinearLayout) a.findViewById(R.id.root_fragment_workflow_tab_app_inf_vehicle);
		assertEquals("Pepper", ((TextView) pets.getChildAt(1).findViewById(R.id.txt_list_item_pet_name)).getText().toString());
		for (int i = 0; i < 2; i++) {
			pets.getChildAt(0).findViewById(R.id.btn_list_item_pet_delete).performClick();
			vehicles.getChildAt(0).findViewById(R.id.btn_list_item_vehicle_delete).performClick();
		}
		assertEquals(0, pets.getChildCount());
		assertEquals(0, vehicles.getChildCount());
		save(a);
		stored = stored(a, "p0000101");
		assertEquals(0, stored.getPets().size());
		assertEquals(0, stored.getVehicles().size());
	}

	/** Slip: a stored agent or source was replaced by the first entry when the lists arrived after the form was filled. */
	@Test
	public void storedAgentAndSourceStaySelectedWhenTheListsArriveLate() {
		MainActivity a = openTab(WorkflowWalk.enterWorkflow(mBackend));
		select(a, R.id.spinner_fragment_workflow_tab_app_info_work_with, "Bob Jones");
		select(a, R.id.spinner_fragment_workflow_tab_app_info_hear_about_us, "Referral");
		click(a, R.id.btn_fragment_workflow_root_unit_selection_tab);
		// the kiosk's cache has no sources for the property: the tab fetches the lists again
		SourceTable sources = new SourceTable(a);
		sources.open();
		sources.deleteSourcesWithPropertyCode(root(a).getProperty().getCode());
		sources.close();
		click(a, R.id.btn_fragment_workflow_root_application_information_tab);
		final Spinner source = (Spinner) a.findViewById(R.id.spinner_fragment_workflow_tab_app_info_hear_about_us);
		// Waits until the refetched source list has its three entries before checking that the
		// earlier choices are still selected.
		waitUntil(() -> source.getAdapter() != null && source.getAdapter().getCount() == 3);
		assertEquals("Referral", source.getSelectedItem());
		assertEquals("Bob Jones", ((Spinner) a.findViewById(R.id.spinner_fragment_workflow_tab_app_info_work_with)).getSelectedItem());
	}

	@Test
	public void occupantPopupChecksRequiredFieldsAndAddsTheOccupant() throws Exception {
		MainActivity a = openTab(WorkflowWalk.enterWorkflow(mBackend));
		click(a, R.id.btn_fragment_workflow_tab_app_info_add_occupants);
		type(a, R.id.txt_popup_add_occupant_first_name, "Sam");
		shadowOf(a).clickMenuItem(R.id.action_workflow_popup_add_occupant_done);
		// Done with only a first name marks the empty email label red, leaves the filled
		// first-name label black, and adds no row.
		idle();
		assertEquals(Color.RED, ((TextView) a.findViewById(R.id.lbl_popup_add_occupant_email)).getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) a.findViewById(R.id.lbl_popup_add_occupant_first_name)).getCurrentTextColor());
		assertEquals(0, occupantRows(a).getChildCount());

		fillOccupant(a);
		shadowOf(a).clickMenuItem(R.id.action_workflow_popup_add_occupant_done);
		idle();
		// A complete form closes the popup, so its fields leave the view tree.
		assertNull(a.findViewById(R.id.txt_popup_add_occupant_first_name));
		assertEquals(1, occupantRows(a).getChildCount());
		// Spinner position 1 in fillOccupant is the spouse relationship shown on the row.
		assertEquals(a.getString(R.string.occupant_relationship_spouse),
				((TextView) occupantRows(a).getChildAt(0).findViewById(R.id.lbl_list_item_occupant_relationship)).getText().toString());
		save(a);
		GuestCardInfoWs card = guestCard(a, "p0000101");
		assertEquals(1, card.getOccupants().size());
		String code = card.getOccupants().get(0).getProspectCode();
		assertEquals("Sam", stored(a, code).getFirstName());
		// the held occupant takes its prospect code, so the next save updates it instead of making another
		assertEquals(code, root(a).getOccupants().get(0).getProspectCode());
		// A second save keeps the same code on the guest card, so no duplicate occupant is
		// created.
		save(a);
		assertEquals(code, guestCard(a, "p0000101").getOccupants().get(0).getProspectCode());
	}

	/** Slip: editing an occupant showed rent and incomes in currency format, which the save stored as 0. */
	@Test
	public void occupantEditKeepsIncomesBackAsksBeforeDiscardingAndDeleteConfirms() throws Exception {
		MainActivity a = openTab(WorkflowWalk.enterWorkflow(mBackend));
		click(a, R.id.btn_fragment_workflow_tab_app_info_add_occupants);
		fillOccupant(a);
		shadowOf(a).clickMenuItem(R.id.action_workflow_popup_add_occupant_done);
		idle();

		tap(occupantRows(a).getChildAt(0), R.id.btn_list_item_occupant_edit);
		assertEquals("Sam", text(a, R.id.txt_popup_add_occupant_first_name));
		// The edit is confirmed without changes; the stored rent and incomes must still come back
		// as 1200, 3500 and 250.
		shadowOf(a).clickMenuItem(R.id.action_workflow_popup_add_occupant_done);
		idle();
		save(a);
		String code = guestCard(a, "p0000101").getOccupants().get(0).getProspectCode();
		Application occupant = stored(a, code);
		assertEquals(1200.0, occupant.getCurrentAddressMonthlyRent(), 0.001);
		assertEquals(3500.0, occupant.getEmployerMonthlyIncome(), 0.001);
		assertEquals(250.0, occupant.getAdditionalIncome(), 0.001);
		assertEquals("Peoria", occupant.getEmployerAddressCity());

		// Back asks first; continuing discards the edit and keeps the occupant as it was
		tap(occupantRows(a).getChildAt(0), R.id.btn_list_item_occupant_edit);
		type(a, R.id.txt_popup_add_occupant_first_name, "Max");
		// Back with an unsaved change asks first; the positive button discards the change and
		// closes the popup.
		a.onBackPressed();
		idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.dialog_unsaved_changes_will_be_lost), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(a.findViewById(R.id.txt_popup_add_occupant_first_name));
		assertEquals(1, occupantRows(a).getChildCount());
		assertEquals("Sam", ((TextView) occupantRows(a).getChildAt(0).findViewById(R.id.lbl_list_item_occupant_first_name)).getText().toString());

		// delete asks for confirmation: cancel keeps the row, continue removes it
		tap(occupantRows(a).getChildAt(0), R.id.btn_list_item_occupant_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, occupantRows(a).getChildCount());
		tap(occupantRows(a).getChildAt(0), R.id.btn_list_item_occupant_delete);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, occupantRows(a).getChildCount());
		// After the delete, the save removes the occupant from the guest card.
		save(a);
		assertEquals(0, guestCard(a, "p0000101").getOccupants().size());
	}

	// ---- walks and readers

	/** Chooses unit 101 and opens the application information tab. */
	private static MainActivity openTab(MainActivity a) {
		// chooseUnit picks the unit first, and only then is the information tab clicked.
		WorkflowWalk.chooseUnit(a, "101");
		click(a, R.id.btn_fragment_workflow_root_application_information_tab);
		return a;
	}

	private static void leaveAndReturn(MainActivity a) {
		// Switching to unit selection and back rebuilds the information tab's view.
		click(a, R.id.btn_fragment_workflow_root_unit_selection_tab);
		click(a, R.id.btn_fragment_workflow_root_application_information_tab);
	}

	private static void save(MainActivity a) {
		// The toast is reset so that the wait ends only on the saved toast from this click, not on
		// one from an earlier save.
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.action_workflow_app_info_save);
		waitUntil(() -> ShadowToast.showedToast(a.getString(R.string.msg_applicaiton_saved)));
	}

	private static String bannerTitle(MainActivity a) {
		// The title counts only while the banner is VISIBLE; otherwise the result is null.
		return a.findViewById(R.id.section_fragment_workflow_root_message_banner).getVisibility() == View.VISIBLE
				? text(a, R.id.lbl_fragment_workflow_root_message_banner_title) : null;
	}

	/**
	 * Dates and the work-with and source spinners are left out; tests pick them with pickDate and
	 * select.
	 */
	private static void fillApplicant(Activity a) {
		type(a, R.id.txt_fragment_workflow_tab_app_info_address_1, "12 Elm St");
		type(a, R.id.txt_fragment_workflow_tab_app_info_address_city, "Springfield");
		select(a, R.id.spinner_fragment_workflow_tab_app_info_address_state, "IL");
		type(a, R.id.txt_fragment_workflow_tab_app_info_address_zip, "62701");
		type(a, R.id.txt_fragment_workflow_tab_app_info_address_monthly_rent, "950");
		type(a, R.id.txt_fragment_workflow_tab_app_info_address_reason_for_moving, "Closer to work");
		type(a, R.id.txt_fragment_workflow_tab_app_info_employment_name, "Acme");
		type(a, R.id.txt_fragment_workflow_tab_app_info_employment_monthly_income, "4200");
		type(a, R.id.txt_fragment_workflow_tab_app_info_screening_ssn, "123-45-6789");
	}

	private static void fillOccupant(Activity a) {
		type(a, R.id.txt_popup_add_occupant_first_name, "Sam");
		type(a, R.id.txt_popup_add_occupant_last_name, "Lee");
		type(a, R.id.txt_popup_add_occupant_phone, "555-0101");
		type(a, R.id.txt_popup_add_occupant_email, "sam@example.com");
		type(a, R.id.txt_popup_add_occupant_address_monthly_rent, "1200");
		type(a, R.id.txt_popup_add_occupant_employment_monthly_income, "3500");
		type(a, R.id.txt_popup_add_occupant_employment_add_income, "250");
		type(a, R.id.txt_popup_add_occupant_employment_city, "Peoria");
		((Spinner) a.findViewById(R.id.spinner_popup_add_occupant_relationship)).setSelection(1);
	}

	private static void fillPet(View row, String name) {
		((TextView) row.findViewById(R.id.txt_list_item_pet_name)).setText(name);
		((TextView) row.findViewById(R.id.txt_list_item_pet_type)).setText("Dog");
		((TextView) row.findViewById(R.id.txt_list_item_pet_age)).setText("3");
	}

	private static void fillVehicle(View row, String state) {
		((TextView) row.findViewById(R.id.txt_list_item_vehicle_make)).setText("Ford");
		((TextView) row.findViewById(R.id.txt_list_item_vehicle_model)).setText("Focus");
		((TextView) row.findViewById(R.id.txt_list_item_vehicle_year)).setText("2018");
		((TextView) row.findViewById(R.id.txt_list_item_vehicle_color)).setText("Blue");
		((TextView) row.findViewById(R.id.txt_list_item_vehicle_license_plate)).setText("7ABC123");
		// Selects the entry equal to the state; with no match the selection is left as it was and
		// nothing fails, unlike select.
		Spinner spinner = (Spinner) row.findViewById(R.id.spinner_list_item_vehicle_state);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (state.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
			}
		}
	}

	private static LinearLayout occupantRows(Activity a) {
		return (LinearLayout) a.findViewById(R.id.root_fragment_workflow_tab_app_info_add_occupants);
	}

	private static void tap(View parent, int id) {
		// idle runs whatever the click posted, such as opening a popup or showing a dialog.
		parent.findViewById(id).performClick();
		idle();
	}

	private static void select(Activity a, int id, String item) {
		Spinner spinner = (Spinner) a.findViewById(id);
		for (int i = 0; i < spinner.getCount(); i++) {
			// The first entry equal to the text is chosen, and the loop returns at once.
			if (item.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				return;
			}
		}
		// A missing entry fails with the item named in the message.
		assertTrue("no " + item, false);
	}

	/** Taps a date field, sets the picker and presses its save button. */
	private static void pickDate(Activity a, int id, int year, int month, int day) {
		click(a, id);
		// The latest dialog is assumed to be the date picker that the field click opened; its
		// positive button saves the date.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		datePicker(dialog.getWindow().getDecorView()).updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Taps a date field and presses the picker's clear button. */
	private static void clearDate(Activity a, int id) {
		click(a, id);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	/**
	 * Depth-first search through the view tree; it returns the first DatePicker found, or null
	 * when there is none.
	 */
	private static DatePicker datePicker(View view) {
		if (view instanceof DatePicker) {
			return (DatePicker) view;
		}
		// A view that is not a ViewGroup ends the loop at once, since it has no children.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			DatePicker found = datePicker(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** What the back end stored for a prospect, read with the app's own ApplicationInfo call. */
	private static Application stored(Activity a, String prospectCode) throws Exception {
		// The request carries only the prospect code, and the call runs on the test thread.
		Application application = new Application();
		application.setProspectCode(prospectCode);
		ApplicationInfoWs ws = new ApplicationInfoWs();
		ws.setApplication(application);
		ws.applicationInfo(a);
		// Returns whatever application the call leaves in the web service.
		return ws.getApplication();
	}

	private static GuestCardInfoWs guestCard(Activity a, String prospectCode) throws Exception {
		// The web service itself is returned, so callers can read both the guest card and its
		// occupants.
		GuestCardInfoWs ws = new GuestCardInfoWs();
		ws.setProspectCode(prospectCode);
		ws.guestCardInfo(a);
		return ws;
	}
}
