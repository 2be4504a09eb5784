/*
 * Runs a five-step leasing workflow screen and holds the state its child fragments share. A row of
 * tab buttons swaps one tab fragment into the bottom section, and a summary fragment sits in the
 * right section. The children read and change the guest card, applicants, occupants, selected
 * unit, property, rentable item types, lease tokens and signature data through this fragment. Most
 * of its setters then refresh the summary and call refreshTabs, which works out which steps are
 * complete, locked or disabled. When the activity is created, a chain of AsyncTasks starts:
 * property info, then rentable item types, then either the saved guest card with one load per
 * applicant plus unit availability, or unit availability alone. Three completion flags decide when
 * the one shared progress dialog closes, and each failure shows a warning dialog whose Retry runs
 * a new copy of the same task.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dao.AgentTable;
import com.evremex.leasingkiosk.database.dao.AmenityTable;
import com.evremex.leasingkiosk.database.dao.PropertyTable;
import com.evremex.leasingkiosk.database.dao.RentableItemTypeTable;
import com.evremex.leasingkiosk.database.dao.SourceTable;
import com.evremex.leasingkiosk.database.dao.UnitPricingTable;
import com.evremex.leasingkiosk.database.dao.UnitTable;
import com.evremex.leasingkiosk.database.dao.UnitTypeTable;
import com.evremex.leasingkiosk.database.dataclasses.Agent;
import com.evremex.leasingkiosk.database.dataclasses.Amenity;
import com.evremex.leasingkiosk.database.dataclasses.Application;
import com.evremex.leasingkiosk.database.dataclasses.Application.ApplicationType;
import com.evremex.leasingkiosk.database.dataclasses.GuestCard;
import com.evremex.leasingkiosk.database.dataclasses.LeaseDocToken;
import com.evremex.leasingkiosk.database.dataclasses.Property;
import com.evremex.leasingkiosk.database.dataclasses.RentableItem;
import com.evremex.leasingkiosk.database.dataclasses.RentableItemType;
import com.evremex.leasingkiosk.database.dataclasses.Source;
import com.evremex.leasingkiosk.database.dataclasses.Unit;
import com.evremex.leasingkiosk.database.dataclasses.UnitPricing;
import com.evremex.leasingkiosk.database.dataclasses.UnitType;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.util.SimpleDialog;
import com.evremex.leasingkiosk.webservices.ApplicationInfoWs;
import com.evremex.leasingkiosk.webservices.GuestCardInfoWs;
import com.evremex.leasingkiosk.webservices.LeaseDocSignatureTokenListWs;
import com.evremex.leasingkiosk.webservices.PropertyInfoWs;
import com.evremex.leasingkiosk.webservices.RentableItemTypeListWs;
import com.evremex.leasingkiosk.webservices.SaveGuestCardApplicationWs;
import com.evremex.leasingkiosk.webservices.UnitAvailabilityWs;
import com.evremex.leasingkiosk.webservices.WebServiceUtil;
import com.evremex.leasingkiosk.webservices.WebServiceUtil.WebServiceErrorCode;
import com.evremex.leasingkiosk.widget.tabbutton.TabButton;
import com.evremex.leasingkiosk.widget.tabbutton.TabButton.TabButtonState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Each child fragment gets this instance twice, once as its root for the shared workflow data and
 * once as the PopupController that shows its content in the overlay popup declared in this
 * fragment's layout.
 */
public class WorkflowRootFragment extends Fragment implements PopupController {

	/**
	 * Each constant stands for one of the five TabButton fields. selectWorkflowTab, getTabState
	 * and updateTabState switch on it to reach that button.
	 */
	public enum WorkflowTabButton {
		/**
		 * Identifies the tab on workflow root view to be unit selection view.
		 */
		UNIT_SELECTION,
		/**
		 * Identifies the tab on workflow root view to be rental options view.
		 */
		RENTAL_OPTIONS,
		/**
		 * Identifies the tab on workflow root view to be application information
		 * view.
		 */
		APPLICATION_INFORMATION,
		/**
		 * Identifies the tab on workflow root view to be application fees view.
		 */
		APPLICATION_FEES,
		/**
		 * Identifies the tab on worlflow root view to be lease creation view.
		 */
		LEASE_CREATION
	}

	/**
	 * Indicates whether the popup is showing or not.
	 */
	private boolean mIsShowingPopup = false;
	/**
	 * Stores a reference to property code which indicates the current property.
	 */
	private String mPropertyCode = "";
	/**
	 * Stores a reference to individual prospect code which indicates the guest
	 * card application.
	 */
	private String mProspectCode = "";
	/**
	 * Stores the guest card application to be managed by this workflow.
	 */
	private GuestCard mGuestCard = new GuestCard();
	/**
	 * Stores the main applicant to be managed by within this workflow.
	 */
	private Application mMainApplicant = null;
	/**
	 * Stores the occupant list to be managed by within this workflow.
	 */
	private final ArrayList<Application> mOccupants = new ArrayList<Application>();
	/**
	 * Stores the selected unit to be managed by within this workflow.
	 */
	private Unit mUnit = new Unit();
	/**
	 * Stores the list of units to be managed by within this workflow.
	 */
	private final ArrayList<Unit> mUnitList = new ArrayList<Unit>();
	/**
	 * Stores property information for current working property.
	 */
	private Property mProperty = new Property();
	/**
	 * Stores the list of rentable item types to be managed by within this
	 * workflow.
	 */
	private final ArrayList<RentableItemType> mRentableItemTypes = new ArrayList<RentableItemType>();
	/**
	 * Stores the list of lease document signature tokens to be managed by this
	 * workflow.
	 */
	private final ArrayList<LeaseDocToken> mLeaseDocSignatureTokenList = new ArrayList<LeaseDocToken>();
	/**
	 * Stores signature data to be managed within this workflow.
	 */
	private String mSignatureData = "";
	/**
	 * Stores initials data to be managed within this workflow.
	 */
	private String mInitialsData = "";
	/**
	 * Indicates whether the unit availability web service call has completed or
	 * not.
	 */
	private boolean mUnitAvailabilityTaskCompleted = false;
	/**
	 * Indicates whether the application information web service call has
	 * completed or not.
	 */
	private boolean mApplicationInfoTaskCompleted = false;
	/**
	 * Indicates whether the lease document token web service call has completed
	 * or not.
	 */
	private boolean mLeaseDocTokenTaskCompleted = false;
	/**
	 * Indicates whether the user manually closed the message banner or not.
	 * This flag keeps the approved banner from being shown again
	 * automatically.
	 */
	private boolean mUserClosedMessageBannerManually = false;
	/**
	 * Identifiers whether lease document has been signed or not.
	 */
	private boolean mIsLeaseDocSigned = false;
	/**
	 * Stores reference to progress dialog popup banner.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Stores a reference to workflow summary fragment.
	 */
	private WorkflowSummaryFragment mWorkflowSummaryFragment;
	/**
	 * Stores a reference to unit selection fragment.
	 */
	private TabUnitSelectionFragment mUnitSelectionFragment;
	/**
	 * Stores a reference to rental options fragment.
	 */
	private TabRentalOptionsFragment mRentalOptionsFragment;
	/**
	 * Stores a reference to application information fragment.
	 */
	private TabApplicationInformationFragment mApplicationInformationFragment;
	/**
	 * Stores a reference to application fees fragment.
	 */
	private TabApplicationFeesFragment mApplicationFeesFragment;
	/**
	 * Stores a reference to lease creation fragment.
	 */
	private TabLeaseCreationFragment mLeaseCreationFragment;
	/**
	 * Keeps reference to the tab that is last selected.
	 */
	private TabButton mLastSelectedTab;
	/**
	 * Keeps reference to the unit selection tab.
	 */
	private TabButton mUnitSelectionTab;
	/**
	 * Keeps reference to the rental options tab.
	 */
	private TabButton mRentalOptionsTab;
	/**
	 * Keeps reference to the application information tab.
	 */
	private TabButton mApplicationInformationTab;
	/**
	 * Keeps reference to the application fees tab.
	 */
	private TabButton mApplicationFeesTab;
	/**
	 * Keeps reference to the lease creation tab.
	 */
	private TabButton mLeaseCreationTab;

	/**
	 * Writes the code to the guest card and to the field that the property, rentable item and unit
	 * tasks send and use to clear local rows. It must be called before onActivityCreated, because
	 * that method starts the task chain that reads mPropertyCode.
	 */
	public void setPropertyCode(String propertyCode) {
		mGuestCard.setSelectedPropertyCode(propertyCode);
		this.mPropertyCode = propertyCode;
	}

	/**
	 * A non-empty code makes the startup chain load a saved guest card through GuestCardInfoTask.
	 * An empty code treats the card as new and goes straight to unit availability.
	 */
	public void setProspectCode(String prospectCode) {
		this.mProspectCode = prospectCode;
	}

	public String getProspectCode() {
		return mProspectCode;
	}

	/**
	 * Keeps a new Application built from the argument rather than the passed reference. A null
	 * argument reaches the constructor as it is.
	 */
	public void setApplication(Application application) {
		this.mMainApplicant = new Application(application);
	}

	public Application getMainApplicant() {
		return this.mMainApplicant;
	}

	/**
	 * Empties the final list and refills it in place, so callers that got the list from
	 * getOccupants still see the current occupants.
	 */
	public void setOccupants(ArrayList<Application> occupants) {
		mOccupants.clear();
		mOccupants.addAll(occupants);
	}

	/**
	 * Gives the held occupants, in order, the type, prospect code and resident code that the
	 * server holds for them; their other fields stay.
	 */
	private void takeOccupantCodes(ArrayList<Application> occupants) {
		// Pairs the two lists by position, not by prospect code, and stops at the shorter one. For
		// example, with 3 held occupants and 2 from the server, only the first two get new codes
		// and the third keeps its own.
		for (int i = 0; i < occupants.size() && i < mOccupants.size(); i++) {
			mOccupants.get(i).setApplicationType(occupants.get(i).getApplicationType());
			mOccupants.get(i).setProspectCode(occupants.get(i).getProspectCode());
			mOccupants.get(i).setResidentCode(occupants.get(i).getResidentCode());
		}
	}

	/**
	 * Returns the live list, not a copy. ApplicationInfoTask replaces its elements in place and
	 * GuestCardInfoTask may clear and refill it.
	 */
	public ArrayList<Application> getOccupants() {
		return mOccupants;
	}

	/**
	 * Choosing a unit resets the lease term to the property's normal term and prices the rent
	 * again. It then tells the summary and unit selection fragments and recomputes every tab
	 * state.
	 */
	public void setUnit(Unit unit) {
		this.mUnit = unit;
		if (null != mGuestCard) {
			mGuestCard.setSelectedUnitCode(unit.getCode());
			mGuestCard.setLeaseTerm(mProperty.getLeasingTermNormal());
			// Rent can be priced only once a move-in date is set; without one the quote becomes 0.
			// That keeps the rental options step incomplete, because refreshTabs needs a quoted
			// rent above 0.
			if (null != mGuestCard.getExpectedMoveInDate()) {
				// Looks up the locally stored price for this unit code, lease term and move-in
				// date. The table is opened and closed around this single query.
				UnitPricingTable upt = new UnitPricingTable(getActivity());
				upt.open();
				UnitPricing up = upt.getUnitPricing(
						mGuestCard.getSelectedUnitCode(),
						mGuestCard.getLeaseTerm(),
						mGuestCard.getExpectedMoveInDate());
				upt.close();
				// The quote falls back in order: the stored pricing rent, then the unit's market
				// rent, then 0. For example, with no pricing row, a unit whose market rent is 1200
				// is quoted 1200.
				if (null != up) {
					mGuestCard.setQuotedRent(up.getRent());
				} else if (null != this.mUnit) {
					mGuestCard.setQuotedRent(this.mUnit.getMarketRent());
				} else {
					mGuestCard.setQuotedRent(0);
				}
			} else {
				mGuestCard.setQuotedRent(0);
			}
		}
		// The rentable item and guest card panels are refreshed as well as the unit panel, because
		// choosing a unit also changed the lease term and the quoted rent.
		if (null != mWorkflowSummaryFragment) {
			mWorkflowSummaryFragment.onUnitSelected();
			mWorkflowSummaryFragment.onRentableItemTypeUpdateCompleted();
			mWorkflowSummaryFragment.onGuestCardInfoUpdateCompleted();
		}
		if (null != mUnitSelectionFragment) {
			mUnitSelectionFragment.onUnitSelected();
		}
		// Once a unit code is set, unit selection counts as complete, which turns the rental
		// options and application tabs from DISABLED to INCOMPLETE or better.
		refreshTabs();
	}

	/**
	 * Returns a new empty Unit when mUnit is null, so callers can read getCode without a null
	 * check. mUnit can become null when UnitAvailabilityTask's lookup for the selected code gives
	 * back null.
	 */
	public Unit getUnit() {
		return (null == mUnit) ? new Unit() : mUnit;
	}

	public ArrayList<Unit> getUnitList() {
		return this.mUnitList;
	}

	/**
	 * Same null fallback as getUnit. mProperty starts as an empty Property and is replaced only
	 * after PropertyInfoTask succeeds.
	 */
	public Property getProperty() {
		return (null == mProperty) ? new Property() : mProperty;
	}

	public GuestCard getGuestCard() {
		return mGuestCard;
	}

	/**
	 * Unlike setUnit, changing the date does not price the rent again. The quote stays until
	 * setQuotedRent or another setUnit call.
	 */
	public void setMoveInDate(Calendar moveInDate) {
		if (null != mGuestCard) {
			mGuestCard.setExpectedMoveInDate(moveInDate);
		}
		if (null != mWorkflowSummaryFragment) {
			mWorkflowSummaryFragment.onGuestCardInfoUpdateCompleted();
		}
		refreshTabs();
	}

	/**
	 * Stores the term as given. refreshTabs treats rental options as complete only when the term
	 * is above 0.
	 */
	public void setLeaseTerm(int leaseTerm) {
		if (null != mGuestCard) {
			mGuestCard.setLeaseTerm(leaseTerm);
		}
		if (null != mWorkflowSummaryFragment) {
			mWorkflowSummaryFragment.onGuestCardInfoUpdateCompleted();
		}
		refreshTabs();
	}

	/**
	 * A quote of 0 or below leaves the rental options step INCOMPLETE in refreshTabs, even when a
	 * date and a term are set.
	 */
	public void setQuotedRent(double quotedRent) {
		if (null != mGuestCard) {
			mGuestCard.setQuotedRent(quotedRent);
		}
		if (null != mWorkflowSummaryFragment) {
			mWorkflowSummaryFragment.onGuestCardInfoUpdateCompleted();
		}
		refreshTabs();
	}

	public String getSignatureData() {
		return mSignatureData;
	}

	/**
	 * Only the summary's signature view is updated here; tab states are not recomputed. The same
	 * holds for setInitialsData.
	 */
	public void setSignatureData(String signatureData) {
		this.mSignatureData = signatureData;
		if (null != mWorkflowSummaryFragment) {
			mWorkflowSummaryFragment.updateSignature();
		}
	}

	public String getInitialsData() {
		return mInitialsData;
	}

	public void setInitialsData(String initialsData) {
		this.mInitialsData = initialsData;
		if (null != mWorkflowSummaryFragment) {
			mWorkflowSummaryFragment.updateInitials();
		}
	}

	/**
	 * Clears three things that must agree: the stored signature and initials strings, the signed
	 * flag on each token, and the lease creation tab's own views. mIsLeaseDocSigned is not changed
	 * here.
	 */
	public void resetSignatureInitials() {
		// clear workflow root signature and initials data
		setSignatureData("");
		setInitialsData("");
		// clear all tokens and set it not signed
		for (LeaseDocToken token : mLeaseDocSignatureTokenList) {
			token.setIsSigned(false);
		}
		// clear and reset fragment if has been attached.
		if (null != mLeaseCreationFragment) {
			mLeaseCreationFragment.resetSignatureInitials();
		}
	}

	public ArrayList<RentableItemType> getRentableItemTypes() {
		return mRentableItemTypes;
	}

	/**
	 * Returns the guest card's own map. Changes made through it skip the summary refresh and
	 * refreshTabs that updateRentableItemTypeQty performs.
	 */
	public HashMap<String, Integer> getRentableItemTypeQty() {
		return mGuestCard.getRentableItemQuantityMap();
	}

	/**
	 * Sets the count for one item type on the guest card, then refreshes the summary's rentable
	 * item panel and the tab states.
	 */
	public void updateRentableItemTypeQty(String itemTypeCode, int newQuantity) {
		mGuestCard.setRentableItemQuantity(itemTypeCode, newQuantity);
		if (null != mWorkflowSummaryFragment) {
			mWorkflowSummaryFragment.onRentableItemTypeUpdateCompleted();
		}
		refreshTabs();
	}

	/**
	 * Records the chosen items of one type and sets that type's quantity to the size of the set.
	 * For example, three chosen slots record quantity 3. Unlike updateRentableItemTypeQty, it does
	 * not call refreshTabs.
	 */
	public void updateRentableItems(String itemTypeCode,
			HashSet<String> rentableItemSet) {
		mGuestCard.setRentableItems(itemTypeCode, rentableItemSet);
		mGuestCard.setRentableItemQuantity(itemTypeCode,
				rentableItemSet.size());
		if (null != mWorkflowSummaryFragment) {
			mWorkflowSummaryFragment.onRentableItemTypeUpdateCompleted();
		}
	}

	/**
	 * Returns the live token list. LeaseDocSignatureTokenListTask clears and refills it, and
	 * resetSignatureInitials and onLeaseTokenSigned change the flags on its tokens.
	 */
	public ArrayList<LeaseDocToken> getLeaseDocSignatureTokenList() {
		return mLeaseDocSignatureTokenList;
	}

	/**
	 * Called when one token is signed. The prompt to save the lease appears only when no token in
	 * the list is still unsigned.
	 */
	void onLeaseTokenSigned(LeaseDocToken signedToken) {
		// find signed token and set it to signed
		boolean allSigned = true;
		// One pass does two jobs: it marks every token whose getHmy equals the signed token's as
		// signed, and it checks whether any token is still unsigned. Marking happens before the
		// check on the same token, so the token just signed counts as signed.
		for (LeaseDocToken token : mLeaseDocSignatureTokenList) {
			if (token.getHmy() == signedToken.getHmy()) {
				token.setIsSigned(true);
			}
			if (!token.isSigned()) {
				allSigned = false;
			}
		}
		// check if all tokens are signed, then we move to next step, which is
		// creating the lease
		if (allSigned) {

			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Saving is left to the lease creation tab: its SaveLeaseDocSignatureTask saves
					// the signatures, then runs SaveLeaseDocTask, as the menu's Submit does.
					mLeaseCreationFragment.new SaveLeaseDocSignatureTask().execute();
				}
			};
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
			// The warning dialog has an empty title. OK starts the save through the lease creation
			// tab and Cancel only closes the dialog. An empty token list leaves allSigned true, so
			// the prompt appears then too.
			SimpleDialog.createWarningDialog(getActivity(), "",
					getString(R.string.dialog_save_lease_doc),
					getString(R.string.ok), getString(R.string.cancel),
					okListener, cancelListener);
		}
	}

	/**
	 * Goes through performClick so the tab's own click listener runs. Every tab except unit
	 * selection ignores the click while DISABLED, so this cannot open a locked step. Before
	 * onCreateView the buttons are null and nothing happens.
	 */
	public void selectWorkflowTab(WorkflowTabButton tab) {
		switch (tab) {
		case UNIT_SELECTION:
			if (null != mUnitSelectionTab) {
				mUnitSelectionTab.performClick();
			}
			break;
		case RENTAL_OPTIONS:
			if (null != mRentalOptionsTab) {
				mRentalOptionsTab.performClick();
			}
			break;
		case APPLICATION_INFORMATION:
			if (null != mApplicationInformationTab) {
				mApplicationInformationTab.performClick();
			}
			break;
		case APPLICATION_FEES:
			if (null != mApplicationFeesTab) {
				mApplicationFeesTab.performClick();
			}
			break;
		case LEASE_CREATION:
			if (null != mLeaseCreationTab) {
				mLeaseCreationTab.performClick();
			}
			break;
		default:
			break;
		}
	}

	public void setApplicationInfoTaskCompleted(boolean completed) {
		this.mApplicationInfoTaskCompleted = completed;
	}

	public void setUnitAvailabilityTaskCompleted(boolean completed) {
		this.mUnitAvailabilityTaskCompleted = completed;
	}

	public boolean isLeaseDocSigned() {
		return this.mIsLeaseDocSigned;
	}

	/**
	 * Only stores the flag. refreshTabs reads it while the guest card is approved, so call
	 * refreshTabs afterwards for the lease creation tab to show the change.
	 */
	public void setIsLeaseDocSigned(boolean signed) {
		this.mIsLeaseDocSigned = signed;
	}

	/**
	 * Passes the unit filter criteria to the summary fragment and does nothing if that fragment
	 * has not been created yet.
	 */
	public void filterUnitList(String unitTypeName, int bed, double bath,
			String amenities, double maxRent, String unitNumber) {
		if (null != mWorkflowSummaryFragment) {
			mWorkflowSummaryFragment.filterUnitList(unitTypeName, bed, bath,
					amenities, maxRent, unitNumber);
		}
	}

	/**
	 * The summary fragment shows the available units list only on the unit selection tab. This
	 * method and showSummaryUnitsView let children change that outside the tab listeners.
	 */
	public void hideSummaryUnitsView() {
		if (null != mWorkflowSummaryFragment) {
			mWorkflowSummaryFragment.hideAvailableUnitsView();
		}
	}

	public void showSummaryUnitsView() {
		if (null != mWorkflowSummaryFragment) {
			mWorkflowSummaryFragment.showAvailableUnitsView();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for
		// this fragment, and the portrait summary toggle would not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's layout parameters are not resolved against
		// the container.
		View view = inflater.inflate(R.layout.fragment_workflow_root, null);

		// The flag is set before the banner is hidden. That stops a later GuestCardInfoTask from
		// showing the approved banner again after the user has closed it.
		view
				.findViewById(R.id.btn_fragment_workflow_root_message_banner_close)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// remember the banner is closed manually.
						mUserClosedMessageBannerManually = true;
						hideMessageBanner();
					}
				});

		// Binds the five tab buttons and their titles. Each click listener below sets the selected
		// state on all five buttons, so changing the tab set means editing every listener.
		mUnitSelectionTab = (TabButton) view
				.findViewById(R.id.btn_fragment_workflow_root_unit_selection_tab);
		mUnitSelectionTab
				.setTitle(getString(R.string.workflow_tab_unit_selection));
		mRentalOptionsTab = (TabButton) view
				.findViewById(R.id.btn_fragment_workflow_root_rental_options_tab);
		mRentalOptionsTab
				.setTitle(getString(R.string.workflow_tab_rental_options));
		mApplicationInformationTab = (TabButton) view
				.findViewById(R.id.btn_fragment_workflow_root_application_information_tab);
		mApplicationInformationTab
				.setTitle(getString(R.string.workflow_tab_application_information));
		mApplicationFeesTab = (TabButton) view
				.findViewById(R.id.btn_fragment_workflow_root_application_fees_tab);
		mApplicationFeesTab
				.setTitle(getString(R.string.workflow_tab_application_fees));
		mLeaseCreationTab = (TabButton) view
				.findViewById(R.id.btn_fragment_workflow_root_lease_creation_tab);
		mLeaseCreationTab
				.setTitle(getString(R.string.workflow_tab_lease_creation));

		// The first time the view is created, the summary fragment is made, wired to this fragment
		// and put into the right section. On a later view creation the same instance is attached
		// again.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// put workflow summary fragment into right panel if it currently
		// doesn't exist, otherwise attach to current panel
		if (null == mWorkflowSummaryFragment) {
			mWorkflowSummaryFragment = new WorkflowSummaryFragment();
			mWorkflowSummaryFragment.setRootFragment(this);
			mWorkflowSummaryFragment.setPopupController(this);
			ft.replace(R.id.section_fragment_workflow_root_right,
					mWorkflowSummaryFragment, "workflow_summary");
		} else {
			ft.attach(mWorkflowSummaryFragment);
		}
		ft.commit();

		// Unit selection has no DISABLED check, so it can always be opened, even when refreshTabs
		// marked it READONLY after approval.
		mUnitSelectionTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				mLastSelectedTab = mUnitSelectionTab;
				mUnitSelectionTab.setSelected(true);
				mRentalOptionsTab.setSelected(false);
				mApplicationInformationTab.setSelected(false);
				mApplicationFeesTab.setSelected(false);
				mLeaseCreationTab.setSelected(false);

				// if tab changed, update all tab state to reflect the
				// change, this have to be done before next steps,
				// because we call refresh on the current tab, if it is not
				// updated, then it will have wrong status
				mUnitSelectionTab.refreshView();
				mRentalOptionsTab.refreshView();
				mApplicationInformationTab.refreshView();
				mApplicationFeesTab.refreshView();
				mLeaseCreationTab.refreshView();

				// Unit selection is the one tab that shows the available units list in the
				// summary; the other tabs hide it. Only lease creation shows the signature view.
				mWorkflowSummaryFragment.hideSignatureView();
				mWorkflowSummaryFragment.showAvailableUnitsView();

				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				// make sure all other tabs are detached from bottom
				detachViews(ft);
				// Each tab fragment is created once and kept. Later visits attach the same
				// instance, so what the user entered in it stays as long as this root fragment
				// lives.
				if (null == mUnitSelectionFragment) {
					mUnitSelectionFragment = new TabUnitSelectionFragment();
					mUnitSelectionFragment.setPopupController(WorkflowRootFragment.this);
					mUnitSelectionFragment.setRootFragment(WorkflowRootFragment.this);
					ft.replace(
							R.id.section_fragment_workflow_root_bottom,
							mUnitSelectionFragment,
							"unit_selection");
				} else {
					ft.attach(mUnitSelectionFragment);
				}
				ft.commit();
			}
		});
		mRentalOptionsTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				// A DISABLED tab ignores the tap completely, and the previous tab stays selected
				// and shown.
				if (mRentalOptionsTab.getState() == TabButtonState.DISABLED) {
					return;
				}
				mLastSelectedTab = mRentalOptionsTab;
				mUnitSelectionTab.setSelected(false);
				mRentalOptionsTab.setSelected(true);
				mApplicationInformationTab.setSelected(false);
				mApplicationFeesTab.setSelected(false);
				mLeaseCreationTab.setSelected(false);

				// if tab changed, update all tab state to reflect the
				// change, this have to be done before next steps,
				// because we call refresh on the current tab, if it is not
				// updated, then it will have wrong status
				mUnitSelectionTab.refreshView();
				mRentalOptionsTab.refreshView();
				mApplicationInformationTab.refreshView();
				mApplicationFeesTab.refreshView();
				mLeaseCreationTab.refreshView();

				mWorkflowSummaryFragment.hideSignatureView();
				mWorkflowSummaryFragment.hideAvailableUnitsView();

				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				// make sure all other tabs are detached from bottom
				detachViews(ft);
				if (null == mRentalOptionsFragment) {
					mRentalOptionsFragment = new TabRentalOptionsFragment();
					mRentalOptionsFragment.setPopupController(WorkflowRootFragment.this);
					mRentalOptionsFragment.setRootFragment(WorkflowRootFragment.this);
					ft.replace(R.id.section_fragment_workflow_root_bottom,
							mRentalOptionsFragment, "rental_optoins");
				} else {
					ft.attach(mRentalOptionsFragment);
				}
				ft.commit();
			}
		});
		mApplicationInformationTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				if (mApplicationInformationTab.getState() == TabButtonState.DISABLED) {
					return;
				}
				mLastSelectedTab = mApplicationInformationTab;
				mUnitSelectionTab.setSelected(false);
				mRentalOptionsTab.setSelected(false);
				mApplicationInformationTab.setSelected(true);
				mApplicationFeesTab.setSelected(false);
				mLeaseCreationTab.setSelected(false);

				// if tab changed, update all tab state to reflect the
				// change, this have to be done before next steps,
				// because we call refresh on the current tab, if it is not
				// updated, then it will have wrong status
				mUnitSelectionTab.refreshView();
				mRentalOptionsTab.refreshView();
				mApplicationInformationTab.refreshView();
				mApplicationFeesTab.refreshView();
				mLeaseCreationTab.refreshView();

				mWorkflowSummaryFragment.hideSignatureView();
				mWorkflowSummaryFragment.hideAvailableUnitsView();

				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				// make sure all other tabs are detached from bottom
				detachViews(ft);
				if (null == mApplicationInformationFragment) {
					mApplicationInformationFragment = new TabApplicationInformationFragment();
					mApplicationInformationFragment.setRootFragment(WorkflowRootFragment.this);
					mApplicationInformationFragment.setPopupController(WorkflowRootFragment.this);
					ft.replace(R.id.section_fragment_workflow_root_bottom,
							mApplicationInformationFragment,
							"application_information");
				} else {
					ft.attach(mApplicationInformationFragment);
				}
				ft.commit();
			}
		});
		mApplicationFeesTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				if (mApplicationFeesTab.getState() == TabButtonState.DISABLED) {
					return;
				}
				mLastSelectedTab = mApplicationFeesTab;
				mUnitSelectionTab.setSelected(false);
				mRentalOptionsTab.setSelected(false);
				mApplicationInformationTab.setSelected(false);
				mApplicationFeesTab.setSelected(true);
				mLeaseCreationTab.setSelected(false);

				// if tab changed, update all tab state to reflect the
				// change, this have to be done before next steps,
				// because we call refresh on the current tab, if it is not
				// updated, then it will have wrong status
				mUnitSelectionTab.refreshView();
				mRentalOptionsTab.refreshView();
				mApplicationInformationTab.refreshView();
				mApplicationFeesTab.refreshView();
				mLeaseCreationTab.refreshView();

				mWorkflowSummaryFragment.hideSignatureView();
				mWorkflowSummaryFragment.hideAvailableUnitsView();

				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				// make sure all other tabs are detached from bottom
				detachViews(ft);
				if (null == mApplicationFeesFragment) {
					mApplicationFeesFragment = new TabApplicationFeesFragment();
					mApplicationFeesFragment.setRootFragment(WorkflowRootFragment.this);
					mApplicationFeesFragment.setPopupController(WorkflowRootFragment.this);
					ft.replace(R.id.section_fragment_workflow_root_bottom,
							mApplicationFeesFragment, "application_fees");
				} else {
					ft.attach(mApplicationFeesFragment);
				}
				ft.commit();
			}
		});
		mLeaseCreationTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Common.hideSoftKeyboard(v);
				if (mLeaseCreationTab.getState() == TabButtonState.DISABLED) {
					return;
				}
				mLastSelectedTab = mLeaseCreationTab;
				mUnitSelectionTab.setSelected(false);
				mRentalOptionsTab.setSelected(false);
				mApplicationInformationTab.setSelected(false);
				mApplicationFeesTab.setSelected(false);
				mLeaseCreationTab.setSelected(true);

				// if tab changed, update all tab state to reflect the
				// change, this have to be done before next steps,
				// because we call refresh on the current tab, if it is not
				// updated, then it will have wrong status
				mUnitSelectionTab.refreshView();
				mRentalOptionsTab.refreshView();
				mApplicationInformationTab.refreshView();
				mApplicationFeesTab.refreshView();
				mLeaseCreationTab.refreshView();

				// Lease creation is the only tab that shows the signature view in the summary, so
				// the user can see the signature and initials beside the documents being signed.
				mWorkflowSummaryFragment.showSignatureView();
				mWorkflowSummaryFragment.hideAvailableUnitsView();

				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				// make sure all other tabs are detached from bottom
				detachViews(ft);
				if (null == mLeaseCreationFragment) {
					mLeaseCreationFragment = new TabLeaseCreationFragment();
					mLeaseCreationFragment
							.setRootFragment(WorkflowRootFragment.this);
					mLeaseCreationFragment
							.setPopupController(WorkflowRootFragment.this);
					ft.replace(R.id.section_fragment_workflow_root_bottom,
							mLeaseCreationFragment, "lease_creation");
				} else {
					ft.attach(mLeaseCreationFragment);
				}
				ft.commit();
			}
		});
		// mLastSelectedTab is a fragment field and outlives the view. After the view is created
		// again, the last tab opens at once; on first creation unit selection opens.
		if (null != mLastSelectedTab) {
			// refresh the last selected tab, this cause the tab switches
			// immediately after the re-create (instead of user has to tap again
			// to activate the tab)
			mLastSelectedTab.performClick();
		} else {
			mUnitSelectionTab.performClick();
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The one progress dialog used by every task here. It cannot be cancelled unless a task
		// started with isRefreshing true allows it.
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCancelable(false);

		// onCreateView has already run and set mWorkflowSummaryFragment, so the attach branch is
		// taken here on a normal start.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// put workflow summary fragment into right panel if it currently
		// doesn't exist, otherwise attach to current panel
		if (null == mWorkflowSummaryFragment) {
			mWorkflowSummaryFragment = new WorkflowSummaryFragment();
			ft.replace(R.id.section_fragment_workflow_root_right,
					mWorkflowSummaryFragment, "workflow_summary");
		} else {
			ft.attach(mWorkflowSummaryFragment);
		}
		ft.commit();

		// Applies the pane weights for the current orientation straight away rather than waiting
		// for a rotation. The property info load at the end then starts the chain of tasks.
		onConfigurationChanged(getResources().getConfiguration());

		// after all done, retrieve property information
		new PropertyInfoTask(false).execute();
	}

	/**
	 * Sets the weights of the left and right panes and their spacers from the orientation. getView
	 * must be non-null, so this works only after onCreateView.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// handle right pane section's shows / hides
		View left = getView().findViewById(
				R.id.section_fragment_workflow_root_left);
		View leftSpacer = getView().findViewById(
				R.id.spacer_fragment_workflow_root_left);
		View right = getView().findViewById(
				R.id.section_fragment_workflow_root_right);
		View rightSpacer = getView().findViewById(
				R.id.spacer_fragment_workflow_root_right);

		LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) left
				.getLayoutParams();
		LinearLayout.LayoutParams leftSpacerParams = (LinearLayout.LayoutParams) leftSpacer
				.getLayoutParams();
		LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) right
				.getLayoutParams();
		LinearLayout.LayoutParams rightSpacerParams = (LinearLayout.LayoutParams) rightSpacer
				.getLayoutParams();

		// Landscape splits the width 10:3, so the summary gets about 23% (3 of 13 parts). Portrait
		// gives the right pane weight 0, so it collapses and opens only through the menu toggle.
		// This also resets a pane that showRightPane had opened.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			leftParams.weight = 10.0f;
			leftSpacerParams.weight = 10.0f;
			rightParams.weight = 3.0f;
			rightSpacerParams.weight = 3.0f;
		} else {
			leftParams.weight = 10.0f;
			leftSpacerParams.weight = 10.0f;
			rightParams.weight = 0.0f;
			rightSpacerParams.weight = 0.0f;
		}

		// The changed params are set again on each view so that the new weights take effect.
		left.setLayoutParams(leftParams);
		leftSpacer.setLayoutParams(leftSpacerParams);
		right.setLayoutParams(rightParams);
		rightSpacer.setLayoutParams(rightSpacerParams);

		// Invalidate options menu to reflect changes.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.workflow_root, menu);
	}

	/**
	 * The toggle is shown only in portrait. onConfigurationChanged calls invalidateOptionsMenu, so
	 * this runs again after each rotation.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem rightPaneToggle = menu
				.findItem(R.id.action_workflow_root_show_summary);
		if (null != rightPaneToggle) {
			// "show summary" is only shown in portrait orientation.
			rightPaneToggle.setVisible(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * The toggle decides from isRightPaneVisible, which looks only at the right pane's weight. It
	 * opens the pane with weight 5 or slides it shut to weight 0.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.action_workflow_root_show_summary:
			// shows / hides right pane
			if (isRightPaneVisible()) {
				hideRightPane();
			} else {
				showRightPane();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Works out all five tab states from the shared data. Most workflow setters and the tasks call
	 * it after any change. Tab fragments that are selected and visible are told through
	 * updateTabState.
	 */
	void refreshTabs() {

		// Once the guest card is approved, the first three steps lock as READONLY and fees show
		// COMPLETED. Lease creation is the only step left to act on, and it turns COMPLETED only
		// after mIsLeaseDocSigned is set.
		if (mGuestCard.isApproved()) {
			// if guest card is approved, then we have to disable all information
			// from being updated, except the lease creation screen.
			updateTabState(WorkflowTabButton.UNIT_SELECTION,
					TabButtonState.READONLY);
			updateTabState(WorkflowTabButton.RENTAL_OPTIONS,
					TabButtonState.READONLY);
			updateTabState(WorkflowTabButton.APPLICATION_INFORMATION,
					TabButtonState.READONLY);

			// fees information can be updated
			updateTabState(WorkflowTabButton.APPLICATION_FEES,
					TabButtonState.COMPLETED);
			// if user has not signed lease doc, mark it as incomplete
			updateTabState(WorkflowTabButton.LEASE_CREATION,
					mIsLeaseDocSigned ? TabButtonState.COMPLETED
							: TabButtonState.INCOMPLETE);

		} else {
			// we check the information in guest card, for unit selection,
			// rental options and application information, if some field is
			// missing, we set the state to incomplete.
			boolean isUnitSelectionCompleted = (null != mUnit && 0 < mUnit
					.getCode().length()) ? true : false;
			// Rental options need a move-in date, a lease term above 0 and a quoted rent above 0.
			// Unit selection just above needs a unit whose code is not empty.
			boolean isRentalOptionsCompleted = (null != mGuestCard
					.getExpectedMoveInDate() && 0 < mGuestCard.getLeaseTerm()
					&& 0 < mGuestCard.getQuotedRent()) ? true : false;
			// The main applicant must have every listed field filled or positive. The prospect
			// code exists only after a save or load, and the selected unit must not be on the wait
			// list. A null applicant leaves the step incomplete.
			boolean isApplicationCompleted = (null != mMainApplicant
					&& 0 < mMainApplicant.getFirstName().length()
					&& 0 < mMainApplicant.getLastName().length()
					&& 0 < mMainApplicant.getPhone().length()
					&& 0 < mMainApplicant.getEmail().length()
					&& 0 < mMainApplicant.getAgent().length()
					&& 0 < mMainApplicant.getSource().length()
					&& 0 < mMainApplicant.getCurrentAddressLine1().length()
					&& 0 < mMainApplicant.getCurrentAddressCity().length()
					&& 0 < mMainApplicant.getCurrentAddressState().length()
					&& 0 < mMainApplicant.getCurrentAddressZipCode().length()
					&& null != mMainApplicant.getCurrentAddressStartDate()
					&& 0 < mMainApplicant.getCurrentAddressMonthlyRent()
					&& 0 < mMainApplicant
							.getCurrentAddressReasonForMoving().length()
					&& 0 < mMainApplicant.getEmployerMonthlyIncome()
					&& null != mMainApplicant.getEmployerStartDate()
					&& null != mMainApplicant.getDateOfBirth()
					&& 0 < mMainApplicant.getSocialSecurityNumber().length()
					&& 0 < mMainApplicant.getProspectCode().length()
					&& null != mUnit && !mUnit.isWaitList()) ? true
					: false;
			// Occupants are checked only if the main applicant passes, and the first incomplete
			// occupant stops the loop. An occupant needs an application type but no agent or
			// source, and its rent and income only need to be non-zero rather than positive.
			if (isApplicationCompleted) {
				for (Application occupant : mOccupants) {
					isApplicationCompleted = (0 < occupant.getFirstName()
							.length()
							&& 0 < occupant.getLastName().length()
							&& 0 < occupant.getPhone().length()
							&& 0 < occupant.getEmail().length()
							&& null != occupant.getApplicationType()
							&& 0 < occupant.getCurrentAddressLine1().length()
							&& 0 < occupant.getCurrentAddressCity().length()
							&& 0 < occupant.getCurrentAddressState().length()
							&& 0 < occupant.getCurrentAddressZipCode().length()
							&& null != occupant.getCurrentAddressStartDate()
							&& 0 != occupant.getCurrentAddressMonthlyRent()
							&& 0 < occupant
									.getCurrentAddressReasonForMoving()
									.length()
							&& 0 != occupant.getEmployerMonthlyIncome()
							&& null != occupant.getEmployerStartDate()
							&& null != occupant.getDateOfBirth()
							&& 0 < occupant.getSocialSecurityNumber().length()
							&& 0 < occupant.getProspectCode().length()) ? true
							: false;
					if (!isApplicationCompleted) {
						break;
					}
				}
			}
			// A resident code on the main applicant turns every completed step from COMPLETED to
			// READONLY, so those steps can be viewed but not edited.
			boolean isResidentCreated = (null != mMainApplicant
					&& null != mMainApplicant.getResidentCode() && 0 < mMainApplicant
					.getResidentCode().length()) ? true : false;

			// A completed step shows READONLY when a resident exists and COMPLETED otherwise; an
			// unfinished step shows INCOMPLETE. For example, with a unit chosen, no rent quote and
			// no resident: unit COMPLETED, rental INCOMPLETE, application INCOMPLETE, fees
			// DISABLED.
			TabButtonState unitSelectionState = isUnitSelectionCompleted ? (isResidentCreated ? TabButtonState.READONLY
					: TabButtonState.COMPLETED)
					: TabButtonState.INCOMPLETE;
			// Rental options and application information stay DISABLED until a unit is chosen.
			// Their click listeners then ignore taps.
			TabButtonState rentalOptionsState = isRentalOptionsCompleted ? (isResidentCreated ? TabButtonState.READONLY
					: TabButtonState.COMPLETED)
					: (isUnitSelectionCompleted ? TabButtonState.INCOMPLETE
							: TabButtonState.DISABLED);
			TabButtonState applicationInfoState = isApplicationCompleted ? (isResidentCreated ? TabButtonState.READONLY
					: TabButtonState.COMPLETED)
					: (isUnitSelectionCompleted ? TabButtonState.INCOMPLETE
							: TabButtonState.DISABLED);
			// Before approval, fees open only as INCOMPLETE, once the first three steps are
			// complete; they never show COMPLETED in this branch.
			TabButtonState applicationFeeState = (isUnitSelectionCompleted
					&& isRentalOptionsCompleted && isApplicationCompleted) ? TabButtonState.INCOMPLETE
					: TabButtonState.DISABLED;

			updateTabState(WorkflowTabButton.UNIT_SELECTION, unitSelectionState);
			updateTabState(WorkflowTabButton.RENTAL_OPTIONS, rentalOptionsState);
			updateTabState(WorkflowTabButton.APPLICATION_INFORMATION,
					applicationInfoState);

			// lease creation stays disabled until the guest card is approved
			updateTabState(WorkflowTabButton.APPLICATION_FEES,
					applicationFeeState);
			updateTabState(WorkflowTabButton.LEASE_CREATION,
					TabButtonState.DISABLED);

		}
	}

	/**
	 * Reads the state stored on the button. The buttons are null before onCreateView, so callers
	 * need the view to exist. The INCOMPLETE starting value is returned only if no case matches.
	 */
	TabButtonState getTabState(WorkflowTabButton tabButton) {
		TabButtonState state = TabButtonState.INCOMPLETE;
		switch (tabButton) {
		case UNIT_SELECTION:
			state = mUnitSelectionTab.getState();
			break;
		case RENTAL_OPTIONS:
			state = mRentalOptionsTab.getState();
			break;
		case APPLICATION_INFORMATION:
			state = mApplicationInformationTab.getState();
			break;
		case APPLICATION_FEES:
			state = mApplicationFeesTab.getState();
			break;
		case LEASE_CREATION:
			state = mLeaseCreationTab.getState();
			break;
		}
		return state;
	}

	/**
	 * Tells a tab fragment its new state only when that tab is the selected one and its fragment
	 * is visible. A hidden fragment is not told here. The lease creation fragment is never told.
	 */
	private void updateTabState(WorkflowTabButton tabButton,
			TabButtonState state) {
		switch (tabButton) {
		case UNIT_SELECTION:
			mUnitSelectionTab.setState(state);
			if ((mLastSelectedTab == mUnitSelectionTab)
					&& (null != mUnitSelectionFragment)
					&& mUnitSelectionFragment.isVisible()) {
				mUnitSelectionFragment.onTabStateChanged();
			}
			break;
		case RENTAL_OPTIONS:
			mRentalOptionsTab.setState(state);
			if ((mLastSelectedTab == mRentalOptionsTab)
					&& (null != mRentalOptionsFragment)
					&& mRentalOptionsFragment.isVisible()) {
				mRentalOptionsFragment.onTabStateChanged();
			}
			break;
		case APPLICATION_INFORMATION:
			mApplicationInformationTab.setState(state);
			if ((mLastSelectedTab == mApplicationInformationTab)
					&& (null != mApplicationInformationFragment)
					&& mApplicationInformationFragment.isVisible()) {
				mApplicationInformationFragment.onTabStateChanged();
			}
			break;
		case APPLICATION_FEES:
			mApplicationFeesTab.setState(state);
			if ((mLastSelectedTab == mApplicationFeesTab)
					&& (null != mApplicationFeesFragment)
					&& mApplicationFeesFragment.isVisible()) {
				mApplicationFeesFragment.onTabStateChanged();
			}
			break;
		case LEASE_CREATION:
			mLeaseCreationTab.setState(state);
			break;
		}
	}

	/**
	 * Only adds detach operations to the given transaction. The caller then attaches or replaces
	 * the chosen fragment in the same transaction and commits, so the switch happens as one
	 * change.
	 */
	private void detachViews(FragmentTransaction ft) {
		// make sure all other tabs are detached from bottom
		if (null != mUnitSelectionFragment) {
			ft.detach(mUnitSelectionFragment);
		}
		if (null != mRentalOptionsFragment) {
			ft.detach(mRentalOptionsFragment);
		}
		if (null != mApplicationInformationFragment) {
			ft.detach(mApplicationInformationFragment);
		}
		if (null != mApplicationFeesFragment) {
			ft.detach(mApplicationFeesFragment);
		}
		if (null != mLeaseCreationFragment) {
			ft.detach(mLeaseCreationFragment);
		}
	}

	/**
	 * Works only in portrait, where the right pane rests at weight 0. Weight 5 against the left's
	 * 10 gives the summary a third of the width (5 of 15 parts).
	 */
	private void showRightPane() {
		if (null != getView()
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			final View right = getView().findViewById(
					R.id.section_fragment_workflow_root_right);
			View leftSpacer = getView().findViewById(
					R.id.spacer_fragment_workflow_root_left);

			if ((null != right) && (null != leftSpacer)) {
				LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) right
						.getLayoutParams();
				// The weight is set before the slide-in starts, so the pane already has its width
				// while it animates in from the right edge.
				rightParams.weight = 5.0f;
				right.setLayoutParams(rightParams);

				right.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.slide_in_from_right));
			}
		}
	}

	/**
	 * Slides the summary out first and collapses its weight to 0 afterwards, so the pane keeps its
	 * width while it moves. Like showRightPane, it does nothing in landscape.
	 */
	public void hideRightPane() {
		if (null != getView()
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

			final View right = getView().findViewById(
					R.id.section_fragment_workflow_root_right);
			View leftSpacer = getView().findViewById(
					R.id.spacer_fragment_workflow_root_left);

			if ((null != right) && (null != leftSpacer)) {
				right.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), R.anim.slide_out_to_right));
				// collapse the pane only after the slide-out animation has
				// finished
				Handler handler = new Handler();
				Runnable r = new Runnable() {
					public void run() {
						// scale down 0 means it's completely contracted.
						LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) right
								.getLayoutParams();
						rightParams.weight = 0.0f;
						right.setLayoutParams(rightParams);
					}
				};

				// The delay comes from the animation_duration integer resource, not from the
				// loaded animation. The pane collapses exactly as the slide ends only while the
				// two lengths match.
				handler.postDelayed(r, getResources().getInteger(R.integer.animation_duration));
			}
		}
	}

	/**
	 * Judges visibility by weight alone. In landscape the weight is 3, so the pane counts as
	 * visible there too. getView must not be null here.
	 */
	public boolean isRightPaneVisible() {
		View right = getView().findViewById(
				R.id.section_fragment_workflow_root_right);
		LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) right
				.getLayoutParams();
		return (rightParams.weight > 0.0f);
	}

	/**
	 * Does nothing without a view, for example when a task finishes after the view has gone. The
	 * same banner serves the approved, saved and missing-fields messages, so each call replaces
	 * the last one.
	 */
	void showMessageBanner(String title, String message) {
		if (null != getView()) {
			getView().findViewById(R.id.section_fragment_workflow_root_message_banner)
					.setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(
					R.id.lbl_fragment_workflow_root_message_banner_title))
					.setText(title);
			((TextView) getView()
					.findViewById(
							R.id.lbl_fragment_workflow_root_message_banner_subtitle))
					.setText(message);
		}
	}
	
	/**
	 * Also clears both texts, so a later showMessageBanner never shows an old title next to a new
	 * subtitle.
	 */
	void hideMessageBanner() {
		if (null != getView()) {
			getView().findViewById(R.id.section_fragment_workflow_root_message_banner)
					.setVisibility(View.GONE);
			((TextView) getView().findViewById(
					R.id.lbl_fragment_workflow_root_message_banner_title))
					.setText("");
			((TextView) getView()
					.findViewById(
							R.id.lbl_fragment_workflow_root_message_banner_subtitle))
					.setText("");
		}
	}

	/**
	 * This overload has no effect; only the overload that takes a listener wires the overlay.
	 */
	@Override
	public void setupPopup() {
	}
	
	/**
	 * A null listener leaves any listener set earlier on the overlay in place.
	 */
	@Override
	public void setupPopup(View.OnClickListener overlayListener) {
		if (null != overlayListener) {
			getView().findViewById(R.id.popup_overlay_fragment_workflow_root).setOnClickListener(overlayListener);
		}
	}
	
	/**
	 * Writes the width and height in pixels straight into the popup's existing layout params,
	 * without calling setLayoutParams.
	 */
	@Override
	public void resizePopup(int desireWidth, int desireHeight) {
		View popup = getView().findViewById(R.id.popup_fragment_workflow_root);
		popup.getLayoutParams().width = desireWidth;
		popup.getLayoutParams().height = desireHeight;
	}

	/**
	 * The flag is set at once, before the fade starts, so a second call during the fade-in does
	 * nothing. The views become visible in the animation's start callback.
	 */
	@Override
	public void showPopup() {
		if (!mIsShowingPopup) {
			mIsShowingPopup = true;
			final View overlay = getView().findViewById(R.id.popup_overlay_fragment_workflow_root);
			final View popup = getView().findViewById(R.id.popup_fragment_workflow_root);
			if ((null != overlay) && (null != popup)) {
				// fade in animation
				Animation fadeInAnimation = AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in);
				// make sure setVisibility(VISIBLE) called before animation
				fadeInAnimation
						.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								popup.setVisibility(View.VISIBLE);
								overlay.setVisibility(View.VISIBLE);
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
							}
						});
				// The same Animation instance is cleared, set and started on both the popup and
				// the overlay, so the two fade together.
				popup.clearAnimation();
				popup.setAnimation(fadeInAnimation);
				popup.startAnimation(fadeInAnimation);
				overlay.clearAnimation();
				overlay.setAnimation(fadeInAnimation);
				overlay.startAnimation(fadeInAnimation);
			}
		}
	}

	/**
	 * Pops every back stack entry with POP_BACK_STACK_INCLUSIVE before the fade-out. Any fragments
	 * placed in the popup through the back stack are removed whatever their depth.
	 */
	@Override
	public void hidePopup() {
		if (mIsShowingPopup) {
			getFragmentManager().popBackStack(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			final View overlay = getView().findViewById(
					R.id.popup_overlay_fragment_workflow_root);
			final View popup = getView().findViewById(
					R.id.popup_fragment_workflow_root);
			if ((null != overlay) && (null != popup)) {
				// fade out animation
				Animation fadeOutAnimation = AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out);
				// make sure setVisibility(GONE) called after animation
				fadeOutAnimation
						.setAnimationListener(new AnimationListener() {

							@Override
							public void onAnimationStart(Animation animation) {
								// The flag clears when the fade-out starts, not when it ends. The
								// views are set to GONE only in onAnimationEnd.
								mIsShowingPopup = false;
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								popup.setVisibility(View.GONE);
								overlay.setVisibility(View.GONE);
							}
						});
				popup.clearAnimation();
				popup.setAnimation(fadeOutAnimation);
				popup.startAnimation(fadeOutAnimation);
				overlay.clearAnimation();
				overlay.setAnimation(fadeOutAnimation);
				overlay.startAnimation(fadeOutAnimation);
			}
		}
	}

	@Override
	public boolean isPopupShowing() {
		return mIsShowingPopup;
	}

	/**
	 * Closes the shared progress dialog first so the warning is not hidden behind it. An empty or
	 * null message falls back to the generic failure text. Retry runs the given listener and
	 * Cancel only closes the dialog.
	 */
	private void showErrorDialog(WebServiceErrorCode errorCode,
			String errorMessage, String errorLogId,
			DialogInterface.OnClickListener retryListener) {
		mProgressDialog.dismiss();
		try {
			if (null == errorMessage || 0 == errorMessage.length()) {
				errorMessage = getString(R.string.dialog_web_service_failed);
			}
			// The log id is always added in parentheses, for example "Timeout (42)". A null id
			// adds "(null)".
			StringBuilder sb = new StringBuilder(errorMessage);
			sb.append(" (" + errorLogId + ")");
			SimpleDialog
					.createWarningDialog(getActivity(), WebServiceUtil
							.getErrorCodeString(getActivity(), errorCode), sb
							.toString(), getString(R.string.retry),
							getString(R.string.cancel), retryListener,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
		} catch (IllegalStateException e) {
			// getString throws IllegalStateException when the fragment is no longer attached. Then
			// no dialog is shown and the trace is only printed.
			e.printStackTrace();
		}
	}

	/**
	 * Loads one applicant's full record from the server. GuestCardInfoTask starts one of these for
	 * the main applicant and one for each occupant, and each finished task writes its result into
	 * the shared state.
	 */
	private class ApplicationInfoTask extends AsyncTask<Void, Void, Void> {

		private final ApplicationInfoWs mWebService;
		private final Application mApplication;

		public ApplicationInfoTask(Application application) {
			mWebService = new ApplicationInfoWs();
			mApplication = application;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog
					.setMessage(getString(R.string.dialog_loading_application_information));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			// Cleared here and set again in onPostExecute or onCancelled. The unit and token tasks
			// check it before closing the shared progress dialog.
			mApplicationInfoTaskCompleted = false;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Any exception is stored as the error message and the task is cancelled. AsyncTask
			// then calls onCancelled, which shows the retry dialog, instead of onPostExecute.
			try {
				mWebService.setApplication(mApplication);
				mWebService.applicationInfo(getActivity());
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				this.cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			try {
				mApplicationInfoTaskCompleted = true;
				if (WebServiceErrorCode.OK == mWebService.getErrorCode()) {
					// An applicant whose prospect code differs from the card's code is treated as
					// an occupant. The server record replaces the held occupant with the same
					// prospect code, ignoring case; if none matches, the result is dropped.
					if (!mApplication.getProspectCode().equalsIgnoreCase(
							mProspectCode)) {
						for (int i = 0; i < mOccupants.size(); i++) {
							Application occupant = mOccupants.get(i);
							if (mWebService.getApplication().getProspectCode()
									.equalsIgnoreCase(
											occupant.getProspectCode())) {
								mOccupants.set(i, mWebService.getApplication());
								break;
							}
						}
					} else {
						// The main applicant is replaced as a whole by the server record, so agent
						// and source are copied back onto it from the current guest card.
						mMainApplicant = mWebService.getApplication();
						mMainApplicant.setAgent(mGuestCard.getAgent());
						mMainApplicant.setSource(mGuestCard.getSource());
					}
					refreshTabs();
					// check if three asynchronous tasks are complete and stop
					// the progress dialog
					if (mUnitAvailabilityTaskCompleted
							&& mLeaseDocTokenTaskCompleted) {
						mProgressDialog.dismiss();
					}
				} else {
					showErrorDialog(mWebService.getErrorCode(),
							mWebService.getErrorMessage(),
							mWebService.getErrorLogId(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Retry builds a new task for the same applicant, because an
									// AsyncTask instance can run only once.
									new ApplicationInfoTask(mApplication)
											.execute();
								}
							});
				}
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				showErrorDialog(mWebService.getErrorCode(),
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new ApplicationInfoTask(mApplication).execute();
							}
						});
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			try {
				mApplicationInfoTaskCompleted = true;
				showErrorDialog(mWebService.getErrorCode(),
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new ApplicationInfoTask(mApplication).execute();
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Loads the saved guest card for mProspectCode and merges its applicants into the ones held
	 * here. Run at startup (false), it goes on to start the applicant and unit loads; run as a
	 * refresh (true), it stops after the merge.
	 */
	class GuestCardInfoTask extends AsyncTask<Void, Void, Void> {

		private final GuestCardInfoWs mWebService;
		private final boolean mIsRefreshing;

		public GuestCardInfoTask(boolean isRefreshing) {
			mWebService = new GuestCardInfoWs();
			mIsRefreshing = isRefreshing;
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog
					.setMessage(getString(R.string.dialog_loading_guest_card_info));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				mWebService.setProspectCode(mProspectCode);
				mWebService.guestCardInfo(getActivity());
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				this.cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			try {
				if (WebServiceErrorCode.OK == mWebService.getErrorCode()) {
					// The guest card object is replaced, not updated, so any GuestCard reference
					// taken earlier from getGuestCard no longer reflects this screen.
					mGuestCard = mWebService.getGuestCard();
					// An existing main applicant keeps the fields entered on this screen and takes
					// only its type, prospect code and resident code from the server. Without one,
					// the server's applicant is used as it is.
					if (null != mMainApplicant) {
						mMainApplicant
								.setApplicationType(ApplicationType.APPLICANT);
						mMainApplicant.setProspectCode(mWebService
								.getMainApplicant().getProspectCode());
						mMainApplicant.setResidentCode(mWebService
								.getMainApplicant().getResidentCode());
					} else {
						mMainApplicant = mWebService.getMainApplicant();
					}
					// Occupants already held keep their own fields in the same way.
					if (mOccupants.size() == mWebService.getOccupants().size()) {
						takeOccupantCodes(mWebService.getOccupants());
					} else {
						// Different counts cannot be paired by position, so the server's occupants
						// replace the held list entirely.
						mOccupants.clear();
						mOccupants.addAll(mWebService.getOccupants());
					}
					// update guest card info and rentableitem completion status
					if (null != mWorkflowSummaryFragment) {
						mWorkflowSummaryFragment
								.onGuestCardInfoUpdateCompleted();
						mWorkflowSummaryFragment
								.onRentableItemTypeUpdateCompleted();
					}

					// The approved banner is shown unless the user closed it earlier. Otherwise
					// the banner is hidden, which also removes a missing-fields message left by a
					// save.
					if (mGuestCard.isApproved()
							&& !mUserClosedMessageBannerManually) {
						showMessageBanner(
							getString(R.string.caption_root_application_approved),
							getString(R.string.caption_root_application_approved_msg));
					} else {
						hideMessageBanner();
					}
					refreshTabs();
					if (!mIsRefreshing) {
						// get asynchronous application information started, the
						// completion is handled in onPostExecute in
						// ApplicationInfoTask
						new ApplicationInfoTask(mMainApplicant).execute();
						for (Application occupant : mOccupants) {
							new ApplicationInfoTask(occupant).execute();
						}

						// get asynchronous unit availability started; lease
						// document tokens are not loaded here, so mark them as
						// completed
						new UnitAvailabilityTask(false).execute();
						// No token load is started on this path, so the flag is set by hand. The
						// applicant and unit tasks can then close the dialog without waiting for
						// it.
						mLeaseDocTokenTaskCompleted = true;

					} else {
						// A refresh starts nothing further, so the dialog is closed here.
						mProgressDialog.dismiss();
					}
				} else {
					showErrorDialog(mWebService.getErrorCode(),
							mWebService.getErrorMessage(),
							mWebService.getErrorLogId(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Retry runs a new task with the same refresh flag, so a
									// failed startup load still continues the chain once it
									// succeeds.
									new GuestCardInfoTask(mIsRefreshing)
											.execute();

								}
							});
				}
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				showErrorDialog(mWebService.getErrorCode(),
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new GuestCardInfoTask(mIsRefreshing).execute();
							}
						});
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			showErrorDialog(mWebService.getErrorCode(),
					mWebService.getErrorMessage(), mWebService.getErrorLogId(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new GuestCardInfoTask(mIsRefreshing).execute();
						}
					});
		}
	}

	/**
	 * Loads the lease document signature tokens for mProspectCode, replaces the shared list with
	 * them and sets mIsLeaseDocSigned from their signed flags.
	 */
	class LeaseDocSignatureTokenListTask extends AsyncTask<Void, Void, Void> {

		private final LeaseDocSignatureTokenListWs mWebService;

		public LeaseDocSignatureTokenListTask() {
			mWebService = new LeaseDocSignatureTokenListWs();
		}

		@Override
		protected void onPreExecute() {
			// Builds the progress dialog if onActivityCreated has not created it yet.
			if (null == mProgressDialog) {
				mProgressDialog = new ProgressDialog(getActivity());
			}
			mProgressDialog
					.setMessage(getString(R.string.dialog_loading_leasing_doc));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

			mLeaseDocTokenTaskCompleted = false;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				mWebService.setProspectCode(mProspectCode);
				mWebService.leaseDocSignatureTokenList(getActivity());
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				this.cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			try {
				mLeaseDocTokenTaskCompleted = true;
				if (WebServiceErrorCode.OK == mWebService.getErrorCode()) {
					mLeaseDocSignatureTokenList.clear();
					mLeaseDocSignatureTokenList
							.addAll(mWebService.getTokenList());
					// if all token are signed, we set lease already signed flag
					// and also update the tab state
					boolean isAllTokenSigned = true;
					// An empty list counts as fully signed. With zero tokens, mIsLeaseDocSigned
					// becomes true and the saved banner is shown.
					for (LeaseDocToken token : mLeaseDocSignatureTokenList) {
						if (!token.isSigned()) {
							isAllTokenSigned = false;
							break;
						}
					}
					mIsLeaseDocSigned = isAllTokenSigned;
					refreshTabs();
					// The saved banner overwrites any approved banner, and an unsigned result
					// hides the banner altogether.
					if (mIsLeaseDocSigned) {
						showMessageBanner(
								getString(R.string.caption_root_application_saved),
								getString(R.string.caption_root_application_saved_msg));
					} else {
						hideMessageBanner();
					}
					// The lease creation fragment is told even when it is not the visible tab, so
					// it can rebuild its view of the tokens.
					if (null != mLeaseCreationFragment) {
						mLeaseCreationFragment
								.onLeaseDocSignatureTokenListUpdateCompleted();
					}

					// check if three asynchronous tasks are complete and stop
					// the progress dialog
					if (mUnitAvailabilityTaskCompleted
							&& mApplicationInfoTaskCompleted) {
						mProgressDialog.dismiss();
					}
				} else {
					showErrorDialog(mWebService.getErrorCode(),
							mWebService.getErrorMessage(),
							mWebService.getErrorLogId(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									new LeaseDocSignatureTokenListTask()
											.execute();
								}
							});
				}
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				showErrorDialog(mWebService.getErrorCode(),
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new LeaseDocSignatureTokenListTask().execute();
							}
						});
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			try {
				mLeaseDocTokenTaskCompleted = true;
				showErrorDialog(mWebService.getErrorCode(),
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new LeaseDocSignatureTokenListTask().execute();
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * First step of the startup chain. It refreshes the stored property, agents, sources and
	 * amenities, then starts RentableItemTypeListTask unless it is a refresh.
	 */
	class PropertyInfoTask extends AsyncTask<Void, Void, Void> {

		private final PropertyInfoWs mWebService;
		private final boolean mIsRefreshing;

		public PropertyInfoTask(boolean isRefreshing) {
			mWebService = new PropertyInfoWs();
			mIsRefreshing = isRefreshing;
		}

		@Override
		protected void onPreExecute() {
			// if isRefreshing is 'true', user is allowed to cancel going back
			mProgressDialog
					.setMessage(getString(R.string.dialog_loading_property_info));
			mProgressDialog.setCancelable(mIsRefreshing);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				mWebService.setPropertyCode(mPropertyCode);
				mWebService.propertyInfo(getActivity());
				// On an error the stored property data stays.
				if (mWebService.getErrorCode() != WebServiceErrorCode.OK)
					return null;

				// Each table drops the rows for this property and adds the server's rows again, so
				// the local copy matches the reply. Each table is opened and closed around its own
				// work.
				AgentTable agentTable = new AgentTable(getActivity());
				agentTable.open();
				agentTable.deleteAgentsWithPropertyCode(mPropertyCode);
				for (Agent agent : mWebService.getAgents()) {
					agentTable.addAgent(agent);
				}
				agentTable.close();

				SourceTable sourceTable = new SourceTable(getActivity());
				sourceTable.open();
				sourceTable.deleteSourcesWithPropertyCode(mPropertyCode);
				for (Source source : mWebService.getSources()) {
					sourceTable.addSource(source);
				}
				sourceTable.close();

				AmenityTable amenityTable = new AmenityTable(getActivity());
				amenityTable.open();
				amenityTable.deleteAmenitiesWithPropertyCode(mPropertyCode);
				for (Amenity amenity : mWebService.getAmenities()) {
					amenityTable.addAmenity(amenity);
				}
				amenityTable.close();

				PropertyTable propertyTable = new PropertyTable(getActivity());
				propertyTable.open();
				propertyTable.updateProperty(mWebService.getProperty());
				propertyTable.close();
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				this.cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			try {
				if (WebServiceErrorCode.OK == mWebService.getErrorCode()) {
					// mProperty changes only on success. setUnit reads the normal lease term from
					// it, so a unit chosen before this finishes gets the empty Property's term.
					mProperty = mWebService.getProperty();
					if (null != mUnitSelectionFragment) {
						mUnitSelectionFragment.onPropertyInfoUpdateCompleted();
					}
					if (null != mWorkflowSummaryFragment) {
						mWorkflowSummaryFragment
								.onPropertyInfoUpdateCompleted();
					}
					if (null != mApplicationInformationFragment) {
						mApplicationInformationFragment
								.onPropertyInfoUpdateCompleted();
					}
					// At startup the chain continues with the rentable item types; a refresh
					// closes the dialog here.
					if (!mIsRefreshing) {
						new RentableItemTypeListTask(false).execute();
					} else {
						mProgressDialog.dismiss();
					}
				} else {
					showErrorDialog(mWebService.getErrorCode(),
							mWebService.getErrorMessage(),
							mWebService.getErrorLogId(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									new PropertyInfoTask(mIsRefreshing)
											.execute();
								}
							});
				}
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				showErrorDialog(mWebService.getErrorCode(),
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new PropertyInfoTask(mIsRefreshing).execute();
							}
						});
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			showErrorDialog(mWebService.getErrorCode(),
					mWebService.getErrorMessage(), mWebService.getErrorLogId(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new PropertyInfoTask(mIsRefreshing).execute();
						}
					});
		}
	}

	/**
	 * Second step of the startup chain. It reloads rentable item types, removes selections that no
	 * longer exist, then starts the guest card or unit availability load.
	 */
	class RentableItemTypeListTask extends AsyncTask<Void, Void, Void> {

		private final RentableItemTypeListWs mWebService;
		private final boolean mIsRefreshing;

		public RentableItemTypeListTask(boolean isRefreshing) {
			mWebService = new RentableItemTypeListWs();
			mIsRefreshing = isRefreshing;
		}

		@Override
		protected void onPreExecute() {
			// if isRefreshing is 'true', user is allowed to cancel going back
			mProgressDialog
					.setMessage(getString(R.string.dialog_loading_rental_options));
			mProgressDialog.setCancelable(mIsRefreshing);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				mWebService.setPropertyCode(mPropertyCode);
				mWebService.rentableItemTypeList(getActivity());
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				this.cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			try {
				if (WebServiceErrorCode.OK == mWebService.getErrorCode()) {
					// The in-memory list is replaced first; the pruning below compares the guest
					// card's selections against this new list.
					mRentableItemTypes.clear();
					mRentableItemTypes.addAll(mWebService
							.getRentableItemTypes());

					// Local rows for the property are deleted and written again from the same
					// reply.
					RentableItemTypeTable rentableItemTypeTable=new RentableItemTypeTable(getActivity());
					rentableItemTypeTable.open();
					rentableItemTypeTable.deleteRentableItemTypesWithProperty(mPropertyCode);
					for (RentableItemType itemType : mWebService.getRentableItemTypes()) {
						rentableItemTypeTable.updateRentableItemType(itemType);
					}
					rentableItemTypeTable.close();
					// if existing selected items don't exist anymore, remove
					// them.
					if (null != mGuestCard) {
						// Whole types that are gone are removed from both the quantity map and the
						// item map. For example, selections under types P1 and S2, with the server
						// now listing only P1, lose every S2 entry.
						ArrayList<String> codesToBeRemoved = new ArrayList<String>();
						// first remove all item types
						for (String selectedItemTypeCode : mGuestCard
								.getRentableItemQuantityMap().keySet()) {
							boolean stillExist = false;
							for (RentableItemType itemType : mRentableItemTypes) {
								if (itemType.getCode().compareToIgnoreCase(
										selectedItemTypeCode) == 0) {
									stillExist = true;
									break;
								}
							}
							// if this item is removed, we need to add it to
							// temporary array to be removed, we don't remove
							// items in the selection collection, because it
							// will throw concurrent modification exception
							if (!stillExist) {
								codesToBeRemoved.add(selectedItemTypeCode);
							}
						}
						for (String codeToBeRemoved : codesToBeRemoved) {
							mGuestCard.getRentableItemQuantityMap().remove(
									codeToBeRemoved);
							mGuestCard.getRentableItemsMap().remove(
									codeToBeRemoved);
						}
						// then remove all selected slot items, iterating over a
						// copy so that removing does not break the iteration
						for (RentableItemType itemType : mRentableItemTypes) {
							// For each type still listed, a selected item code stays only if that
							// type's item list still has a matching code, ignoring case.
							if (null != mGuestCard.getRentableItems(itemType
									.getCode())) {
								for (String selectedItemCode : new ArrayList<String>(
										mGuestCard.getRentableItems(itemType
												.getCode()))) {
									boolean stillExist = false;
									for (RentableItem item : itemType
											.getRentableItems()) {
										if (item.getCode()
												.compareToIgnoreCase(
														selectedItemCode) == 0) {
											stillExist = true;
											break;
										}
									}
									if (!stillExist) {
										mGuestCard
												.getRentableItems(
														itemType.getCode())
												.remove(selectedItemCode);
									}
								}
							}
						}
					}
					if (null != mWorkflowSummaryFragment) {
						mWorkflowSummaryFragment
								.onRentableItemTypeUpdateCompleted();
					}
					if (null != mRentalOptionsFragment) {
						mRentalOptionsFragment
								.onRentableItemTypeUpdateCompleted();
					}
					
					if (!mIsRefreshing) {
						// if we have prospect code, which means user is viewing
						// the saved guest card, call guest card info to load
						// it, otherwise start loading unit availability
						// directly.
						if (0 < mProspectCode.length()) {
							new GuestCardInfoTask(false).execute();
						} else {
							mGuestCard
									.setSelectedPropertyCode(mPropertyCode);
							// A new guest card has no applicants or tokens to load, so both flags
							// are set here. UnitAvailabilityTask alone then closes the dialog.
							mApplicationInfoTaskCompleted = true;
							mLeaseDocTokenTaskCompleted = true;
							new UnitAvailabilityTask(false).execute();
						}
					} else {
						mProgressDialog.dismiss();
					}
				} else {
					showErrorDialog(mWebService.getErrorCode(),
							mWebService.getErrorMessage(),
							mWebService.getErrorLogId(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									new RentableItemTypeListTask(mIsRefreshing)
											.execute();
								}
							});
				}
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				showErrorDialog(mWebService.getErrorCode(),
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new RentableItemTypeListTask(mIsRefreshing)
										.execute();
							}
						});
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			showErrorDialog(mWebService.getErrorCode(),
					mWebService.getErrorMessage(), mWebService.getErrorLogId(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new RentableItemTypeListTask(mIsRefreshing)
									.execute();
						}
					});
		}
	}

	/**
	 * Saves the guest card, main applicant and occupants. In the same background run it then
	 * reloads the card, so the occupants get the codes the server gave them.
	 */
	class SaveGuestCardApplicationTask extends AsyncTask<Void, Void, Void> {

		private final SaveGuestCardApplicationWs mWebService;
		private final GuestCardInfoWs mGuestCardInfoWebService;

		public SaveGuestCardApplicationTask() {
			mWebService = new SaveGuestCardApplicationWs();
			mGuestCardInfoWebService = new GuestCardInfoWs();
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog
					.setMessage(getString(R.string.dialog_saving_guest_card_application));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				mWebService.setGuestCard(mGuestCard);
				mWebService.setApplication(mMainApplicant);
				mWebService.setOccupants(mOccupants);
				mWebService.saveGuestCardApplication(getActivity());
				// The reply names only the main prospect; the card names the occupants' prospects.
				if (WebServiceErrorCode.OK == mWebService.getErrorCode()) {
					// Runs only when the save succeeded, using the prospect code the save
					// returned.
					mGuestCardInfoWebService.setProspectCode(mWebService.getProspectCode());
					mGuestCardInfoWebService.guestCardInfo(getActivity());
				}
			} catch (Exception e) {
				e.printStackTrace();
				mWebService.setErrorMessage(e.getMessage());
				this.cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// The dialog is closed before the result is checked, so both the success path and the
			// error path begin without it.
			mProgressDialog.dismiss();
			try {
				if (WebServiceErrorCode.OK == mWebService.getErrorCode()) {
					// The returned code becomes the workflow's prospect code. Later guest card and
					// token loads then address this saved card.
					mProspectCode = mWebService.getProspectCode();
					mMainApplicant.setProspectCode(mProspectCode);
					// Occupant codes come from the reloaded card and are paired with the held
					// occupants by position.
					takeOccupantCodes(mGuestCardInfoWebService.getOccupants());
					// only when all the required fields are completed in the
					// applications, we hide the message banner, this message
					// banner is about 'some required fields are not complete,
					// need to complete remaining fields to save'
					if (0 == mMainApplicant.getSocialSecurityNumber().length()
							|| null == mMainApplicant.getDateOfBirth()
							|| 0 == mMainApplicant.getEmployerMonthlyIncome()
							|| null == mMainApplicant.getEmployerStartDate()
							|| 0 == mMainApplicant
									.getCurrentAddressReasonForMoving()
									.length()
							|| 0 == mMainApplicant
									.getCurrentAddressMonthlyRent()
							|| null == mMainApplicant
									.getCurrentAddressStartDate()
							|| 0 == mMainApplicant.getCurrentAddressState()
									.length()
							|| 0 == mMainApplicant.getCurrentAddressZipCode()
									.length()
							|| 0 == mMainApplicant.getCurrentAddressCity()
									.length()
							|| (0 == mMainApplicant.getCurrentAddressLine1()
									.length() && 0 == mMainApplicant
									.getCurrentAddressLine2().length())
							|| 0 == mGuestCard.getSource().length()
							|| 0 == mGuestCard.getAgent().length()
							|| 0 == mMainApplicant.getEmail().length()
							|| !Patterns.EMAIL_ADDRESS.matcher(
									mMainApplicant.getEmail()).matches()
							|| 0 == mMainApplicant.getPhone().length()
							|| 0 == mMainApplicant.getLastName().length()
							|| 0 == mMainApplicant.getFirstName().length()) {
						showMessageBanner(
							getString(R.string.caption_root_missing_required_fields),
							getString(R.string.caption_root_missing_required_fields_msg));
					} else {
						hideMessageBanner();
					}
					// The prospect code just set can complete the application step, so the tab
					// states are worked out again before the saved toast appears.
					refreshTabs();
					Toast.makeText(
							getActivity(),
							getString(R.string.msg_applicaiton_saved),
							Toast.LENGTH_SHORT).show();

				} else {
					showErrorDialog(mWebService.getErrorCode(),
							mWebService.getErrorMessage(),
							mWebService.getErrorLogId(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									new SaveGuestCardApplicationTask().execute();
								}
							});
				}
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				showErrorDialog(mWebService.getErrorCode(),
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new SaveGuestCardApplicationTask().execute();
							}
						});
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			showErrorDialog(mWebService.getErrorCode(),
					mWebService.getErrorMessage(), mWebService.getErrorLogId(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new SaveGuestCardApplicationTask().execute();
						}
					});
		}
	}

	/**
	 * Last step of the startup chain, also usable as a refresh. It rewrites the stored units and
	 * unit types for the property and finds the selected unit again from the new data.
	 */
	class UnitAvailabilityTask extends AsyncTask<Void, Void, Void> {

		/**
		 * The web service is built when the task object is created, on the caller's thread, with
		 * the activity current at that moment.
		 */
		private final UnitAvailabilityWs mWebService = new UnitAvailabilityWs(getActivity());
		private final boolean mIsRefreshing;

		public UnitAvailabilityTask(boolean isRefreshing) {
			mIsRefreshing = isRefreshing;
		}

		@Override
		protected void onPreExecute() {
			// if isRefreshing is 'true', user is allowed to cancel going back
			mProgressDialog
					.setMessage(getString(R.string.dialog_loading_unit_availability));
			mProgressDialog.setCancelable(mIsRefreshing);
			mProgressDialog.show();
			mUnitAvailabilityTaskCompleted = false;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				mWebService.setPropertyCode(mPropertyCode);
				mWebService.setUnitCode(mGuestCard.getSelectedUnitCode());
				mWebService.unitAvailability(getActivity());
				// On an error the stored units and unit types stay.
				if (mWebService.getErrorCode() != WebServiceErrorCode.OK)
					return null;

				// update units and unit types
				UnitTable unitTable = new UnitTable(getActivity());
				unitTable.open();
				unitTable.deleteUnitWithProperty(mPropertyCode);
				for (Unit unit : mWebService.getUnits()) {
					unitTable.updateUnit(unit);
				}
				// With a selected unit code, mUnit is read again from the table just rewritten.
				// With no code, mUnit keeps its current value.
				if ((null != mGuestCard)
						&& (null != mGuestCard.getSelectedUnitCode())
						&& (0 < mGuestCard.getSelectedUnitCode().length())) {
					mUnit = unitTable
							.getUnitWithCode(mGuestCard.getSelectedUnitCode());
				}
				unitTable.close();

				UnitTypeTable unitTypeTable = new UnitTypeTable(getActivity());
				unitTypeTable.open();
				unitTypeTable.deleteUnitTypeWithProperty(mPropertyCode);
				for (UnitType unitType : mWebService.getUnitTypes()) {
					unitTypeTable.updateUnitType(unitType);
				}
				unitTypeTable.close();

			} catch (Exception e) {
				e.printStackTrace();
				mWebService.setErrorMessage(e.getMessage());
				this.cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			try {
				mUnitAvailabilityTaskCompleted = true;
				if (WebServiceErrorCode.OK == mWebService.getErrorCode()) {
					// The in-memory unit list is replaced only on success; on failure the last
					// list stays.
					mUnitList.clear();
					mUnitList.addAll(mWebService.getUnits());

					// if initially we don't find the unit, we reset selected
					// unit code, this make sures existing unit code is get
					// removed
					if ((null == mUnit) && (null != mGuestCard)) {
						mGuestCard.setSelectedUnitCode("");
						// we also clear all selected rentable items and set
						// quoted rent to zero
						mGuestCard.clearRentableItemQuantityMap();
						mGuestCard.clearRentableItemsMap();
						mGuestCard.setQuotedRent(0);
					}
					// Desired bedrooms is lowered to the unit's count, never raised. For example,
					// desired 3 with a 2-bedroom unit becomes 2.
					if (null != mUnit) {
						if (mUnit.getBedrooms() < mGuestCard
								.getDesiredBedrooms()) {
							mGuestCard.setDesiredBedrooms(mUnit.getBedrooms());
						}
					}
					refreshTabs();
					if (null != mWorkflowSummaryFragment) {
						mWorkflowSummaryFragment.updateUnitList();
						mWorkflowSummaryFragment.onUnitSelected();
					}
					if (null != mUnitSelectionFragment) {
						mUnitSelectionFragment.updateUnitList();
						mUnitSelectionFragment.updateUnitTypeList();
						mUnitSelectionFragment.updateBedFilter(mGuestCard
								.getDesiredBedrooms());
						// The rent filter gets the desired rent cut to an int, so 1450.75 becomes
						// 1450.
						mUnitSelectionFragment.updateRentFilter((int) mGuestCard
								.getDesiredRent());
						mUnitSelectionFragment.updateUnitFilter(mGuestCard
								.getSelectedUnitCode());
					}
					// check if three asynchronous tasks are complete and stop
					// the progress dialog
					if (mApplicationInfoTaskCompleted
							&& mLeaseDocTokenTaskCompleted) {
						mProgressDialog.dismiss();
					}
				} else {
					showErrorDialog(mWebService.getErrorCode(),
							mWebService.getErrorMessage(),
							mWebService.getErrorLogId(),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									new UnitAvailabilityTask(mIsRefreshing)
											.execute();
								}
							});
				}
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				showErrorDialog(mWebService.getErrorCode(),
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								new UnitAvailabilityTask(mIsRefreshing)
										.execute();
							}
						});
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			// Marks the task finished even on failure, so the other tasks' close checks still pass
			// after the user is shown the retry dialog.
			mUnitAvailabilityTaskCompleted = true;
			showErrorDialog(mWebService.getErrorCode(),
					mWebService.getErrorMessage(), mWebService.getErrorLogId(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new UnitAvailabilityTask(mIsRefreshing).execute();
						}
					});
		}
	}
}
