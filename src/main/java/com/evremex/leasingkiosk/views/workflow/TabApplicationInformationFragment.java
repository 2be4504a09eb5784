/*
 * Runs the application-information tab of a multi-tab workflow. It fills a long form from an
 * Application held by the workflow root fragment, lets the user add pet rows, vehicle rows,
 * occupants and dates, and writes the form back into that Application. onActivityCreated loads
 * agent and source names, picks or creates the applicant and occupants, then calls refreshUi,
 * which builds the rows and spinner selections from the model. saveApplication copies the view
 * back on every pause and before each submit. onTabStateChanged enables or locks controls from the
 * root's tab state, and the date picker reports back through updateDate and clearDate.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dao.AgentTable;
import com.evremex.leasingkiosk.database.dao.SourceTable;
import com.evremex.leasingkiosk.database.dataclasses.Agent;
import com.evremex.leasingkiosk.database.dataclasses.Application;
import com.evremex.leasingkiosk.database.dataclasses.Pet;
import com.evremex.leasingkiosk.database.dataclasses.Source;
import com.evremex.leasingkiosk.database.dataclasses.Vehicle;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.util.SimpleDialog;
import com.evremex.leasingkiosk.views.workflow.DatePickerFragment.DatePickerCaller;
import com.evremex.leasingkiosk.views.workflow.DatePickerFragment.DatePickerCallerContext;
import com.evremex.leasingkiosk.views.workflow.WorkflowRootFragment.WorkflowTabButton;
import com.evremex.leasingkiosk.widget.tabbutton.TabButton.TabButtonState;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements DatePickerCaller so a DatePickerFragment can hand back a date, or a clear request,
 * tagged with a DatePickerCallerContext. It also implements BackKeyListener for back-key dispatch.
 * setRootFragment and setPopupController must be called before the fragment reaches
 * onActivityCreated, because that method, onPause and the click handlers use both objects
 * directly.
 */
public class TabApplicationInformationFragment extends Fragment implements DatePickerCaller, BackKeyListener {
    
    // private members
    private final TextWatcher mPhoneNumberFormatter = new PhoneNumberFormattingTextWatcher();

    /**
     * Workflow root that owns the state this tab reads and writes: property code, tab states, main
     * applicant, occupants, guest card, prospect code and the background tasks started from here.
     */
    private WorkflowRootFragment mRootFragment;

    /**
     * Agent display names in database order. This list is the live backing list of mAgentAdapter,
     * so spinner position x maps to mAgents.get(x) when saveApplication reads the selection back.
     */
    private final ArrayList<String> mAgents = new ArrayList<String>();

    /**
     * Created once, lazily, in updateAgentList and kept across view rebuilds because the instance
     * is retained; later updates only clear and refill mAgents and call notifyDataSetChanged.
     */
    private ArrayAdapter<String> mAgentAdapter;
    
    /**
     * Source descriptions backing mSourceAdapter; saveApplication maps the spinner position back
     * into this list the same way it does with mAgents.
     */
    private final ArrayList<String> mSources = new ArrayList<String>();

    private ArrayAdapter<String> mSourceAdapter;
    
    /**
     * Shows the popup area for the occupant form, tells onOptionsItemSelected whether a popup is
     * open, and has setupPopup called on it after every pause.
     */
    private PopupController mPopupController;
    
    /**
     * The applicant being edited. The empty Application created here only serves until
     * onActivityCreated replaces it with the root's main applicant or a newly prefilled one.
     */
    private Application mApplication = new Application();
    
    /**
     * Additional occupants listed under the form. It is final, so the same list object is refilled
     * from the root in onActivityCreated, changed by addOccupant and the row buttons, and passed
     * to the root in saveApplication.
     */
    private final ArrayList<Application> mOccupants = new ArrayList<Application>();
    
    /*
     * Setters for private members
     */

    public void setRootFragment(final WorkflowRootFragment fragment) {
        mRootFragment = fragment;
    }

    public void setPopupController(final PopupController popupController) {
        mPopupController = popupController;
    }
    
    /**
     * Reloads agents and sources for the current property code from the local tables and pushes
     * them into both spinners. It is the counterpart of the direct read in onActivityCreated,
     * which starts the root's property task instead of filling the spinners when either table is
     * empty. Each table read sits in its own try block, so a failed agent read still lets the
     * source read run. On failure the spinner is refreshed with whatever was collected, which is
     * an empty list if the read failed before addAll.
     */
    public void onPropertyInfoUpdateCompleted() {

        final AgentTable agentTable = new AgentTable(getActivity());
        final ArrayList<Agent> agentList = new ArrayList<Agent>();

        try {
            
            // attempt to open and get agents from database
            agentTable.open();
            // The property code comes from the root fragment, so only agents tied to the property
            // being worked on are listed.
            agentList.addAll(agentTable.getAgentsWithPropertyCode(mRootFragment.getProperty().getCode()));
            agentTable.close();
        }
        catch (final Exception e) {

            // report errors
            e.printStackTrace();
        }

        // update UI
        updateAgentList(agentList);

        // ------ 

        final SourceTable sourceTable = new SourceTable(getActivity());
        final ArrayList<Source> sourceList = new ArrayList<Source>();

        try {

            // attempt to open and get sources from database
            sourceTable.open();
            // Same property filter as for agents, applied to the source table.
            sourceList.addAll(sourceTable.getSourcesWithPropertyCode(mRootFragment.getProperty().getCode()));
            sourceTable.close();
        }
        catch (final Exception e) {

            // report errors
            e.printStackTrace();
        }

        // update UI
        updateSourceList(sourceList);
    }    
    
    /*
     * Fragment life cycle
     */
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Retaining the instance keeps mApplication, mOccupants and both adapters alive across
        // configuration changes while only the view is rebuilt, which is why onActivityCreated
        // repopulates every widget from the model.
        setRetainInstance(true);
        // Without this the framework would not call onCreateOptionsMenu, and the save action would
        // never appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // The add handlers below capture this view, the fragment root, to find their row
        // containers, rather than the button that was pressed.
        final View view = inflater.inflate(R.layout.fragment_workflow_tab_application_information, null);

        // occupants
        
        view.findViewById(R.id.btn_fragment_workflow_tab_app_info_add_occupants).setOnClickListener(new OnClickListener() {

            // Opens an empty Application in the occupant popup. The popup fragment replaces
            // whatever is in the popup container and is recorded on the back stack under the same
            // tag, so popping the back stack removes it again.
            @Override
            public void onClick(final View v) {

                // show popup
                mPopupController.showPopup();

                // show the add occupant form in the popup
                final PopupAddOccupantFragment fragment = new PopupAddOccupantFragment();
                fragment.setPopupController(mPopupController);
                fragment.setCallerFragment(TabApplicationInformationFragment.this);
                // A fresh Application marks this as a new occupant; the edit button in
                // updateOccupantList passes the existing occupant object instead.
                fragment.setApplication(new Application());
                final FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.popup_fragment_workflow_root, fragment, "add_occupant");
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.addToBackStack("add_occupant");
                ft.commit();
            }
        });

        // pets
        
        view.findViewById(R.id.btn_fragment_workflow_tab_app_info_add_pet).setOnClickListener(new OnClickListener() {

            // Appends one pet row and wires its delete button with a cap of five rows. The add
            // button hides itself when the count reaches five: the fifth press leaves five
            // children and hides it, and deleting a row shows it again through
            // setRowDeleteListener.
            @Override
            public void onClick(final View v) {

                // make a view for pets
                final View petView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.list_item_pet, null);
                // view is the fragment root captured from onCreateView, while v is the pressed add
                // button whose visibility is changed below.
                final LinearLayout petRoot =
                    (LinearLayout) view.findViewById(R.id.root_fragment_workflow_tab_app_inf_pet);
                petRoot.addView(petView);

                // add delete button functionality
                setRowDeleteListener(petView, R.id.btn_list_item_pet_delete, petRoot, 5, R.id.btn_fragment_workflow_tab_app_info_add_pet);

                // update button visibility
                if (petRoot.getChildCount() >= 5) {
                    v.setVisibility(View.GONE);
                }
            }
        });

        // vehicles

        view.findViewById(R.id.btn_fragment_workflow_tab_app_info_add_vehicle).setOnClickListener(new OnClickListener() {

            // Same pattern as the pet handler, with a cap of two rows. Each new vehicle row gets
            // its own adapter over the state array so its spinner can be populated, and
            // saveApplication maps the selected position back into that same array.
            @Override
            public void onClick(final View v) {

                // make a view for vehicles
                final View vehicleView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.list_item_vehicle, null);
                final LinearLayout vehicleRoot =
                    (LinearLayout) view.findViewById(R.id.root_fragment_workflow_tab_app_inf_vehicle);
                // The row is added before its spinner and delete button are wired, so the count
                // checked below already includes it.
                vehicleRoot.addView(vehicleView);

                // get states
                final String[] stateList = getResources().getStringArray(R.array.us_states);

                // populate state spinner for vehicle
                final ArrayAdapter<String> adapter =
                    new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, stateList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                ((Spinner) vehicleView.findViewById(R.id.spinner_list_item_vehicle_state)).setAdapter(adapter);

                // add delete button functionality
                setRowDeleteListener(vehicleView, R.id.btn_list_item_vehicle_delete, vehicleRoot, 2, R.id.btn_fragment_workflow_tab_app_info_add_vehicle);

                // update button visibility
                if (vehicleRoot.getChildCount() >= 2) {
                    // With the second vehicle row added the button stays hidden until a row is
                    // deleted.
                    v.setVisibility(View.GONE);
                }
            }
        });

        // bind phone number formatting
        ((EditText) view.findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_phone)).addTextChangedListener(this.mPhoneNumberFormatter);
        ((EditText) view.findViewById(R.id.txt_fragment_workflow_tab_app_info_emergency_phone)).addTextChangedListener(this.mPhoneNumberFormatter);
        ((EditText) view.findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_phone)).addTextChangedListener(this.mPhoneNumberFormatter);
        
        return view;
    }
    
    /**
     * Wires the state spinners and date fields, loads agents and sources, picks the applicant and
     * occupants, and finally calls refreshUi. The order matters: refreshUi reads mApplication,
     * mAgents and mSources to set the selections, so it must come after all three are filled. Any
     * selection made earlier inside updateAgentList or updateSourceList uses the mApplication
     * present at that moment, and refreshUi makes it again from the loaded applicant.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        
        // ------

        // get states
        final String[] stateList = getResources().getStringArray(R.array.us_states);

        // populate state spinner for current address
        final ArrayAdapter<String> adapter =
            new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, stateList);
        // One adapter over the read-only state array is shared by all four address spinners.
        // refreshUi and saveApplication both index into the same resource array, so spinner
        // positions and array positions line up.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_address_state)).setAdapter(adapter);

        // populate state spinner for employment address
        ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_employment_state)).setAdapter(adapter);

        // populate state spinner for driver's license address
        ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_screening_drivers_license_state)).setAdapter(adapter);

        // populate state spinner for emergency address
        ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_emergency_state)).setAdapter(adapter);

        // ------ residency from date

        // add handler to show the date picker dialog when the current address residency
        // date is touched
        getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_residency_from).setOnClickListener(
            new OnClickListener() {

                // Opens the picker only while the tab is neither DISABLED nor READONLY. The dialog
                // is seeded with the stored start date, can be cleared, and carries
                // CURRENT_ADDRESS_RESIDENCY_FROM so that updateDate or clearDate knows which field
                // to change.
                @Override
                public void onClick(final View v) {

                    if ((mRootFragment.getTabState(WorkflowTabButton.APPLICATION_INFORMATION) != TabButtonState.DISABLED)
                        && (mRootFragment.getTabState(WorkflowTabButton.APPLICATION_INFORMATION) != TabButtonState.READONLY)) {
                        
                        // create dialog
                        final DatePickerFragment dialog = new DatePickerFragment();
                        dialog.setTitle(getString(R.string.dialog_title_residency_from));
                        // Seeded from the model rather than from the label text; updateDate and
                        // clearDate keep the model and the label in step.
                        dialog.setCalendar(mApplication.getCurrentAddressStartDate());
                        dialog.setCancelable(true);
                        dialog.setClearable(true);
                        dialog.setCallerContext(DatePickerCallerContext.CURRENT_ADDRESS_RESIDENCY_FROM);
                        dialog.setCallerFragment(TabApplicationInformationFragment.this);
                        dialog.show(getFragmentManager(), "dialog");
                    }
                }
            });

        // ------ employment start date

        // add handler to show the date picker dialog when the employment start
        // date is touched
        getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_start_date).setOnClickListener(
            new OnClickListener() {

                // Same guard and setup as the residency picker, tagged EMPLOYMENT_START_DATE and
                // seeded with the stored employer start date.
                @Override
                public void onClick(final View v) {

                    if ((mRootFragment.getTabState(WorkflowTabButton.APPLICATION_INFORMATION) != TabButtonState.DISABLED)
                        && (mRootFragment.getTabState(WorkflowTabButton.APPLICATION_INFORMATION) != TabButtonState.READONLY)) {
                        
                        // create dialog
                        final DatePickerFragment dialog = new DatePickerFragment();
                        dialog.setTitle(getString(R.string.dialog_title_employment_start_date));
                        dialog.setCalendar(mApplication.getEmployerStartDate());
                        dialog.setCancelable(true);
                        dialog.setClearable(true);
                        dialog.setCallerContext(DatePickerCallerContext.EMPLOYMENT_START_DATE);
                        dialog.setCallerFragment(TabApplicationInformationFragment.this);
                        dialog.show(getFragmentManager(), "dialog");
                    }
                }
            });

        // ------ date of birth

        // add handler to show the date picker dialog when the date of birth
        // date is touched
        getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_screening_date_of_birth).setOnClickListener(
            new OnClickListener() {

                // Same guard and setup again, tagged DATE_OF_BIRTH and seeded with the stored date
                // of birth.
                @Override
                public void onClick(final View v) {

                    if ((mRootFragment.getTabState(WorkflowTabButton.APPLICATION_INFORMATION) != TabButtonState.DISABLED)
                        && (mRootFragment.getTabState(WorkflowTabButton.APPLICATION_INFORMATION) != TabButtonState.READONLY)) {
                        
                        // create dialog
                        final DatePickerFragment dialog = new DatePickerFragment();
                        dialog.setTitle(getString(R.string.dialog_title_date_of_birth));
                        dialog.setCalendar(mApplication.getDateOfBirth());
                        dialog.setCancelable(true);
                        dialog.setClearable(true);
                        dialog.setCallerContext(DatePickerCallerContext.DATE_OF_BIRTH);
                        dialog.setCallerFragment(TabApplicationInformationFragment.this);
                        dialog.show(getFragmentManager(), "dialog");
                    }
                }
            });
        
        // ------ other

        final ArrayList<Agent> agents = new ArrayList<Agent>();
        // Both lists start empty, so an exception anywhere in the block below leaves at least one
        // of them empty and sends the flow to the background fetch.
        final ArrayList<Source> sources = new ArrayList<Source>();

        // Both tables are read inside one try block. A failure in the agent read skips the source
        // read and leaves sources empty.
        try {

            // attempt to load agents and sources, if they don't exist
            // then we'll update in a background task
            final AgentTable agentTable = new AgentTable(getActivity());
            agentTable.open();
            agents.addAll(agentTable.getAgentsWithPropertyCode(mRootFragment.getProperty().getCode()));
            agentTable.close();
            final SourceTable sourceTable = new SourceTable(getActivity());
            sourceTable.open();
            sources.addAll(sourceTable.getSourcesWithPropertyCode(mRootFragment.getProperty().getCode()));
            sourceTable.close();
        }
        catch (final Exception e) {

            e.printStackTrace();
        }

        // An empty list from either table starts the root's PropertyInfoTask and leaves both
        // spinners untouched; only when both lists have entries are the spinners filled here.
        // Example: 3 agents and 0 sources still starts the task and shows neither list yet.
        if ((agents.size() == 0) || (sources.size() == 0)) {

            // fetch the latest agents and sources in the background
            mRootFragment.new PropertyInfoTask(true).execute();
        }
        else {
            
            updateAgentList(agents);
            updateSourceList(sources);
        }
        
        // ------ application
        
        this.mApplication = mRootFragment.getMainApplicant();
        
        // No main applicant exists yet, so a new one is started and its name, email and phone are
        // prefilled from the app's private preferences. A missing key yields an empty string.
        if (this.mApplication == null) {
            
            this.mApplication = new Application();
            
            // prepopulate data
            
            final SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
            
            this.mApplication.setFirstName(settings.getString(getString(R.string.key_guest_first_name), ""));
            this.mApplication.setLastName(settings.getString(getString(R.string.key_guest_last_name), ""));
            this.mApplication.setEmail(settings.getString(getString(R.string.key_guest_email), ""));
            this.mApplication.setPhone(settings.getString(getString(R.string.key_guest_phone), ""));
        }
        
        // ------ occupants
        
        this.mOccupants.clear();
        // The list is cleared and refilled rather than replaced, because mOccupants is final and
        // the same object is later passed back to the root.
        this.mOccupants.addAll(mRootFragment.getOccupants());
        
        // ------ UI
        
        refreshUi();
    }
    
    @Override
    public void onResume() {

        // The tab's enabled or locked state is applied again every time the fragment becomes
        // visible, after onActivityCreated has already filled the fields.
        super.onResume();
        
        // update UI for current state
        onTabStateChanged();
    }

    @Override
    public void onDestroyView() {
    	
    	// getView is checked because the listeners can only be removed from a view that still
    	// exists, and with a retained instance the watcher outlives each view.
    	if (getView() != null) {
    		
    		// unbind phone number formatting
    		((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_phone)).removeTextChangedListener(this.mPhoneNumberFormatter);
    		((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_emergency_phone)).removeTextChangedListener(this.mPhoneNumberFormatter);
    		((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_phone)).removeTextChangedListener(this.mPhoneNumberFormatter);
    	}
    	
        // The watcher is detached before the superclass tears the view down.
        super.onDestroyView();
    }

    @Override
    public void onPause() {

        super.onPause();
        
        // Every pause writes the form into mApplication and the root, so switching tabs or leaving
        // the screen keeps the edits. The view still exists at this point, which saveApplication
        // needs.
        saveApplication();
        
        // Called after the save, once the form values are stored.
        mPopupController.setupPopup();
    }

    /**
     * Returns false in every case and does no work of its own on the back key.
     */
    @Override
    public boolean onBackPressed() {
        
        return false;
    }

    /*
     * Menu functionality
     */

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        // Adds the save item. onPrepareOptionsMenu hides it again while the tab is locked.
        inflater.inflate(R.menu.workflow_app_info, menu);
    }

    /**
     * Runs whenever the menu is prepared, including after invalidateOptionsMenu in
     * onTabStateChanged. Only the save item is examined, and this method only ever hides it.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        
        // hide save option if the fragment is in a disabled or readonly state
        for (int x = 0; x < menu.size(); x++) {
            if (menu.getItem(x).getItemId() == R.id.action_workflow_app_info_save) {
                // READONLY and DISABLED are the two locked states. Every other tab state keeps
                // save visible.
                if ((mRootFragment.getTabState(WorkflowTabButton.APPLICATION_INFORMATION) == TabButtonState.READONLY)
                    || (mRootFragment.getTabState(WorkflowTabButton.APPLICATION_INFORMATION) == TabButtonState.DISABLED)) {
                    menu.getItem(x).setVisible(false);
                }
            }
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean result;

        // Save returns false and does nothing while a popup is showing; otherwise it validates and
        // submits and reports the item as handled. Every other item is passed to the superclass.
        switch (item.getItemId()) {
            case (R.id.action_workflow_app_info_save): {

                // Example: an occupant form is open in the popup and save is tapped; the result is
                // false and nothing is stored or sent.
                if (mPopupController.isPopupShowing()) {
                    result = false;
                }
                else {
                    // submit application
                    
                    submitApplication();

                    result = true;
                }
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
            }
        }

        return result;
    }
    
    // -------

    private void saveApplication() {

        // parse fields from the UI tab
        
        mApplication.setProspectCode(mRootFragment.getProspectCode());

        // saveApplication copies every text field, spinner, date label, pet row and vehicle row
        // into mApplication, then hands mApplication and mOccupants to the root. It overwrites
        // every field it covers, so a value set on mApplication elsewhere survives only if the
        // view shows it too.
        mApplication.setFirstName(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_personal_first_name)).getText().toString());
        mApplication.setLastName(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_personal_last_name)).getText().toString());
        mApplication.setPhone(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_personal_phone)).getText().toString());
        
        mApplication.setCurrentAddressLine1(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_address_1)).getText().toString());
        mApplication.setCurrentAddressLine2(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_address_2)).getText().toString());
        mApplication
            .setCurrentAddressCity(((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_city))
                .getText().toString());
        mApplication
            .setCurrentAddressZipCode(((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_zip))
                .getText().toString());
        mApplication.setCurrentAddressReasonForMoving(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_address_reason_for_moving)).getText().toString());
        
        mApplication
            .setEmployerName(((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_name))
                .getText().toString());
        mApplication.setEmployerAddressLine1(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_employment_address_1)).getText().toString());
        mApplication.setEmployerAddressLine2(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_employment_address_2)).getText().toString());
        mApplication
            .setEmployerAddressCity(((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_city))
                .getText().toString());
        mApplication
            .setEmployerAddressZipCode(((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_zip))
                .getText().toString());
        mApplication
            .setEmployerPhone(((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_phone))
                .getText().toString());
        mApplication
            .setEmployerJobTitle(((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_job_title))
                .getText().toString());
        mApplication.setAdditionalIncomeSource(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_employment_addl_income_source)).getText().toString());
        
        mApplication
            .setMaidenName(((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_screening_maiden_name))
                .getText().toString());
        mApplication.setSocialSecurityNumber(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_screening_ssn)).getText().toString());
        mApplication.setDriversLicenseNumber(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_screening_drivers_license)).getText().toString());
        
        mApplication.setEmergencyContactName(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_emergency_name)).getText().toString());
        mApplication.setEmergencyContactRelationship(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_emergency_relationship)).getText().toString());
        mApplication.setEmergencyContactPhone(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_emergency_phone)).getText().toString());
        mApplication.setEmergencyContactAddressLine1(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_emergency_address_1)).getText().toString());
        mApplication.setEmergencyContactAddressLine2(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_emergency_address_2)).getText().toString());
        mApplication.setEmergencyContactAddressCity(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_emergency_city)).getText().toString());
        mApplication.setEmergencyContactAddressZipCode(((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_emergency_zip)).getText().toString());
          
        // email address validation
        EditText emailEt = (EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_email);
        String email = emailEt.getText().toString();
        // An address that fails Patterns.EMAIL_ADDRESS is wiped from both the field and the model,
        // with a toast. An empty field fails the pattern as well, so a blank email also shows the
        // invalid-email message on each pause. Example: 'bob@' becomes '', and submitApplication
        // then refuses to send.
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
        	mApplication.setEmail(email);
        } else {
        	emailEt.setText("");
        	Toast.makeText(getActivity(), getString(R.string.msg_invalid_email), Toast.LENGTH_SHORT).show();
        	mApplication.setEmail("");
        }
        
        // Amounts that do not parse are stored as 0.0. An empty field or text such as '1,200'
        // throws NumberFormatException and lands in the catch, while '1200.50' is stored as
        // 1200.5. submitApplication treats 0.0 rent or income as missing.
        try {
            
            mApplication.setCurrentAddressMonthlyRent(Double.parseDouble(((EditText) getView().findViewById(
                R.id.txt_fragment_workflow_tab_app_info_address_monthly_rent)).getText().toString()));
        }
        catch (final Exception e) {
            
            mApplication.setCurrentAddressMonthlyRent(0.0);
        }
        
        // Monthly income follows the same parse-or-zero rule as rent.
        try {

            mApplication.setEmployerMonthlyIncome(Double.parseDouble(((EditText) getView().findViewById(
                R.id.txt_fragment_workflow_tab_app_info_employment_monthly_income)).getText().toString()));            
        }
        catch (final Exception e) {
            
            mApplication.setEmployerMonthlyIncome(0.0);
        }
        
        // Additional income follows the same rule, but submitApplication does not require it, so
        // 0.0 here raises no warning.
        try {
            
            mApplication.setAdditionalIncome(Double.parseDouble(((EditText) getView().findViewById(
                R.id.txt_fragment_workflow_tab_app_info_employment_addl_income)).getText().toString()));
        } 
        catch (final Exception e) {
            
            mApplication.setAdditionalIncome(0.0);
        }
        
        // The three dates are read back from the label text with '-' as the separator. Whatever
        // updateDate last wrote into each label is therefore what gets stored, and it replaces the
        // Calendar that updateDate set directly.
        mApplication.setCurrentAddressStartDate(Formatter.fromStringToCalendar(((TextView) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_residency_from)).getText().toString(), "-"));
        mApplication.setEmployerStartDate(Formatter.fromStringToCalendar(((TextView) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_start_date)).getText().toString(), "-"));
        mApplication.setDateOfBirth(Formatter.fromStringToCalendar(((TextView) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_screening_date_of_birth)).getText().toString(), "-"));
        
        // --------
        
        // add pets
        mApplication.clearPets();
        
        // Pets are rebuilt from scratch from the rows currently on screen, so a row removed with
        // its delete button is simply absent. Every row becomes a Pet, even a blank one, with age
        // and weight falling back to 0 and 0.0 when they do not parse.
        final LinearLayout petRoot = (LinearLayout) getView().findViewById(R.id.root_fragment_workflow_tab_app_inf_pet);
        
        for (int x = 0; x < petRoot.getChildCount(); x++) {
            
            final View petView = petRoot.getChildAt(x);

            Pet pet = new Pet();

            pet.setType(((EditText) petView.findViewById(R.id.txt_list_item_pet_type)).getText().toString());
            pet.setColor(((EditText) petView.findViewById(R.id.txt_list_item_pet_color)).getText().toString());
            pet.setName(((EditText) petView.findViewById(R.id.txt_list_item_pet_name)).getText().toString());
            
            try {

                // Example: age '3' gives 3, while '' or '3.5' throws and gives 0 through the
                // catch.
                pet.setAge(Integer.parseInt(((EditText) petView.findViewById(R.id.txt_list_item_pet_age)).getText().toString()));
            }
            catch (final Exception e) {

                pet.setAge(0);
            }

            try {

                // Weight follows the same rule: '12.5' gives 12.5 and an empty field gives 0.0.
                pet.setWeight(Double.parseDouble(((EditText) petView.findViewById(R.id.txt_list_item_pet_weight)).getText().toString()));
            }
            catch (final Exception e) {

                pet.setWeight(0.0);
            }

            mApplication.addPet(pet);
        }
        
        // --------
        
        // get states
        final String[] stateList = getResources().getStringArray(R.array.us_states);
        
        // add vehicles
        mApplication.clearVehicles();
        
        // Vehicles are rebuilt from their rows too, but unlike pets a row is kept only when all
        // six values are present.
        final LinearLayout vehicleRoot = (LinearLayout) getView().findViewById(R.id.root_fragment_workflow_tab_app_inf_vehicle);
        
        for (int x = 0; x < vehicleRoot.getChildCount(); x++) {
            
            final View vehicleView = vehicleRoot.getChildAt(x);

            Vehicle vehicle = new Vehicle();

            vehicle.setColor(((EditText) vehicleView.findViewById(R.id.txt_list_item_vehicle_color)).getText().toString());
            vehicle.setLicenseNumber(((EditText) vehicleView.findViewById(R.id.txt_list_item_vehicle_license_plate)).getText().toString());
            vehicle.setMake(((EditText) vehicleView.findViewById(R.id.txt_list_item_vehicle_make)).getText().toString());
            vehicle.setModel(((EditText) vehicleView.findViewById(R.id.txt_list_item_vehicle_model)).getText().toString());

            // The row's own spinner is read by position and mapped into the same state array its
            // adapter was built from.
            int index = ((Spinner) vehicleView.findViewById(R.id.spinner_list_item_vehicle_state)).getSelectedItemPosition();
            // A spinner with no selection reports -1, and the bounds check turns that into an
            // empty state, which then fails the completeness test below.
            vehicle.setState((index >= 0) && (index < stateList.length) ? stateList[index].trim() : "");

            try {
                
                // A year that fails to parse becomes 0 and fails the year > 0 test, so for example
                // 'abc' drops the whole vehicle.
                vehicle.setYear(Integer.parseInt(((EditText) vehicleView.findViewById(R.id.txt_list_item_vehicle_year)).getText().toString()));
            }
            catch (final Exception e) {
                
                vehicle.setYear(0);
            }

            // only keep vehicles with every field filled in
            if ((vehicle.getMake().length() > 0) && (vehicle.getModel().length() > 0) && (vehicle.getYear() > 0)
                && (vehicle.getColor().length() > 0) && (vehicle.getLicenseNumber().length() > 0)
                && (vehicle.getState().length() > 0)) {
                
                // Example: a row with make, model, year 2015, color and state filled but a blank
                // plate is left out of the application.
                mApplication.addVehicle(vehicle);
            }
        }
        
        // --------
        
        // parse spinners for states
        int index;
        // The four address spinners share the state array, so the selected position indexes
        // straight into it. trim strips surrounding whitespace before the value is stored.
        index = ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_address_state)).getSelectedItemPosition();
        mApplication.setCurrentAddressState((index >= 0) && (index < stateList.length) ? stateList[index].trim() : "");

        index = ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_employment_state)).getSelectedItemPosition();
        mApplication.setEmployerAddressState((index >= 0) && (index < stateList.length) ? stateList[index].trim() : "");
        
        index = ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_screening_drivers_license_state)).getSelectedItemPosition();
        mApplication.setDriversLicenseState((index >= 0) && (index < stateList.length) ? stateList[index].trim() : "");
        
        index = ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_emergency_state)).getSelectedItemPosition();
        mApplication.setEmergencyContactAddressState((index >= 0) && (index < stateList.length) ? stateList[index].trim() : "");

        // parse spinners for leasing agent info
        index = ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_work_with)).getSelectedItemPosition();
        // The position maps through mAgents, so an empty list or no selection gives an empty
        // agent. The value goes to both the application and the root's guest card, and
        // submitApplication validates the guest card copy.
        final String agent = (index >= 0) && (index < mAgents.size()) ? mAgents.get(index).trim() : "";
        mApplication.setAgent(agent);
        mRootFragment.getGuestCard().setAgent(agent);        
        
        // parse spinners for source info
        index = ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_hear_about_us)).getSelectedItemPosition();
        // Sources are mapped the same way as agents and stored in both places.
        final String source = (index >= 0) && (index < mSources.size()) ? mSources.get(index).trim() : "";
        mApplication.setSource(source);
        mRootFragment.getGuestCard().setSource(source);
        
        /*
         * save application to the guest card
         */
        mRootFragment.setApplication(mApplication);
        // The root receives this fragment's own list object, the same one addOccupant and the
        // occupant rows keep changing.
        mRootFragment.setOccupants(this.mOccupants);
    }

    /**
     * Saves the form, then checks the required fields, starting with screening and ending with
     * personal info. Each check paints its label red or black, and each failing check calls
     * requestFocus, so the failing check run last keeps the focus. Example: with SSN and first
     * name both empty, both labels turn red and focus ends on first name. Only first name, last
     * name, phone and email decide whether the root's save task runs; the other red labels are
     * shown but do not block it.
     */
    private void submitApplication() {

        // prepare submission if the fields aren't already up to date
        saveApplication();
        
        /*
         * application info validation
         */
        
        // screening info

        // social security number required
        if (this.mApplication.getSocialSecurityNumber().length() == 0) {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_screening_ssn)).setTextColor(Color.RED);
            ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_screening_ssn)).requestFocus();
        }
        else {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_screening_ssn)).setTextColor(Color.BLACK);
        }
        
        // date of birth required
        if (this.mApplication.getDateOfBirth() == null) {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_screening_date_of_birth)).setTextColor(Color.RED);
            ((TextView) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_screening_date_of_birth)).requestFocus();
        }
        else {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_screening_date_of_birth)).setTextColor(Color.BLACK);
        }

        // employment info
        
        // employer's monthly income required
        if (this.mApplication.getEmployerMonthlyIncome() == 0.0) {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_employment_monthly_income)).setTextColor(Color.RED);
            ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_monthly_income)).requestFocus();
        }
        else {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_employment_monthly_income)).setTextColor(Color.BLACK);
        }
        
        // employer start date required
        if (this.mApplication.getEmployerStartDate() == null) {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_employment_start_date)).setTextColor(Color.RED);
            ((TextView) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_start_date)).requestFocus();
        }
        else {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_employment_start_date)).setTextColor(Color.BLACK);
        }
        
        // current address info
        
        // reason for moving required
        if (this.mApplication.getCurrentAddressReasonForMoving().length() == 0) {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address_reason_for_moving)).setTextColor(Color.RED);
            ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_reason_for_moving)).requestFocus();
        }
        else {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address_reason_for_moving)).setTextColor(Color.BLACK);
        }
        
        // current address monthly rent required
        if (this.mApplication.getCurrentAddressMonthlyRent() == 0.0) {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address_monthly_rent)).setTextColor(Color.RED);
            ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_monthly_rent)).requestFocus();
        }
        else {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address_monthly_rent)).setTextColor(Color.BLACK);
        }
        
        // current address residency from date required
        if (this.mApplication.getCurrentAddressStartDate() == null) {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address_residency_from)).setTextColor(Color.RED);
            ((TextView) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_residency_from)).requestFocus();
        }
        else {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address_residency_from)).setTextColor(Color.BLACK);
        }
        
        // current address state/zip required
        if ((this.mApplication.getCurrentAddressState().length() == 0)
            || (this.mApplication.getCurrentAddressZipCode().length() == 0)) {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address_state_zip)).setTextColor(Color.RED);
            ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_zip)).requestFocus();
        }
        else {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address_state_zip)).setTextColor(Color.BLACK);
        }
        
        // current address city required
        if (this.mApplication.getCurrentAddressCity().length() == 0) {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address_city)).setTextColor(Color.RED);
            ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_city)).requestFocus();
        }
        else {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address_city)).setTextColor(Color.BLACK);
        }
        
        // current address line 1 or line 2 required
        if ((this.mApplication.getCurrentAddressLine1().length() == 0)
            && (this.mApplication.getCurrentAddressLine2().length() == 0)) {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address)).setTextColor(Color.RED);
            ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_1)).requestFocus();
        }
        else {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address)).setTextColor(Color.BLACK);
        }
        
        /*
         * guest card validation
         */
        
        // hear about us source required
        if (this.mRootFragment.getGuestCard().getSource().length() == 0) {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_source)).setTextColor(Color.RED);
            ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_hear_about_us)).requestFocus();
        }
        else {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_source)).setTextColor(Color.BLACK);
        }
        
        // agent required
        if ((this.mRootFragment.getGuestCard().getAgent().length() == 0)) {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_agent)).setTextColor(Color.RED);
            ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_work_with)).requestFocus();
        }
        else {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_agent)).setTextColor(Color.BLACK);
        }
        
        /*
         * user info validation
         */
        
        // email address required
        if ((this.mApplication.getEmail().length() == 0) || !Patterns.EMAIL_ADDRESS.matcher(mApplication.getEmail()).matches()) {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_personal_email)).setTextColor(Color.RED);
            ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_email)).requestFocus();
        }
        else {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_personal_email)).setTextColor(Color.BLACK);
        }
        
        // phone number required
        if (this.mApplication.getPhone().length() == 0) {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_personal_phone)).setTextColor(Color.RED);
            ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_phone)).requestFocus();
        }
        else {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_personal_phone)).setTextColor(Color.BLACK);
        }
        
        // last name required
        if (this.mApplication.getLastName().length() == 0) {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_personal_last_name)).setTextColor(Color.RED);
            ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_last_name)).requestFocus();
        }
        else {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_personal_last_name)).setTextColor(Color.BLACK);
        }
        
        // first name required
        if (this.mApplication.getFirstName().length() == 0) {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_personal_first_name)).setTextColor(Color.RED);
            ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_first_name)).requestFocus();
        }
        else {
            ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_personal_first_name)).setTextColor(Color.BLACK);
        }
        
        // ------
        
        // submit only when the personal information is filled in
        if ((this.mApplication.getFirstName().length() != 0)
            && (this.mApplication.getLastName().length() != 0)
            && (this.mApplication.getPhone().length() != 0)
            && (this.mApplication.getEmail().length() != 0)) {

            // Example: 'bob@' was already emptied by saveApplication, so it fails here on length,
            // while a valid address kept by saveApplication passes.
            mRootFragment.new SaveGuestCardApplicationTask().execute();
        }
        else {

            // Reached when any of the four personal fields is empty; the red labels painted above
            // show which ones.
            Toast.makeText(getActivity(), getString(R.string.msg_personal_information_required), Toast.LENGTH_SHORT)
                .show();
        }
    }

    // ----

    void onTabStateChanged() {
        
        // onTabStateChanged applies the root's state for this tab to every control.
        // invalidateOptionsMenu comes first so the framework runs onPrepareOptionsMenu again and
        // hides save in the locked states.
        getActivity().invalidateOptionsMenu();
        
        final TabButtonState currentTabState = mRootFragment.getTabState(WorkflowTabButton.APPLICATION_INFORMATION);
        
        // READONLY and DISABLED share one branch. Labels turn gray, inputs and spinners are
        // disabled, and the occupant, pet and vehicle add buttons are hidden, so no new rows can
        // be added.
        switch (currentTabState) {
            case READONLY:
            case DISABLED: {
                
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_personal_first_name)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_personal_last_name)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_personal_phone)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_personal_email)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_agent)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_source)).setTextColor(Color.GRAY);
                // The agent and source spinners are locked along with the personal fields, so the
                // guest card values saved from them cannot change either.
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_first_name).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_last_name).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_phone).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_email).setEnabled(false);
                getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_work_with).setEnabled(false);
                getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_hear_about_us).setEnabled(false);
                
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address_city)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address_state_zip)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address_residency_from)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address_monthly_rent)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_address_reason_for_moving)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_residency_from)).setTextColor(Color.GRAY);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_1).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_2).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_city).setEnabled(false);
                getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_address_state).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_zip).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_residency_from).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_monthly_rent).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_reason_for_moving).setEnabled(false);
                
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_employment_name)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_employment_address)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_employment_city)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_employment_zip)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_employment_phone)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_employment_job_title)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_employment_start_date)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_employment_monthly_income)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_employment_addl_income)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_employment_addl_income_source)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_start_date)).setTextColor(Color.GRAY);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_name).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_address_1).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_address_2).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_city).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_zip).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_phone).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_job_title).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_start_date).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_monthly_income).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_addl_income).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_addl_income_source).setEnabled(false);
                getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_employment_state).setEnabled(false);
                
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_screening_date_of_birth)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_screening_maiden_name)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_screening_ssn)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_screening_driver_license)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_screening_date_of_birth)).setTextColor(Color.GRAY);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_screening_date_of_birth).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_screening_maiden_name).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_screening_ssn).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_screening_drivers_license).setEnabled(false);
                getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_screening_drivers_license_state).setEnabled(false);
                // The occupant add button is hidden in the locked states and made visible again in
                // the editable branch.
                getView().findViewById(R.id.btn_fragment_workflow_tab_app_info_add_occupants).setVisibility(View.GONE);
                
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_emergency_name)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_emergency_relationship)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_emergency_phone)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_emergency_address)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_emergency_city)).setTextColor(Color.GRAY);
                ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_emergency_zip)).setTextColor(Color.GRAY);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_emergency_name).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_emergency_relationship).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_emergency_phone).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_emergency_address_1).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_emergency_address_2).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_emergency_city).setEnabled(false);
                getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_emergency_state).setEnabled(false);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_emergency_zip).setEnabled(false);
                
                getView().findViewById(R.id.btn_fragment_workflow_tab_app_info_add_pet).setVisibility(View.GONE);
                
                final LinearLayout petRoot = (LinearLayout) getView().findViewById(R.id.root_fragment_workflow_tab_app_inf_pet);
                
                // Row inputs are disabled by walking each row's direct children. Only EditText
                // views sitting directly inside a LinearLayout row are reached.
                for (int x = 0; x < petRoot.getChildCount(); x++) {
                    
                    if (petRoot.getChildAt(x) instanceof LinearLayout) {
                        
                        final LinearLayout petView = (LinearLayout) petRoot.getChildAt(x);
                        
                        for (int y = 0; y < petView.getChildCount(); y++) {
                            
                            if (petView.getChildAt(y) instanceof EditText) {
                            
                                petView.getChildAt(y).setEnabled(false);
                            }
                        }
                    }
                }
                
                getView().findViewById(R.id.btn_fragment_workflow_tab_app_info_add_vehicle).setVisibility(View.GONE);
                
                final LinearLayout vehicleRoot = (LinearLayout) getView().findViewById(R.id.root_fragment_workflow_tab_app_inf_vehicle);
                
                // The vehicle rows are walked the same way as the pet rows.
                for (int x = 0; x < vehicleRoot.getChildCount(); x++) {
                    
                    if (vehicleRoot.getChildAt(x) instanceof LinearLayout) {
                        
                        final LinearLayout vehicleView = (LinearLayout) vehicleRoot.getChildAt(x);
                        
                        for (int y = 0; y < vehicleView.getChildCount(); y++) {
                            
                            if (vehicleView.getChildAt(y) instanceof EditText) {
                            
                                vehicleView.getChildAt(y).setEnabled(false);
                            }
                        }
                    }
                }
                
                break;
            }
            // Every other tab state re-enables the editable controls and shows the occupant add
            // button again.
            default: {
                
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_first_name).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_last_name).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_email).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_phone).setEnabled(true);
                getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_work_with).setEnabled(true);
                getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_hear_about_us).setEnabled(true);

                // First name, last name and email that already hold text stay locked even in an
                // editable tab, matching refreshUi, which enables those three fields only when
                // they are empty. Phone stays editable here.
                if (this.mApplication != null) {
                    
                    if (this.mApplication.getFirstName().length() > 0) {
                        
                        ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_personal_first_name)).setTextColor(Color.GRAY);
                        getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_first_name).setEnabled(false);
                    }
                    
                    if (this.mApplication.getLastName().length() > 0) {
                        
                        ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_personal_last_name)).setTextColor(Color.GRAY);
                        getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_last_name).setEnabled(false);
                    }
                    
                    if (this.mApplication.getEmail().length() > 0) {
                        
                        ((TextView) getView().findViewById(R.id.lbl_fragment_workflow_tab_app_info_personal_email)).setTextColor(Color.GRAY);
                        getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_email).setEnabled(false);
                    }
                }
                
                // The address, employment, screening and emergency controls are re-enabled without
                // any value check, unlike the personal fields above.
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_1).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_2).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_city).setEnabled(true);
                getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_address_state).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_zip).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_residency_from).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_monthly_rent).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_reason_for_moving).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_name).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_address_1).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_address_2).setEnabled(true);
                getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_employment_state).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_city).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_zip).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_phone).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_job_title).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_start_date).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_monthly_income).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_addl_income).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_addl_income_source).setEnabled(true);
                
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_screening_date_of_birth).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_screening_maiden_name).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_screening_ssn).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_screening_drivers_license).setEnabled(true);
                getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_screening_drivers_license_state).setEnabled(true);
                
                getView().findViewById(R.id.btn_fragment_workflow_tab_app_info_add_occupants).setVisibility(View.VISIBLE);
                
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_emergency_name).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_emergency_relationship).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_emergency_phone).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_emergency_address_1).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_emergency_address_2).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_emergency_city).setEnabled(true);
                getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_emergency_state).setEnabled(true);
                getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_emergency_zip).setEnabled(true);
                
                // The pet and vehicle add buttons follow the counts stored in mApplication, not
                // the rows on screen. Example: 5 saved pets hide the pet button and 1 saved
                // vehicle shows the vehicle button. A vehicle row left incomplete is never saved,
                // so it does not count here.
                getView().findViewById(R.id.btn_fragment_workflow_tab_app_info_add_pet).setVisibility((this.mApplication == null) || (this.mApplication.getPets().size() < 5) ? View.VISIBLE : View.GONE);
                getView().findViewById(R.id.btn_fragment_workflow_tab_app_info_add_vehicle).setVisibility((this.mApplication == null) || (this.mApplication.getVehicles().size() < 2) ? View.VISIBLE : View.GONE);

                break;
            }
        }
    }

    // ----

    void updateOccupantList() {
        
        
        // updateOccupantList rebuilds the occupant rows from mOccupants every time; rows are never
        // patched in place, so any change to the list shows only after this runs again.
        final LinearLayout occupantRoot = (LinearLayout) getView().findViewById(R.id.root_fragment_workflow_tab_app_info_add_occupants);
        occupantRoot.removeAllViews();
        
        final LayoutInflater vi = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
        
        // Each row's handlers capture their own occupant object and use ArrayList.remove(Object),
        // which removes the first element equal to it.
        for (final Application occupant : this.mOccupants) {
            
            final View occupantView = vi.inflate(R.layout.list_item_occupant, null);
            
            ((TextView) occupantView.findViewById(R.id.lbl_list_item_occupant_first_name)).setText(occupant.getFirstName());
            ((TextView) occupantView.findViewById(R.id.lbl_list_item_occupant_last_name)).setText(occupant.getLastName());
            ((TextView) occupantView.findViewById(R.id.lbl_list_item_occupant_relationship)).setText(Formatter.fromEnumToString(getActivity(), occupant.getRelationship()));
            
            occupantView.findViewById(R.id.btn_list_item_occupant_edit).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    
                    // show popup
                    mPopupController.showPopup();

                    // edit the occupant in the popup
                    TabApplicationInformationFragment.this.mOccupants.remove(occupant);
                    // The occupant is taken out of mOccupants before the popup opens and is handed
                    // to the form as the Application to edit. addOccupant appends an occupant and
                    // redraws, so putting it back through addOccupant does not list it twice.
                    final PopupAddOccupantFragment fragment = new PopupAddOccupantFragment();
                    fragment.setPopupController(mPopupController);
                    fragment.setCallerFragment(TabApplicationInformationFragment.this);
                    fragment.setApplication(occupant);
                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.popup_fragment_workflow_root, fragment, "add_occupant");
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    ft.addToBackStack("add_occupant");
                    ft.commit();
                }
            });
            
            occupantView.findViewById(R.id.btn_list_item_occupant_delete).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(final View v) {
                    
                    // Removal waits for the warning dialog: continue removes the occupant and
                    // redraws the list, while cancel only dismisses the dialog.
                    SimpleDialog.createWarningDialog(getActivity(),
                        "",
                        getString(R.string.dialog_confirm_remove_occupant),
                        getString(R.string.txt_continue),
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {

                                //continue with delete
                                TabApplicationInformationFragment.this.mOccupants.remove(occupant);
                                updateOccupantList();
                            }
                        },
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                
                                dialog.dismiss();
                            }
                        });
                }
            });
            
            occupantRoot.addView(occupantView);
        }
    }
    
    /** Updates the list of agents on the UI */
    private void updateAgentList(final ArrayList<Agent> list) {

        // clear all current agents
        mAgents.clear();

        // add agents from the database
        for (final Agent agent : list) {
            // Only the names are kept; saveApplication stores the selected name, not the Agent
            // object.
            mAgents.add(agent.getName());
        }

        // update the UI
        if (mAgentAdapter == null) {
            
            // The adapter wraps mAgents itself, so it is created only once. Later calls reuse it,
            // and notifyDataSetChanged makes the clear and refill above visible.
            mAgentAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mAgents);
            mAgentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
        
        // The spinner is touched only when a view exists, so the name list can still be refreshed
        // while no view is present.
        if ((getView() != null) && (getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_work_with) != null)) {
            
            final Spinner agentSpinner = (Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_work_with);
            agentSpinner.setAdapter(mAgentAdapter);
            // For the selection below, indexOfIgnoreCase returns -1 when the stored agent is
            // missing or null, and Math.max turns that into 0, the first agent. Example: a stored
            // 'b' against the list [A, B] selects 1.
            mAgentAdapter.notifyDataSetChanged();
            // keep the applicant's stored agent selected
            agentSpinner.setSelection(Math.max(0, indexOfIgnoreCase(mAgents, this.mApplication.getAgent())));
        }
    }
    
    /**
     * Same flow as updateAgentList for source descriptions: the retained adapter wraps mSources
     * and is created once, and the stored source is selected case-insensitively, falling back to 0
     * when it is not found. Unlike updateAgentList it reads the spinner from getView directly, so
     * a view must exist when it runs.
     */
    private void updateSourceList(final ArrayList<Source> list) {

        // clear all current sources
        mSources.clear();

        // add sources from the database
        for (final Source source : list) {
            mSources.add(source.getDescription());
        }

        // update the UI
        if (mSourceAdapter == null) {
            
            mSourceAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mSources);
            mSourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        final Spinner sourceSpinner = (Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_hear_about_us);
        sourceSpinner.setAdapter(mSourceAdapter);
        mSourceAdapter.notifyDataSetChanged();
        // keep the applicant's stored source selected
        sourceSpinner.setSelection(Math.max(0, indexOfIgnoreCase(mSources, this.mApplication.getSource())));
    }

    /**
     * Copies mApplication into every field, rebuilds the pet, vehicle and occupant rows, and
     * selects spinner entries by case-insensitive text match, the reverse of saveApplication. It
     * must run after mApplication, mAgents and mSources are filled, since the selections are
     * computed from them. Zero amounts are shown as an empty field: rent 0.0 shows '' while 1250.0
     * shows '1250.0', and saveApplication turns '' back into 0.0.
     */
    private void refreshUi() {
        
        // application fields
        
        // personal
        
        final EditText fnameField = ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_first_name));
        fnameField.setText(this.mApplication.getFirstName());
        // First name, last name and email can be typed only while they are empty, so a prefilled
        // or saved value is shown locked. Example: a first name prefilled from preferences comes
        // up disabled.
        fnameField.setEnabled(this.mApplication.getFirstName().length() == 0);
        
        final EditText lnameField = ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_last_name));
        lnameField.setText(this.mApplication.getLastName());
        lnameField.setEnabled(this.mApplication.getLastName().length() == 0);
        
        final EditText emailField = ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_email));
        emailField.setText(this.mApplication.getEmail());
        emailField.setEnabled(this.mApplication.getEmail().length() == 0);

        ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_personal_phone)).setText(this.mApplication.getPhone());
        
        // current address
        
        ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_1)).setText(this.mApplication.getCurrentAddressLine1());
        ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_2)).setText(this.mApplication.getCurrentAddressLine2());
        ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_city)).setText(this.mApplication.getCurrentAddressCity());
        ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_zip)).setText(this.mApplication.getCurrentAddressZipCode());
        ((TextView) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_residency_from)).setText(Formatter.fromCalendarToString(this.mApplication.getCurrentAddressStartDate()));
        ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_monthly_rent)).setText(this.mApplication.getCurrentAddressMonthlyRent() > 0 ? Double.toString(this.mApplication.getCurrentAddressMonthlyRent()) : "");
        ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_reason_for_moving)).setText(this.mApplication.getCurrentAddressReasonForMoving());
        
        // employment
        
        ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_name)).setText(this.mApplication.getEmployerName());
        ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_address_1)).setText(this.mApplication.getEmployerAddressLine1());
        ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_address_2)).setText(this.mApplication.getEmployerAddressLine2());
        ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_city)).setText(this.mApplication.getEmployerAddressCity());
        ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_zip)).setText(this.mApplication.getEmployerAddressZipCode());
        ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_phone)).setText(this.mApplication.getEmployerPhone());
        ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_job_title)).setText(this.mApplication.getEmployerJobTitle());
        ((TextView) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_start_date)).setText(Formatter.fromCalendarToString(this.mApplication.getEmployerStartDate()));
        ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_monthly_income)).setText(this.mApplication.getEmployerMonthlyIncome() > 0 ? Double.toString(this.mApplication.getEmployerMonthlyIncome()) : "");
        ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_addl_income)).setText(this.mApplication.getAdditionalIncome() > 0 ? Double.toString(this.mApplication.getAdditionalIncome()) : "");
        ((EditText) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_addl_income_source)).setText(this.mApplication.getAdditionalIncomeSource());
        
        // screening
        
        ((TextView) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_screening_date_of_birth)).setText(Formatter.fromCalendarToString(this.mApplication.getDateOfBirth()));
        ((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_screening_maiden_name)).setText(this.mApplication.getMaidenName());
        ((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_screening_ssn)).setText(this.mApplication.getSocialSecurityNumber());
        ((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_screening_drivers_license)).setText(this.mApplication.getDriversLicenseNumber());
        
        // emergency
        
        ((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_emergency_name)).setText(this.mApplication.getEmergencyContactName());
        ((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_emergency_relationship)).setText(this.mApplication.getEmergencyContactRelationship());
        ((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_emergency_phone)).setText(this.mApplication.getEmergencyContactPhone());
        ((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_emergency_address_1)).setText(this.mApplication.getEmergencyContactAddressLine1());
        ((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_emergency_address_2)).setText(this.mApplication.getEmergencyContactAddressLine2());
        ((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_emergency_city)).setText(this.mApplication.getEmergencyContactAddressCity());
        ((EditText) getView().findViewById(
            R.id.txt_fragment_workflow_tab_app_info_emergency_zip)).setText(this.mApplication.getEmergencyContactAddressZipCode());
        
        final LinearLayout petRoot = (LinearLayout) getView().findViewById(R.id.root_fragment_workflow_tab_app_inf_pet);
        // Pet rows are cleared first so repeated calls do not stack duplicate rows. Each restored
        // row gets the same delete handling and five-row cap as a row added by hand.
        petRoot.removeAllViews();
        
        for (final Pet pet : this.mApplication.getPets()) {
            
            final LayoutInflater vi = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            final View petView = vi.inflate(R.layout.list_item_pet, null);

            ((EditText) petView.findViewById(R.id.txt_list_item_pet_type)).setText(pet.getType());
            ((EditText) petView.findViewById(R.id.txt_list_item_pet_weight)).setText(Formatter.fromDoubleToString(pet.getWeight(), 2, 2));
            ((EditText) petView.findViewById(R.id.txt_list_item_pet_age)).setText(Integer.toString(pet.getAge()));
            ((EditText) petView.findViewById(R.id.txt_list_item_pet_color)).setText(pet.getColor());
            ((EditText) petView.findViewById(R.id.txt_list_item_pet_name)).setText(pet.getName());
            setRowDeleteListener(petView, R.id.btn_list_item_pet_delete, petRoot, 5, R.id.btn_fragment_workflow_tab_app_info_add_pet);
            
            petRoot.addView(petView);
        }
        // The pet add button is hidden once five pets are restored; below five its visibility is
        // left to onTabStateChanged.
        if (this.mApplication.getPets().size() >= 5) {
            getView().findViewById(R.id.btn_fragment_workflow_tab_app_info_add_pet).setVisibility(View.GONE);
        }
        
        // get states
        final String[] stateList = getResources().getStringArray(R.array.us_states);
        
        final LinearLayout vehicleRoot = (LinearLayout) getView().findViewById(R.id.root_fragment_workflow_tab_app_inf_vehicle);
        // Vehicle rows are cleared before rebuilding for the same reason as the pet rows.
        vehicleRoot.removeAllViews();
        
        for (final Vehicle vehicle : this.mApplication.getVehicles()) {
            
            // find the vehicle state in the list
            int index = 0;
            // Linear search without a break, so the last case-insensitive match wins; a state not
            // in the list leaves index 0, the first entry.
            for (int x = 0; x < stateList.length; x++) {
                if (stateList[x].compareToIgnoreCase(vehicle.getState()) == 0) {
                    index = x;
                }
            }
            
            final LayoutInflater vi = (LayoutInflater) getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
            final View vehicleView = vi.inflate(R.layout.list_item_vehicle, null);

            ((EditText) vehicleView.findViewById(R.id.txt_list_item_vehicle_make)).setText(vehicle.getMake());
            ((EditText) vehicleView.findViewById(R.id.txt_list_item_vehicle_model)).setText(vehicle.getModel());
            ((EditText) vehicleView.findViewById(R.id.txt_list_item_vehicle_year)).setText(Integer.toString(vehicle.getYear()));
            ((EditText) vehicleView.findViewById(R.id.txt_list_item_vehicle_color)).setText(vehicle.getColor());
            ((EditText) vehicleView.findViewById(R.id.txt_list_item_vehicle_license_plate)).setText(vehicle.getLicenseNumber());

            // Each restored row gets its own adapter, as in the add handler, before its stored
            // state is selected.
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, stateList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ((Spinner) vehicleView.findViewById(R.id.spinner_list_item_vehicle_state)).setAdapter(adapter);
            ((Spinner) vehicleView.findViewById(R.id.spinner_list_item_vehicle_state)).setSelection(index);
            setRowDeleteListener(vehicleView, R.id.btn_list_item_vehicle_delete, vehicleRoot, 2, R.id.btn_fragment_workflow_tab_app_info_add_vehicle);
            
            vehicleRoot.addView(vehicleView);
        }
        if (this.mApplication.getPets().size() >= 5) {
            getView().findViewById(R.id.btn_fragment_workflow_tab_app_info_add_pet).setVisibility(View.GONE);
        }
        
        // find the agent name in the list and select it
        int index = 0;
        // Agent selection stops at the first case-insensitive match, and no match selects 0. This
        // repeats the selection that updateAgentList may have made before mApplication was
        // assigned in onActivityCreated.
        for (int x = 0; x < mAgents.size(); x++) {
            if (mAgents.get(x).compareToIgnoreCase(this.mApplication.getAgent()) == 0) {
                index = x;
                break;
            }
        }
        ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_work_with)).setSelection(index);
        
        // find the source description in the list and select it
        index = 0;
        // Same first-match search for the source description, with 0 when none matches.
        for (int x = 0; x < mSources.size(); x++) {
            if (mSources.get(x).compareToIgnoreCase(this.mApplication.getSource()) == 0) {
                index = x;
                break;
            }
        }
        ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_hear_about_us)).setSelection(index);
        
        // find states in the list and select them
        
        int currentAddressStateIndex = 0;
        int employerAddressStateIndex = 0;
        int driversLicenseAddressStateIndex = 0;
        int emergencyAddressStateIndex = 0;
        
        // One pass sets all four address-state indices. Each keeps 0 unless a match is found, and
        // without a break the last match wins.
        for (int x = 0; x < stateList.length; x++) {
            if (stateList[x].compareToIgnoreCase(this.mApplication.getCurrentAddressState()) == 0) {
                currentAddressStateIndex = x;
            }
            if (stateList[x].compareToIgnoreCase(this.mApplication.getEmployerAddressState()) == 0) {
                employerAddressStateIndex = x;
            }
            if (stateList[x].compareToIgnoreCase(this.mApplication.getDriversLicenseState()) == 0) {
                driversLicenseAddressStateIndex = x;
            }
            if (stateList[x].compareToIgnoreCase(this.mApplication.getEmergencyContactAddressState()) == 0) {
                emergencyAddressStateIndex = x;
            }
        }

        ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_address_state)).setSelection(currentAddressStateIndex);
        ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_employment_state)).setSelection(employerAddressStateIndex);
        ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_screening_drivers_license_state)).setSelection(driversLicenseAddressStateIndex);
        ((Spinner) getView().findViewById(R.id.spinner_fragment_workflow_tab_app_info_emergency_state)).setSelection(emergencyAddressStateIndex);
        
        // Occupant rows are rebuilt last, from mOccupants, which onActivityCreated filled before
        // calling refreshUi.
        updateOccupantList();
    }

    /**
     * Appends the occupant and redraws every occupant row. The list reaches the root only through
     * the next saveApplication, which runs on pause or submit.
     */
    public void addOccupant(final Application occupant) {
        
        this.mOccupants.add(occupant);
        updateOccupantList();
    }

    /**
     * Called back by the date picker with the context it was given when it opened; the context
     * picks both the model field and the label to update. The label text matters beyond display,
     * because saveApplication reads the dates back from it. Any other context is ignored.
     */
    @Override
    public void updateDate(final DatePickerCallerContext context,
                           final Calendar newDate) {

        switch (context) {
            case CURRENT_ADDRESS_RESIDENCY_FROM: {

                // store the new date and show it
                mApplication.setCurrentAddressStartDate(newDate);
                ((TextView) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_residency_from)).setText(Formatter.fromCalendarToString(newDate));
                break;
            }
            case EMPLOYMENT_START_DATE: {

                // store the new date and show it
                mApplication.setEmployerStartDate(newDate);
                ((TextView) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_start_date)).setText(Formatter.fromCalendarToString(newDate));
                break;
            }
            case DATE_OF_BIRTH: {

                // store the new date and show it
                mApplication.setDateOfBirth(newDate);
                ((TextView) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_screening_date_of_birth)).setText(Formatter.fromCalendarToString(newDate));
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Counterpart of updateDate for the clearable pickers. It sets the chosen date to null and
     * empties its label, and submitApplication flags a null date as missing for all three fields.
     */
    @Override
    public void clearDate(final DatePickerCallerContext context) {

        switch (context) {
            case CURRENT_ADDRESS_RESIDENCY_FROM: {
                
                // clear the stored date and its text
                mApplication.setCurrentAddressStartDate(null);
                ((TextView) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_address_residency_from)).setText("");
                break;
            }
            case EMPLOYMENT_START_DATE: {
                
                // clear the stored date and its text
                mApplication.setEmployerStartDate(null);
                ((TextView) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_employment_start_date)).setText("");
                break;
            }
            case DATE_OF_BIRTH: {
                
                // clear the stored date and its text
                mApplication.setDateOfBirth(null);
                ((TextView) getView().findViewById(R.id.txt_fragment_workflow_tab_app_info_screening_date_of_birth)).setText("");
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Makes a pet or vehicle row's delete button remove the row and show the add button again.
     * Rows share their view ids, so a row restores no state from its parent.
     */
    private void setRowDeleteListener(final View rowView, final int deleteButtonId, final LinearLayout rowRoot, final int maxRows, final int addButtonId) {
        // Applied to every pet and vehicle row, whether added by hand or rebuilt in refreshUi.
        rowView.setSaveFromParentEnabled(false);
        // The listener captures rowView and rowRoot, so each button removes its own row even
        // though all rows share the same view ids.
        rowView.findViewById(deleteButtonId).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {

                // show the add button again and remove the view
                if (rowRoot.getChildCount() <= maxRows) {
                    // The count is read before removeView, so it still includes the row being
                    // deleted. With five pet rows the test 5 <= 5 passes, the button is shown, and
                    // four rows remain.
                    getView().findViewById(addButtonId).setVisibility(View.VISIBLE);
                }
                rowRoot.removeView(rowView);
            }
        });
    }

    /**
     * Returns the position of the first entry equal to value ignoring case, or -1.
     */
    private static int indexOfIgnoreCase(final ArrayList<String> list, final String value) {
        // Linear scan that stops at the first hit. A null value never matches, because
        // equalsIgnoreCase(null) is false, so it yields -1, as does an empty list.
        for (int x = 0; x < list.size(); x++) {
            if (list.get(x).equalsIgnoreCase(value)) {
                return x;
            }
        }
        return -1;
    }
}
