/*
 * Runs the application-fees tab of the leasing workflow. It loads the fee list from a web service,
 * shows the rows that apply to the chosen payment mode along with their total, and then shows one
 * of three sections: payment, screening agreement or screening results. The fee task and the
 * screening task share mFees, mPaymentMode and mHasScreenedApplicants. They read applicant data
 * from the root fragment and write the screening results back to it. setRootFragment and
 * setPopupController must be called before the fragment reaches onActivityCreated or onResume,
 * because both of those use the root fragment.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dataclasses.Application;
import com.evremex.leasingkiosk.database.dataclasses.ApplicationFee;
import com.evremex.leasingkiosk.database.dataclasses.ApplicationFee.ConvenienceFeePaymentType;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.util.SimpleDialog;
import com.evremex.leasingkiosk.views.workflow.WorkflowRootFragment.WorkflowTabButton;
import com.evremex.leasingkiosk.webservices.ApplicantScreeningWs;
import com.evremex.leasingkiosk.webservices.ApplicationFeesListWs;
import com.evremex.leasingkiosk.webservices.WebServiceUtil;
import com.evremex.leasingkiosk.webservices.WebServiceUtil.WebServiceErrorCode;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshBase;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshBase.Mode;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshScrollView;
import com.evremex.leasingkiosk.widget.tabbutton.TabButton.TabButtonState;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TabApplicationFeesFragment extends Fragment implements BackKeyListener
{
	/**
	 * Selects which convenience-fee rows count toward the list and the total; the payment switch
	 * being unchecked corresponds to BANK_ACCOUNT.
	 */
	public enum PaymentMode { BANK_ACCOUNT, CREDIT_CARD };
	
	private WorkflowRootFragment mRootFragment;
	private PopupController mPopupController;
	private PullToRefreshScrollView mRefreshView;
	/**
	 * Created on first use and later reused through detach/attach, so the bank account form keeps
	 * its fragment instance between switches.
	 */
	private TabApplicationFeesBankAccountFragment mBankAccountFragment;
	private TabApplicationFeesCreditCardFragment mCreditCardFragment;
	/**
	 * The payment child currently attached; null until onResume or the payment switch picks one.
	 */
	private Fragment mCurrentFragment;
	/**
	 * Matches the default child that onResume attaches when none is current.
	 */
	private PaymentMode mPaymentMode = PaymentMode.BANK_ACCOUNT;
	private boolean mAgreeToScreen = false;
	private boolean mAgreeToTerms = false;
	/**
	 * Set only after a successful screening call and saved to the bundle; onActivityCreated uses
	 * it to choose between redrawing the results and reloading the fees.
	 */
	private boolean mHasScreenedApplicants = false;
	/**
	 * Final and filled only by a successful fee load; with a retained instance the same list
	 * outlives the view and can be redrawn without a network call.
	 */
	private final ArrayList<ApplicationFee> mFees = new ArrayList<ApplicationFee>();
	
	public void setRootFragment(WorkflowRootFragment aRootFragment) {
		mRootFragment = aRootFragment;
	}

	public void setPopupController(PopupController aController) {
		mPopupController = aController;
	}

	public String getProspectCode() {
		return mRootFragment.getProspectCode();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A retained instance keeps mFees, the child fragments and the flags across activity
		// re-creation, which onActivityCreated depends on.
		setRetainInstance(true);
		setHasOptionsMenu(false);
		
		if(savedInstanceState != null) {
			// The key must match the one written in onSaveInstanceState.
			mHasScreenedApplicants = savedInstanceState.getBoolean("HAS_SCREEN_APPLICANTS");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_workflow_tab_application_fees, null);
		
        mRefreshView = (PullToRefreshScrollView)view.findViewById(R.id.refresh_view);
        mRefreshView.setMode(Mode.PULL_FROM_START);
        // Pulling re-runs the fee load; both completion paths of ApplicationFeeTask call
        // onRefreshComplete to clear the indicator.
        mRefreshView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView)
			{
				new ApplicationFeeTask().execute();
			}
		});
        
		final View submitButton = view.findViewById(R.id.btn_fragment_workflow_tab_app_fees_screening_submit);
		// Submit is enabled only while both agreement flags are true; each switch listener below
		// recomputes this after updating its own flag.
		submitButton.setEnabled(mAgreeToScreen && mAgreeToTerms);
		submitButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				new ApplicantScreeningTask().execute();
			}
		});
		
		// Agree to be screened
		Switch screenAgreementSwitch = (Switch) view.findViewById(R.id.switch_fragment_workflow_tab_app_fees_agree_to_be_screened);
		screenAgreementSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mAgreeToScreen = isChecked;
				submitButton.setEnabled(mAgreeToScreen && mAgreeToTerms);
			}
		});
		
		// Agree to terms/conditions
		Switch termsSwitch = (Switch) view.findViewById(R.id.switch_fragment_workflow_tab_app_fees_agree_to_terms);
		termsSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mAgreeToTerms = isChecked;
				submitButton.setEnabled(mAgreeToScreen && mAgreeToTerms);
			}
		});
		
		View termsBtn = view.findViewById(R.id.btn_fragment_workflow_tab_app_fees_terms);
		termsBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The popup container is shown before the terms fragment is placed into it; adding
				// to the back stack lets a back press pop the terms fragment again.
				mPopupController.showPopup();
				PopupTermsConditionsFragment fragment = new PopupTermsConditionsFragment();
				fragment.setPopupController(mPopupController);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.popup_fragment_workflow_root, fragment, "terms_conditions");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.addToBackStack("terms_conditions");
				ft.commit();
			}
		});
		
		// Payments
		Switch paymentSwitch = (Switch) view.findViewById(R.id.switch_fragment_workflow_tab_app_fees_payment);
		// Checked means credit card. The current child is detached first, then the credit card
		// form is created with replace on first use or reattached afterwards, so only one form is
		// attached at a time.
		paymentSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if(isChecked)
				{
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					if(mCurrentFragment != null) {
						ft.detach(mCurrentFragment);
					}
					
					if(mCreditCardFragment == null)
					{
						mCreditCardFragment = new TabApplicationFeesCreditCardFragment();
						mCreditCardFragment.setPopupController(mPopupController);
						mCreditCardFragment.setParentFragment(TabApplicationFeesFragment.this);
						ft.replace(R.id.root_fragment_workflow_tab_app_fees_payment, mCreditCardFragment, "credit_card");
					}
					else {
						ft.attach(mCreditCardFragment);
					}
					
					ft.commit();
					mCurrentFragment = mCreditCardFragment;
					mPaymentMode = PaymentMode.CREDIT_CARD;
					// The mode changes which convenience fees apply, so the rows and the total are
					// rebuilt after each switch.
					updateFees();
					getTotalBalanceDue();
				}

				else
				{
					// The unchecked path mirrors the credit card path for the bank account form
					// and then refilters the rows and the total for BANK_ACCOUNT fees.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					if(mCurrentFragment != null) {
						ft.detach(mCurrentFragment);
					}
					
					if(mBankAccountFragment == null)
					{
						mBankAccountFragment = new TabApplicationFeesBankAccountFragment();
						mBankAccountFragment.setParentFragment(TabApplicationFeesFragment.this);
						mBankAccountFragment.setPopupController(mPopupController);
						ft.replace(R.id.root_fragment_workflow_tab_app_fees_payment, mBankAccountFragment, "bank_account");
					}
					else {
						ft.attach(mBankAccountFragment);
					}
					
					ft.commit();
					mCurrentFragment = mBankAccountFragment;
					mPaymentMode = PaymentMode.BANK_ACCOUNT;
					updateFees();
					getTotalBalanceDue();
				}
			}
		});
		
	    return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// If screening has already succeeded, for example after a rotation with a retained
		// instance, the cached fees and results are redrawn; otherwise the fee list is fetched,
		// and that fetch may continue into screening.
		super.onActivityCreated(savedInstanceState);
        if(mHasScreenedApplicants)
        {
        	if(mFees.size() > 0) {
        		updateFees();
        	}
        	updateScreeningResults();
        }
        else
        {
        	new ApplicationFeeTask().execute();
        }
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

		// Applies the tab's current state to the pull-to-refresh mode each time the fragment
		// resumes.
		onTabStateChanged();
		
		// When a child is already current, both known children are detached and only the current
		// one is reattached, so exactly one form shows. With no current child, the bank account
		// form becomes the default.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if(mCurrentFragment != null)
		{
			if(mCreditCardFragment != null) {
				ft.detach(mCreditCardFragment);
			}
			if(mBankAccountFragment != null) {
				ft.detach(mBankAccountFragment);
			}
			
			ft.attach(mCurrentFragment);
		}
		else
		{
			if(mBankAccountFragment == null)
			{
				mBankAccountFragment = new TabApplicationFeesBankAccountFragment();
				mBankAccountFragment.setParentFragment(this);
				mBankAccountFragment.setPopupController(mPopupController);
				ft.replace(R.id.root_fragment_workflow_tab_app_fees_payment, mBankAccountFragment, "bank_account");
			}
			else {
				ft.attach(mBankAccountFragment);
			}
			
			mCurrentFragment = mBankAccountFragment;
		}
		
		ft.commit();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putBoolean("HAS_SCREEN_APPLICANTS", mHasScreenedApplicants);
	}
	
	@Override
	public boolean onBackPressed() {
		// Returns false for every press; this tab takes no action of its own on back.
		return false;
	}

	/**
	 * The READONLY and DISABLED states turn pulling off, and every other state allows
	 * pull-from-start. The null checks skip the change when no view exists yet.
	 */
	void onTabStateChanged()
	{
		TabButtonState state = mRootFragment.getTabState(WorkflowTabButton.APPLICATION_FEES);
		switch(state)
		{
			case READONLY:
			case DISABLED:
				if(mRefreshView != null && getView() != null) {
					mRefreshView.setMode(Mode.DISABLED);
				}
				break;
			
			default:
				if(mRefreshView != null && getView() != null) {
					mRefreshView.setMode(Mode.PULL_FROM_START);
				}
				break;
		}
	}
	
	/**
	 * Sums amount minus amount paid over NA fees and over fees whose convenience type matches the
	 * current mode, then writes the sum to the label as US currency. Example in CREDIT_CARD mode:
	 * NA 50.00 with 20.00 paid, CREDIT_CARD 3.00, BANK_ACCOUNT 1.00 gives 30 + 3 = 33, shown as
	 * "$33.00". The view must exist. The filter must stay in step with the one in updateFees.
	 */
	private double getTotalBalanceDue()
	{
		double totalBalanceDue = 0;
		for(ApplicationFee fee : mFees)
		{
			if((fee.getConvenienceFeePaymentType() == ConvenienceFeePaymentType.BANK_ACCOUNT && mPaymentMode == PaymentMode.BANK_ACCOUNT) ||
			   (fee.getConvenienceFeePaymentType() == ConvenienceFeePaymentType.CREDIT_CARD && mPaymentMode == PaymentMode.CREDIT_CARD) ||
			   (fee.getConvenienceFeePaymentType() == ConvenienceFeePaymentType.NA))
			{
				totalBalanceDue += fee.getAmount();
				totalBalanceDue -= fee.getAmountPaid();
			}
		}
		
		// Update total amount due
		TextView lblTotalDue = (TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_application_fees_total_due);
		NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
		lblTotalDue.setText(formatter.format(totalBalanceDue));
		
		return totalBalanceDue;
	}
	
	/**
	 * Clears the fee container and inflates one row per fee. A row is added only when its
	 * convenience type is NA or matches mPaymentMode, which is the same rule getTotalBalanceDue
	 * applies to the total.
	 */
	private void updateFees()
	{
		LinearLayout root = (LinearLayout) getView().findViewById(R.id.root_fragment_workflow_tab_application_fee);
		root.removeAllViews();
		
		final NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.US);
		LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		for(ApplicationFee fee : mFees)
		{
			View view = vi.inflate(R.layout.list_item_application_fee, null);
			
			TextView lbl = (TextView) view.findViewById(R.id.lbl_list_item_application_fee_description);
			lbl.setText(fee.getDescription());
			
			lbl = (TextView) view.findViewById(R.id.lbl_list_item_application_fee_amount);
			lbl.setText(currencyFormatter.format(fee.getAmount()));
			
			lbl = (TextView) view.findViewById(R.id.lbl_list_item_application_fee_amount_paid);
			lbl.setText(currencyFormatter.format(fee.getAmountPaid()));
			
			lbl = (TextView) view.findViewById(R.id.lbl_list_item_application_fee_balance_due);
			// The per-row balance is computed here rather than taken from the fee, for example
			// 50.00 − 20.00 shown as "$30.00".
			lbl.setText(currencyFormatter.format(fee.getAmount() - fee.getAmountPaid()));
			
			StringBuilder sb = new StringBuilder();
			// The payment line stays empty until a payment date exists; the confirmation line is
			// added only for a positive confirmation number.
			if(fee.getPaymentDate() != null) {
				sb.append("Paid on " + Formatter.fromCalendarToStringWithTime(fee.getPaymentDate()));
				if(fee.getPaymentConfirmationNumber() > 0) {
					sb.append("\nConfirmation #" + Long.toString(fee.getPaymentConfirmationNumber()));
				}
			}
			lbl = (TextView) view.findViewById(R.id.lbl_list_item_application_fee_payment_info);
			lbl.setText(sb.toString());
			
			boolean shouldBeAdded = false;
			switch(fee.getConvenienceFeePaymentType())
			{
				case NA:
					shouldBeAdded = true;
					break;
					
				case BANK_ACCOUNT:
					if(mPaymentMode == PaymentMode.BANK_ACCOUNT) {
						shouldBeAdded = true;
					}
					break;
				
				case CREDIT_CARD:
					if(mPaymentMode == PaymentMode.CREDIT_CARD) {
						shouldBeAdded = true;
					}
					break;
			}
			
			if(shouldBeAdded) {
				root.addView(view);
			}
		}
	}

	/**
	 * Shows only the screening-results section and rebuilds its list: the main applicant's row
	 * first, then one row per occupant. The data comes from the root fragment, so the screening
	 * task stores its results there before calling this.
	 */
	private void updateScreeningResults()
	{
		View view = getView();
		view.findViewById(R.id.section_fragment_workflow_tab_app_fees_payment).setVisibility(View.GONE);
		view.findViewById(R.id.section_fragment_workflow_tab_app_fees_screening_results).setVisibility(View.VISIBLE);
		view.findViewById(R.id.section_fragment_workflow_tab_app_fees_screening_agreement).setVisibility(View.GONE);

		LinearLayout root = (LinearLayout) getView().findViewById(R.id.root_fragment_wrofklow_tab_app_fees_screening);
		root.removeAllViews();
		
		// Add the main prospect
		Application mainApplicant = mRootFragment.getMainApplicant();
		LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		View mainProspectView = vi.inflate(R.layout.list_item_screening_info, null);
		
		TextView lbl = (TextView) mainProspectView.findViewById(R.id.lbl_list_item_screening_info_name);
		lbl.setText(mainApplicant.getFirstName() + " " + mainApplicant.getLastName());
		lbl = (TextView) mainProspectView.findViewById(R.id.lbl_list_item_screening_info_relationship);
		lbl.setText(Formatter.fromEnumToString(getActivity(), mainApplicant.getRelationship()));
		lbl = (TextView) mainProspectView.findViewById(R.id.lbl_list_item_screening_info_age);
		// The age is derived from the date of birth at display time, not stored.
		lbl.setText(Integer.toString(Common.getAgeFromDateOfBirth(mainApplicant.getDateOfBirth())));
		lbl = (TextView) mainProspectView.findViewById(R.id.lbl_list_item_screening_info_included_in_credit_screening);
		lbl.setText(getString(mainApplicant.isIncludedInScreening() ? R.string.yes : R.string.no));
		lbl = (TextView) mainProspectView.findViewById(R.id.lbl_list_item_screening_info_decision);
		lbl.setText(mainApplicant.getScreeningDecision());
		root.addView(mainProspectView);
		
		// Add the rest of occupants
		ArrayList<Application> occupants = mRootFragment.getOccupants();
		for(Application occupant : occupants)
		{
			View screeningView = vi.inflate(R.layout.list_item_screening_info, null);
		
			lbl = (TextView) screeningView.findViewById(R.id.lbl_list_item_screening_info_name);
			lbl.setText(occupant.getFirstName() + " " + occupant.getLastName());
			lbl = (TextView) screeningView.findViewById(R.id.lbl_list_item_screening_info_relationship);
			lbl.setText(Formatter.fromEnumToString(getActivity(), occupant.getRelationship()));
			lbl = (TextView) screeningView.findViewById(R.id.lbl_list_item_screening_info_age);
			lbl.setText(Integer.toString(Common.getAgeFromDateOfBirth(occupant.getDateOfBirth())));
			lbl = (TextView) screeningView.findViewById(R.id.lbl_list_item_screening_info_included_in_credit_screening);
			lbl.setText(getString(occupant.isIncludedInScreening() ? R.string.yes : R.string.no));
			lbl = (TextView) screeningView.findViewById(R.id.lbl_list_item_screening_info_decision);
			lbl.setText(occupant.getScreeningDecision());
			root.addView(screeningView);
		}
	}
	
	/**
	 * Falls back to a generic message when none is given and appends the log id in parentheses, so
	 * "Failed" with log id 42 becomes "Failed (42)". With a retry listener it shows a warning
	 * dialog with Retry and Cancel; without one it shows an information dialog. The
	 * IllegalStateException catch covers getString calls made while the fragment is detached from
	 * its activity.
	 */
	private void showErrorDialog(WebServiceErrorCode aErrorCode, String aErrorMsg, String aErrorLogId, DialogInterface.OnClickListener aRetryListener)
	{
		try
		{
			if(aErrorMsg == null || aErrorMsg.length() == 0) {
				aErrorMsg = getString(R.string.dialog_web_service_failed);
			}
			
			aErrorMsg += (" ("+aErrorLogId+")");
			if(aRetryListener != null) {
				SimpleDialog.createWarningDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), aErrorCode), aErrorMsg, getString(R.string.retry), getString(R.string.cancel), aRetryListener, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}});
			}
			else {
				SimpleDialog.createInformationDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), aErrorCode), aErrorMsg);
			}
		}
		catch(IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches the fee list. On success it refreshes the rows and the total, then picks the next
	 * section from the balance. On failure it offers a retry that starts a fresh task.
	 */
	class ApplicationFeeTask extends AsyncTask<Void, Void, Void> 
	{
	    private final ApplicationFeesListWs mWebService = new ApplicationFeesListWs();	    
	    /**
	     * The dialog is built when the task is constructed, so getActivity must be non-null at
	     * that point.
	     */
	    ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

		@Override
		protected void onPreExecute()
		{
			mProgressDialog.setMessage(getString(R.string.dialog_loading_applicaiton_fees));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			// The prospect code is read on the UI thread before the background call runs.
			mWebService.setProspectCode(mRootFragment.getProspectCode());
		}

		@Override
		protected Void doInBackground(Void... arg0) 
		{
			try {
				mWebService.applicationFeeList(getActivity());
			}
			catch(Exception e) {
				// The exception message is kept for the dialog, and cancelling makes onCancelled
				// run instead of onPostExecute.
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v)
		{	
			try
			{
				mProgressDialog.dismiss();
				mRefreshView.onRefreshComplete();
				
		        if(mWebService.getErrorCode() == WebServiceErrorCode.OK)
		        {
					// A successful load replaces the previous list entirely.
					mFees.clear();
					mFees.addAll(mWebService.getFees());
					updateFees();
		        	
		        	double balanceDue = getTotalBalanceDue();
		        	// With nothing owed, there are three cases. If fees exist, screening starts
		        	// automatically. If there are no fees but the main applicant already has a
		        	// decision, the results are shown and the guest card is refreshed. Otherwise
		        	// the agreement section asks for consent. Any non-zero balance shows the
		        	// payment section instead.
		        	if(balanceDue == 0)
		        	{
		        		if(mFees.size() > 0) {
		        			new ApplicantScreeningTask().execute();
		        		}
		        		else if(mRootFragment.getMainApplicant().getScreeningDecision().length() > 0)
		        		{
		        			updateScreeningResults();
				        	
				        	// Update guest card information
				        	mRootFragment.new GuestCardInfoTask(true).execute();
		        		}
		        		else
		        		{
				        	View view = getView();
				        	view.findViewById(R.id.section_fragment_workflow_tab_app_fees_payment).setVisibility(View.GONE);
				        	view.findViewById(R.id.section_fragment_workflow_tab_app_fees_screening_results).setVisibility(View.GONE);
				        	view.findViewById(R.id.section_fragment_workflow_tab_app_fees_screening_agreement).setVisibility(View.VISIBLE);
		        		}
		        	}
		        	else
		        	{
			        	View view = getView();
			        	view.findViewById(R.id.section_fragment_workflow_tab_app_fees_payment).setVisibility(View.VISIBLE);
			        	view.findViewById(R.id.section_fragment_workflow_tab_app_fees_screening_results).setVisibility(View.GONE);
			        	view.findViewById(R.id.section_fragment_workflow_tab_app_fees_screening_agreement).setVisibility(View.GONE);
		        	}
		        }
		        else
		        {
		        	// Cancel only dismisses the dialog; Retry starts a new fee load.
		        	showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new ApplicationFeeTask().execute();
						}
		        	});
		        }
			}
			catch(Exception e)
			{
				// An exception while updating the UI replaces the stored message but keeps the web
				// service's error code for the dialog title.
				mWebService.setErrorMessage(e.getMessage());
            	showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ApplicationFeeTask().execute();
					}
            	});
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onCancelled()
		{
			try
			{
				mProgressDialog.dismiss();
				mRefreshView.onRefreshComplete();
            	showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ApplicationFeeTask().execute();
					}
            	});
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the main applicant and the occupants for screening, stores the returned applications
	 * in the root fragment, and shows the decisions. Failures offer no retry.
	 */
	private class ApplicantScreeningTask extends AsyncTask<Void, Void, Void> 
	{
	    private final ApplicantScreeningWs mWebService = new ApplicantScreeningWs();	    
	    ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

		@Override
		protected void onPreExecute()
		{
			// Cleared before the call so that only a successful response leaves it set for the
			// saved state.
			mHasScreenedApplicants = false;
			mProgressDialog.setMessage(getString(R.string.dialog_loading_applicant_screening_decision));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			
			// The inputs are read from the root fragment on the UI thread, before doInBackground
			// runs.
			mWebService.setApplication(mRootFragment.getMainApplicant());
			mWebService.setOccupants(mRootFragment.getOccupants());
		}

		@Override
		protected Void doInBackground(Void... arg0) 
		{
			try {
				mWebService.applicantScreening(getActivity());
			}
			catch(Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v)
		{	
			try
			{
				mProgressDialog.dismiss();
				
		        if(mWebService.getErrorCode() == WebServiceErrorCode.OK)
		        {
		        	// Set before the results are drawn, so a later onActivityCreated redraws them
		        	// instead of reloading the fees.
		        	mHasScreenedApplicants = true;
		        	
		        	Application mainApplicant = mWebService.getMainApplicant();
		        	// The root fragment must hold the returned applications before
		        	// updateScreeningResults runs, because that method reads from the root
		        	// fragment.
		        	mRootFragment.setApplication(mainApplicant);
		        	
		        	ArrayList<Application> occupants = mWebService.getOccupants();
		        	mRootFragment.setOccupants(occupants);
		        	
		        	updateScreeningResults();
		        	
		        	// Update guest card information
		        	mRootFragment.new GuestCardInfoTask(true).execute();
		        }
		        else
		        {
		        	// A null listener means the information dialog with no retry.
		        	showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId(), null);
		        }
			}
			catch(Exception e)
			{
				mWebService.setErrorMessage(e.getMessage());
            	showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId(), null);
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onCancelled()
		{
			try
			{
				mProgressDialog.dismiss();
				// Clears any refresh indicator left over from a pull that led into this screening
				// call.
				mRefreshView.onRefreshComplete();
            	showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId(), null);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
