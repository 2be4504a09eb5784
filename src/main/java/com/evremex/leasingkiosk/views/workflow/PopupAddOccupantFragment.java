/*
 * Runs a popup form for adding or editing one occupant's Application record. The form is filled
 * from the record, the user picks three dates through DatePickerFragment, and Done copies every
 * field back and hands the record to the caller fragment. The three setters must be called before
 * the fragment starts. onCreate then snapshots the record so that Cancel or Back can hand the
 * untouched copy back. Date choices come back through updateDate and clearDate, which write both
 * the record and a label, and saveApplication later re-reads those labels, so the labels are what
 * actually reach the record on save.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dataclasses.Application;
import com.evremex.leasingkiosk.database.dataclasses.Application.OccupantRelationship;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.util.SimpleDialog;
import com.evremex.leasingkiosk.views.workflow.DatePickerFragment.DatePickerCallerContext;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Add occupant dialog fragment
 */
public class PopupAddOccupantFragment extends Fragment implements DatePickerFragment.DatePickerCaller, BackKeyListener
{
	/**
	 * The record being edited; onCreate replaces it with a blank Application if none was set, and
	 * saveApplication fills it from the form and passes it to the caller fragment.
	 */
	private Application					mApplication;
	/**
	 * Receives the finished occupant through addOccupant on Done, or addOccupant or
	 * updateOccupantList on discard; every one of those paths calls it without a null check, so it
	 * must be set before the menu or back key can act.
	 */
	private TabApplicationInformationFragment mCallerFragment;
	/**
	 * Copy of mApplication taken in onCreate before any edits; on discard it is passed back only
	 * when it already has a non-empty first and last name, so an occupant that existed before
	 * editing is handed back in its pre-edit state while a new blank one is simply dropped.
	 */
	private Application					mOriginalApplication;
	/**
	 * Used to size the popup in onCreateView and to hide it on save, discard and onDestroy; it
	 * must be set before onCreateView runs or the resize call fails.
	 */
	private PopupController				mPopupController;

	/**
	 * A single watcher instance is attached to both phone fields, which lets onDestroy detach it
	 * from each using this same reference.
	 */
	private final TextWatcher mPhoneNumberFormatter = new PhoneNumberFormattingTextWatcher();

	/**
	 * Sets the application object
	 * 
	 * @param application the application object
	 */
	public void setApplication(Application application)
	{
		// Must be called before onCreate; if it is not, onCreate substitutes an empty record and
		// the snapshot in mOriginalApplication is taken from that empty record.
		mApplication = application;
	}

	/**
	 * Sets the popup controller
	 * 
	 * @param popupController the controller used to show the popup UI
	 */
	public void setPopupController(PopupController popupController)
	{
		mPopupController = popupController;
	}

	/**
	 * Sets the caller fragment
	 * 
	 * @param callerFragment the parent fragment
	 */
	public void setCallerFragment(TabApplicationInformationFragment callerFragment)
	{
		// Must be set before Done, Cancel or Back is used, since each of those paths calls into it
		// directly.
		mCallerFragment = callerFragment;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Retaining the instance below matters because mApplication, mPopupController and
		// mCallerFragment are only set through setters and are never written to the saved-state
		// Bundle, so a freshly recreated fragment would have them all null.
		super.onCreate(savedInstanceState);

		/*
		 * If possible, we want to retain all the fragment instances after a configuration change.
		 */
		setRetainInstance(true);

		// set the option menu
		setHasOptionsMenu(true);

		// create an empty application instance if none was passed in
		if (mApplication == null)
			mApplication = new Application();
		
		// create a copy of the application in case the user chooses to cancel the operation
		mOriginalApplication = new Application(mApplication);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
	 * android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// resize the popup
		mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 850), Formatter.fromDipToPixel(getActivity(), 800));

		// inflate the view
		View v = inflater.inflate(R.layout.popup_add_occupant, null);

		// populate the list of states
		String[] stateList = getResources().getStringArray(R.array.us_states);

		// One adapter backs all three state spinners, so their positions mean the same entries;
		// saveApplication and refreshUi both map positions through the same us_states array, which
		// makes that array's order the link between stored state strings and spinner selections.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, stateList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner currentState = (Spinner)v.findViewById(R.id.spinner_popup_add_occupant_address_state);
		currentState.setAdapter(adapter);

		Spinner employmentState = (Spinner)v.findViewById(R.id.spinner_popup_add_occupant_employment_state);
		employmentState.setAdapter(adapter);

		Spinner licenseState = (Spinner)v.findViewById(R.id.spinner_popup_add_occupant_screening_drivers_license_state);
		licenseState.setAdapter(adapter);

		// populate the list of relationship options
		String[] relationshipList = getResources().getStringArray(R.array.occupant_relationship);

		// The order of the occupant_relationship entries must match the index mapping used in
		// saveApplication and refreshUi: position 0 roommate, 1 spouse, 2 guarantor, 3 other;
		// reordering the array silently changes which relationship is saved.
		ArrayAdapter<String> relationshipAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, relationshipList);
		relationshipAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner relationshipSpinner = (Spinner)v.findViewById(R.id.spinner_popup_add_occupant_relationship);
		relationshipSpinner.setAdapter(relationshipAdapter);
		relationshipAdapter.notifyDataSetChanged();

		// show date picker for current address residency from date
		v.findViewById(R.id.lbl_popup_add_occupant_address_residency_from).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each picker is seeded with the record's current date and tagged with a caller
				// context; it reports back through updateDate, or clearDate when the user clears
				// it, and that context decides which record field and label change.
				DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.setTitle(getString(R.string.dialog_title_residency_from));
				newFragment.setCalendar(mApplication.getCurrentAddressStartDate());
				newFragment.setCancelable(true);
				newFragment.setClearable(true);
				newFragment.setCallerContext(DatePickerCallerContext.CURRENT_ADDRESS_RESIDENCY_FROM);
				newFragment.setCallerFragment(PopupAddOccupantFragment.this);
				newFragment.show(getFragmentManager(), "dialog");
			}
		});

		// show date picker for employment start date
		v.findViewById(R.id.txt_popup_add_occupant_employment_start_date).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same pattern as the residency picker, with EMPLOYMENT_START_DATE routing the
				// result to the employment start date field and label.
				DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.setTitle(getString(R.string.dialog_title_employment_start_date));
				newFragment.setCalendar(mApplication.getEmployerStartDate());
				newFragment.setCancelable(true);
				newFragment.setClearable(true);
				newFragment.setCallerContext(DatePickerCallerContext.EMPLOYMENT_START_DATE);
				newFragment.setCallerFragment(PopupAddOccupantFragment.this);
				newFragment.show(getFragmentManager(), "dialog");
			}
		});

		// show date picker for date of birth
		v.findViewById(R.id.lbl_popup_add_occupant_screening_date_of_birth).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Same pattern again; DATE_OF_BIRTH routes the result to the date of birth field
				// and label.
				DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.setTitle(getString(R.string.dialog_title_date_of_birth));
				newFragment.setCalendar(mApplication.getDateOfBirth());
				newFragment.setCancelable(true);
				newFragment.setClearable(true);
				newFragment.setCallerContext(DatePickerCallerContext.DATE_OF_BIRTH);
				newFragment.setCallerFragment(PopupAddOccupantFragment.this);
				newFragment.show(getFragmentManager(), "dialog");
			}
		});
		
		// attach phone number formatter to the relevant fields
		((EditText)v.findViewById(R.id.txt_popup_add_occupant_phone)).addTextChangedListener(mPhoneNumberFormatter);
		((EditText)v.findViewById(R.id.txt_popup_add_occupant_employment_phone)).addTextChangedListener(mPhoneNumberFormatter);

		// The view is only populated later in onActivityCreated, because refreshUi reads
		// everything through getView(), which returns this view only after onCreateView has
		// returned.
		return v;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// refreshUi overwrites the form from mApplication here, so what the form shows is what the
		// record holds, not unsaved typing; the record only changes on save or through the date
		// callbacks.
		super.onActivityCreated(savedInstanceState);

		// refresh the UI
		refreshUi();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// The popup is hidden here as well as on save and discard, so it goes away however the
		// fragment is destroyed.
		super.onDestroy();
		
		// release resources
		mPopupController.hidePopup();
		
		// getView() can be null if the view was never created, so the watcher removal is guarded
		// while hidePopup above still runs.
		if (getView() != null)
		{
			((EditText)getView().findViewById(R.id.txt_popup_add_occupant_phone)).removeTextChangedListener(mPhoneNumberFormatter);
			((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_phone)).removeTextChangedListener(mPhoneNumberFormatter);
		}
	}
	
	/*
     * (non-Javadoc)
     * @see com.evremex.leasingkiosk.util.BackKeyListener#onBackPressed()
     */
	@Override
    public boolean onBackPressed()
    {
        // hide the soft keyboard
	    Common.hideSoftKeyboard(getView());

        // pop up dialog
        SimpleDialog.createWarningDialog(getActivity(), "", getString(R.string.dialog_unsaved_changes_will_be_lost), getString(R.string.txt_continue), getString(R.string.cancel),
            new DialogInterface.OnClickListener()
            {
                // Continue discards the edits: it pops the back stack up to and including the
                // entry named "add_occupant", so the transaction that showed this fragment must
                // have been added under that name. It then hides the popup and returns the
                // snapshot to the caller when it has both names, otherwise it only asks the caller
                // to refresh its list.
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // remove the fragment
                    getFragmentManager().popBackStack("add_occupant", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    
                    // hide the popup
                    mPopupController.hidePopup();
                    
                    // add or update the occupant list
                    if (mOriginalApplication.getFirstName().length() > 0 && mOriginalApplication.getLastName().length() > 0)
                        mCallerFragment.addOccupant(mOriginalApplication);
                    else
                        mCallerFragment.updateOccupantList();
                }
            }, 
            new DialogInterface.OnClickListener()
            {
                // Dismissing the warning leaves the form open with its edits intact; onBackPressed
                // still returns true, so the back press is consumed either way.
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // dismiss the dialog
                    dialog.dismiss();
                }
            });                             
        
	    // handled
	    return true;
    }

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// provide the menu option
		inflater.inflate(R.menu.workflow_popup_add_occupant, menu);

		return;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Hides every menu item other than cancel and done, including items contributed by the
		// host activity or other fragments, so only these two actions are usable while the popup
		// is showing.
		for (int counter = 0; counter < menu.size(); counter++)
		{
			if (menu.getItem(counter).getItemId() != R.id.action_workflow_popup_add_occupant_cancel && menu.getItem(counter).getItemId() != R.id.action_workflow_popup_add_occupant_done)
				menu.getItem(counter).setVisible(false);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Stays true for this fragment's own two items; only other ids defer to the superclass
		// result.
		boolean handled = true;

		switch (item.getItemId())
		{
			// Same confirm-then-discard flow as onBackPressed, with the same named back stack pop
			// and snapshot handoff.
			case R.id.action_workflow_popup_add_occupant_cancel:
				// hide the soft keyboard
				Common.hideSoftKeyboard(getView());

				// pop up dialog
				SimpleDialog.createWarningDialog(getActivity(), "", getString(R.string.dialog_unsaved_changes_will_be_lost), getString(R.string.txt_continue), getString(R.string.cancel),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// remove the fragment
								getFragmentManager().popBackStack("add_occupant", FragmentManager.POP_BACK_STACK_INCLUSIVE);
								
								// hide the popup
								mPopupController.hidePopup();
								
								// add or update the occupant list
								if (mOriginalApplication.getFirstName().length() > 0 && mOriginalApplication.getLastName().length() > 0)
									mCallerFragment.addOccupant(mOriginalApplication);
								else
									mCallerFragment.updateOccupantList();
							}
						}, 
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// dismiss the dialog
								dialog.dismiss();
							}
						});				
				break;
			// Done requires only first name, last name, phone and email; every other field is
			// optional and is saved as entered.
			case R.id.action_workflow_popup_add_occupant_done:
				// hide the soft keyboard
				Common.hideSoftKeyboard(getView());

				// check for errors
				EditText firstNameTxt = (EditText)getView().findViewById(R.id.txt_popup_add_occupant_first_name);
				EditText lastNameTxt = (EditText)getView().findViewById(R.id.txt_popup_add_occupant_last_name);
				EditText phoneTxt = (EditText)getView().findViewById(R.id.txt_popup_add_occupant_phone);
				EditText emailTxt = (EditText)getView().findViewById(R.id.txt_popup_add_occupant_email);

				// Trimming here means a field holding only spaces counts as empty, but
				// saveApplication re-reads the untrimmed text, so a value such as " Ann " is
				// stored with its spaces.
				String firstName = firstNameTxt.getText().toString().trim();
				String lastName = lastNameTxt.getText().toString().trim();
				String phone = phoneTxt.getText().toString().trim();
				String email = emailTxt.getText().toString().trim();

				if (firstName.length() > 0 && lastName.length() > 0 && phone.length() > 0 && email.length() > 0)
				{
					// save the application data
					saveApplication();
				}
				else
				{
					// Fields are checked bottom-up, email first and first name last, so the last
					// requestFocus wins and focus lands on the topmost empty field; for example,
					// with last name and email both empty, the cursor ends in the last name box
					// while both labels turn red.
					TextView firstNameLbl = (TextView)getView().findViewById(R.id.lbl_popup_add_occupant_first_name);
					TextView lastNameLbl = (TextView)getView().findViewById(R.id.lbl_popup_add_occupant_last_name);
					TextView phoneLbl = (TextView)getView().findViewById(R.id.lbl_popup_add_occupant_phone);
					TextView emailLbl = (TextView)getView().findViewById(R.id.lbl_popup_add_occupant_email);

					// display an appropriate notification message
					if (email.length() == 0)
					{
						emailLbl.setTextColor(Color.RED);
						emailTxt.requestFocus();
						Common.showSoftKeyboard(emailTxt);
					}
					else
					{
						// Labels of fields that now pass are reset to black, clearing a red mark
						// left by an earlier failed attempt.
						emailLbl.setTextColor(Color.BLACK);
					}

					if (phone.length() == 0)
					{
						phoneLbl.setTextColor(Color.RED);
						phoneTxt.requestFocus();
						Common.showSoftKeyboard(phoneTxt);
					}
					else
					{
						phoneLbl.setTextColor(Color.BLACK);
					}

					if (lastName.length() == 0)
					{
						lastNameLbl.setTextColor(Color.RED);
						lastNameTxt.requestFocus();
						Common.showSoftKeyboard(lastNameTxt);
					}
					else
					{
						lastNameLbl.setTextColor(Color.BLACK);
					}

					if (firstName.length() == 0)
					{
						firstNameLbl.setTextColor(Color.RED);
						firstNameTxt.requestFocus();
						Common.showSoftKeyboard(firstNameTxt);
					}
					else
					{
						firstNameLbl.setTextColor(Color.BLACK);
					}

					// scroll to the top
					((ScrollView)getView().findViewById(R.id.root_popup_add_occupant)).smoothScrollTo(0, 0);
				}
				break;
			default:
				// Any item not owned by this fragment is left to the default handling, and its
				// result is returned unchanged.
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	/**
	 * Save the application data
	 */
	private void saveApplication()
	{
		// Text fields are copied verbatim from the form into mApplication; together with the
		// numeric, date and spinner reads below, the whole record is rebuilt from the view on each
		// save.
		mApplication.setFirstName(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_first_name)).getText().toString());
		mApplication.setLastName(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_last_name)).getText().toString());
		mApplication.setPhone(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_phone)).getText().toString());
		mApplication.setEmail(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_email)).getText().toString());
		mApplication.setCurrentAddressLine1(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_address_current_address_1)).getText().toString());
		mApplication.setCurrentAddressLine2(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_address_current_address_2)).getText().toString());
		mApplication.setCurrentAddressCity(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_address_city)).getText().toString());
		mApplication.setCurrentAddressZipCode(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_address_zip_code)).getText().toString());
		mApplication.setCurrentAddressReasonForMoving(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_address_reason_for_moving)).getText().toString());
		mApplication.setEmployerName(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employement_employer)).getText().toString());
		mApplication.setEmployerAddressLine1(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_address_1)).getText().toString());
		mApplication.setEmployerAddressLine2(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_address_2)).getText().toString());
		mApplication.setEmployerAddressCity(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_city)).getText().toString());
		mApplication.setEmployerAddressZipCode(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_zip_code)).getText().toString());
		mApplication.setEmployerPhone(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_phone)).getText().toString());
		mApplication.setEmployerJobTitle(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_job_title)).getText().toString());		
		mApplication.setAdditionalIncomeSource(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_add_income_source)).getText().toString());
		mApplication.setMaidenName(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_screening_maiden_name)).getText().toString());
		mApplication.setSocialSecurityNumber(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_screening_ssn)).getText().toString());
		mApplication.setDriversLicenseNumber(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_screening_drivers_license)).getText().toString());
		
		try
		{
			// Any parse failure stores 0.00; empty text and "1,200" both throw, while "1200.5" is
			// stored as 1200.5 and refreshUi shows it back as "1200.50".
			mApplication.setCurrentAddressMonthlyRent(Double.parseDouble(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_address_monthly_rent)).getText().toString()));
		}
		catch (Exception e)
		{
			// Storing 0.00 pairs with refreshUi, which shows only values above zero, so a blank or
			// invalid entry comes back as a blank field.
			mApplication.setCurrentAddressMonthlyRent(0.00);
		}
		
		try
		{
			mApplication.setEmployerMonthlyIncome(Double.parseDouble(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_monthly_income)).getText().toString()));
		}
		catch (Exception e)
		{
			mApplication.setEmployerMonthlyIncome(0.00);
		}
		
		try
		{
			mApplication.setAdditionalIncome(Double.parseDouble(((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_add_income)).getText().toString()));
		}
		catch (Exception e)
		{
			mApplication.setAdditionalIncome(0.00);
		}		

		// Dates are re-parsed from the label text with "-" as separator; the labels are written by
		// Formatter.fromCalendarToString in refreshUi and updateDate, so that method and
		// fromStringToCalendar must keep agreeing on the format.
		mApplication.setCurrentAddressStartDate(Formatter.fromStringToCalendar(((TextView)getView().findViewById(R.id.lbl_popup_add_occupant_address_residency_from)).getText().toString(), "-"));
		mApplication.setEmployerStartDate(Formatter.fromStringToCalendar(((TextView)getView().findViewById(R.id.txt_popup_add_occupant_employment_start_date)).getText().toString(), "-"));
		mApplication.setDateOfBirth(Formatter.fromStringToCalendar(((TextView)getView().findViewById(R.id.lbl_popup_add_occupant_screening_date_of_birth)).getText().toString(), "-"));

		// Every save empties the pet and vehicle lists on this record, so any previously attached
		// to it are not kept.
		mApplication.clearPets();
		mApplication.clearVehicles();

		String state;
		String[] stateList = getResources().getStringArray(R.array.us_states);
		int stateIndex;

		// Resetting state to empty before each spinner read means a position outside the array,
		// such as the -1 a Spinner reports with no selection, stores an empty string instead of
		// the previous spinner's state.
		state = "";
		stateIndex = ((Spinner)getView().findViewById(R.id.spinner_popup_add_occupant_address_state)).getSelectedItemPosition();
		// The stored value is trimmed, so padding in a us_states entry never reaches the record.
		if (stateIndex >= 0 && stateIndex < stateList.length)
			state = stateList[stateIndex].trim();

		mApplication.setCurrentAddressState(state);

		state = "";
		stateIndex = ((Spinner)getView().findViewById(R.id.spinner_popup_add_occupant_employment_state)).getSelectedItemPosition();
		if (stateIndex >= 0 && stateIndex < stateList.length)
			state = stateList[stateIndex].trim();

		mApplication.setEmployerAddressState(state);

		state = "";
		stateIndex = ((Spinner)getView().findViewById(R.id.spinner_popup_add_occupant_screening_drivers_license_state)).getSelectedItemPosition();
		if (stateIndex >= 0 && stateIndex < stateList.length)
			state = stateList[stateIndex].trim();

		mApplication.setDriversLicenseState(state);

		// save the relationship type
		OccupantRelationship relationship = OccupantRelationship.ROOMMATE;
		// Maps the spinner position back to the enum, inverse to the switch in refreshUi; a
		// position outside 0 to 3 keeps the ROOMMATE default.
		switch (((Spinner)getView().findViewById(R.id.spinner_popup_add_occupant_relationship)).getSelectedItemPosition())
		{
		case 0:
			relationship = OccupantRelationship.ROOMMATE;
			break;
		case 1:
			relationship = OccupantRelationship.SPOUSE;
			break;
		case 2:
			relationship = OccupantRelationship.GUARANTOR;
			break;
		case 3:
			relationship = OccupantRelationship.OTHER;
			break;
		default:
			break;
		}
		// After this the record goes to the caller, then this fragment is popped with a plain
		// popBackStack, unlike the named pop used by the discard paths.
		mApplication.setRelationship(relationship);

		// add the occupant to the list
		mCallerFragment.addOccupant(mApplication);

		// pop back stack to remove the dialog
		getFragmentManager().popBackStack();

		// dismiss the popup
		mPopupController.hidePopup();
	}

	/*
	 * Refresh the UI
	 */
	private void refreshUi()
	{
		// number format that saveApplication's Double.parseDouble reads back
		NumberFormat numberFormat = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
		
		// fill details
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_first_name)).setText(mApplication.getFirstName());
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_last_name)).setText(mApplication.getLastName());
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_phone)).setText(mApplication.getPhone());
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_email)).setText(mApplication.getEmail());

		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_address_current_address_1)).setText(mApplication.getCurrentAddressLine1());
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_address_current_address_2)).setText(mApplication.getCurrentAddressLine2());
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_address_city)).setText(mApplication.getCurrentAddressCity());
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_address_zip_code)).setText(mApplication.getCurrentAddressZipCode());
		((TextView)getView().findViewById(R.id.lbl_popup_add_occupant_address_residency_from)).setText(Formatter.fromCalendarToString(mApplication.getCurrentAddressStartDate()));
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_address_monthly_rent)).setText(mApplication.getCurrentAddressMonthlyRent() > 0.00 ? numberFormat.format(mApplication.getCurrentAddressMonthlyRent()) : "");
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_address_reason_for_moving)).setText(mApplication.getCurrentAddressReasonForMoving());

		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employement_employer)).setText(mApplication.getEmployerName());
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_address_1)).setText(mApplication.getEmployerAddressLine1());
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_address_2)).setText(mApplication.getEmployerAddressLine2());
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_city)).setText(mApplication.getEmployerAddressCity());
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_zip_code)).setText(mApplication.getEmployerAddressZipCode());
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_phone)).setText(mApplication.getEmployerPhone());
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_job_title)).setText(mApplication.getEmployerJobTitle());
		((TextView)getView().findViewById(R.id.txt_popup_add_occupant_employment_start_date)).setText(Formatter.fromCalendarToString(mApplication.getEmployerStartDate()));
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_monthly_income)).setText(mApplication.getEmployerMonthlyIncome() > 0.00 ? numberFormat.format(mApplication.getEmployerMonthlyIncome()) : "");
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_add_income)).setText(mApplication.getAdditionalIncome() > 0.00 ? numberFormat.format(mApplication.getAdditionalIncome()) : "");
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_employment_add_income_source)).setText(mApplication.getAdditionalIncomeSource());
		((TextView)getView().findViewById(R.id.lbl_popup_add_occupant_screening_date_of_birth)).setText(Formatter.fromCalendarToString(mApplication.getDateOfBirth()));
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_screening_maiden_name)).setText(mApplication.getMaidenName());
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_screening_ssn)).setText(mApplication.getSocialSecurityNumber());
		((EditText)getView().findViewById(R.id.txt_popup_add_occupant_screening_drivers_license)).setText(mApplication.getDriversLicenseNumber());

		// refresh the state spinners
		String[] stateList = getResources().getStringArray(R.array.us_states);

		// Each index defaults to 0, so an empty or unknown stored state selects the first
		// us_states entry; saving a new occupant without touching a state spinner therefore stores
		// that first entry.
		int currentAddrStateIndex = 0, employerAddrStateIndex = 0, driversLicenseStateIndex = 0;
		// Matching ignores case, so a stored "ca" selects a "CA" entry; the loop never breaks, so
		// if two entries matched, the later one would be selected.
		for(int counter = 0; counter < stateList.length; counter++)
		{
			String state = stateList[counter];
			if (state.compareToIgnoreCase(mApplication.getCurrentAddressState()) == 0)
				currentAddrStateIndex = counter;
			if (state.compareToIgnoreCase(mApplication.getEmployerAddressState()) == 0)
				employerAddrStateIndex = counter;
			if (state.compareToIgnoreCase(mApplication.getDriversLicenseState()) == 0)
				driversLicenseStateIndex = counter;
		}

		((Spinner)getView().findViewById(R.id.spinner_popup_add_occupant_address_state)).setSelection(currentAddrStateIndex);
		((Spinner)getView().findViewById(R.id.spinner_popup_add_occupant_employment_state)).setSelection(employerAddrStateIndex);
		((Spinner)getView().findViewById(R.id.spinner_popup_add_occupant_screening_drivers_license_state)).setSelection(driversLicenseStateIndex);

		// select the occupant relationship from the spinner
		int relationshipIndex = 0;
		// Inverse of the mapping in saveApplication; any relationship not listed selects position
		// 0.
		switch (mApplication.getRelationship())
		{
		case ROOMMATE:
			relationshipIndex = 0;
			break;
		case SPOUSE:
			relationshipIndex = 1;
			break;
		case GUARANTOR:
			relationshipIndex = 2;
			break;
		case OTHER:
			relationshipIndex = 3;
			break;
		default:
			break;
		}

		((Spinner)getView().findViewById(R.id.spinner_popup_add_occupant_relationship)).setSelection(relationshipIndex);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.evremex.leasingkiosk.views.workflow.DatePickerFragment.DatePickerCaller#updateDate(com.evremex.
	 * leasingkiosk.views.workflow.DatePickerFragment.DatePickerCallerContext,
	 * java.util.Calendar)
	 */
	@Override
	public void updateDate(DatePickerCallerContext context, Calendar newDate)
	{
		// Keeps the record and its label in step; the label matters most, because saveApplication
		// re-parses the label text and replaces whatever date was set here.
		switch (context)
		{
		// The context comes from the tag set when the picker was opened, so each context must
		// match the field whose picker used it.
		case CURRENT_ADDRESS_RESIDENCY_FROM:
			mApplication.setCurrentAddressStartDate(newDate);
			((TextView)getView().findViewById(R.id.lbl_popup_add_occupant_address_residency_from)).setText(Formatter.fromCalendarToString(newDate));
			break;
		case EMPLOYMENT_START_DATE:
			mApplication.setEmployerStartDate(newDate);
			((TextView)getView().findViewById(R.id.txt_popup_add_occupant_employment_start_date)).setText(Formatter.fromCalendarToString(newDate));
			break;
		case DATE_OF_BIRTH:
			mApplication.setDateOfBirth(newDate);
			((TextView)getView().findViewById(R.id.lbl_popup_add_occupant_screening_date_of_birth)).setText(Formatter.fromCalendarToString(newDate));
			break;
		default:
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.evremex.leasingkiosk.views.workflow.DatePickerFragment.DatePickerCaller#clearDate(com.evremex.
	 * leasingkiosk.views.workflow.DatePickerFragment.DatePickerCallerContext)
	 */
	@Override
	public void clearDate(DatePickerCallerContext context)
	{
		// Nulls the record's date and blanks the label; on save, that blank label is what
		// fromStringToCalendar receives for the field.
		switch (context)
		{
		case CURRENT_ADDRESS_RESIDENCY_FROM:
			mApplication.setCurrentAddressStartDate(null);
			((TextView)getView().findViewById(R.id.lbl_popup_add_occupant_address_residency_from)).setText("");
			break;
		case EMPLOYMENT_START_DATE:
			mApplication.setEmployerStartDate(null);
			((TextView)getView().findViewById(R.id.txt_popup_add_occupant_employment_start_date)).setText("");
			break;
		case DATE_OF_BIRTH:
			mApplication.setDateOfBirth(null);
			((TextView)getView().findViewById(R.id.lbl_popup_add_occupant_screening_date_of_birth)).setText("");
			break;
		default:
			break;
		}
	}
}
