/*
 * Lets the user open a card payment popup for the application fees once both agreement switches
 * are on, and reports the payment outcome to a web service. The start button opens
 * PopupCreditCardPaymentFragment, handing it the popup controller and this fragment as parent.
 * updatePaymentStatus takes a response message and, if it is non-empty, runs
 * CreditCardPaymentResponseTask. That task posts the message behind a blocking progress dialog
 * and, on success, asks the parent to run its ApplicationFeeTask. setParentFragment and
 * setPopupController must be called before use, since the handlers and the task dereference both
 * fields.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.util.SimpleDialog;
import com.evremex.leasingkiosk.webservices.CreditCardPaymentResponseWs;
import com.evremex.leasingkiosk.webservices.WebServiceUtil;
import com.evremex.leasingkiosk.webservices.WebServiceUtil.WebServiceErrorCode;

public class TabApplicationFeesCreditCardFragment extends Fragment implements BackKeyListener
{
	private TabApplicationFeesFragment mParentFragment;
	private PopupController mPopupController;
	/**
	 * Set only by the two switch listeners; the start button is enabled only while both are true.
	 */
	private boolean mAgreeToScreen = false, mAgreeToTerms = false;

	public void setParentFragment(TabApplicationFeesFragment parentFragment)
	{
		mParentFragment = parentFragment;
	}

	public void setPopupController(PopupController popupController)
	{
		mPopupController = popupController;
	}
	
	/**
	 * Delegates to the parent fragment, so the parent must already be set.
	 */
	public String getProspectCode()
	{
		return mParentFragment.getProspectCode();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_workflow_tab_application_fees_credit_card, null);
		
		final View startPaymentButton = view.findViewById(R.id.btn_fragment_workflow_tab_app_fees_credit_card_submit);
		// Applies the current flags, so a rebuilt view starts with the button state that matches
		// them.
		startPaymentButton.setEnabled(mAgreeToScreen && mAgreeToTerms);
		startPaymentButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Common.hideSoftKeyboard(v);
				
				mPopupController.showPopup();
				PopupCreditCardPaymentFragment fragment = new PopupCreditCardPaymentFragment();
				fragment.setPopupController(mPopupController);
				fragment.setParentFragment(TabApplicationFeesCreditCardFragment.this);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.popup_fragment_workflow_root, fragment, "credit_card_payment");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.addToBackStack("credit_card_payment");
				ft.commit();
			}
		});
		
		view.findViewById(R.id.btn_fragment_workflow_tab_app_fees_credit_card_terms).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Common.hideSoftKeyboard(v);
				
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
		
		Switch agreeToScreenSwitch = (Switch)view.findViewById(R.id.switch_fragment_workflow_tab_app_fees_credit_card_agree_to_be_screened);
		agreeToScreenSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  
			{
				// Passes the fragment's root view, not the switch, to hide the keyboard.
				Common.hideSoftKeyboard(getView());
				
				mAgreeToScreen = isChecked;
				startPaymentButton.setEnabled(mAgreeToScreen && mAgreeToTerms);
			}
		});
		Switch agreeToTermsSwitch = (Switch)view.findViewById(R.id.switch_fragment_workflow_tab_app_fees_credit_card_agree_to_terms);
		agreeToTermsSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  
			{
				Common.hideSoftKeyboard(getView());
				
				mAgreeToTerms = isChecked;
				startPaymentButton.setEnabled(mAgreeToScreen && mAgreeToTerms);
			}
		});

		return view;
	}
	
	@Override
	public boolean onBackPressed()
	{
		return false;
	}

	/**
	 * Expects a non-null string. An empty message makes no service call and shows only the payment
	 * error dialog.
	 */
	void updatePaymentStatus(String responseMessage)
	{
		if (responseMessage.length() > 0)
		{
			new CreditCardPaymentResponseTask(responseMessage).execute();
		}
		else
		{
			SimpleDialog.createInformationDialog(getActivity(), "", getString(R.string.payment_error));
		}
	}
	
	private class CreditCardPaymentResponseTask extends AsyncTask<Void, Void, Void>
	{
		private final CreditCardPaymentResponseWs mWebService = new CreditCardPaymentResponseWs();
		/**
		 * Built with getActivity() when the task is constructed, so the task must be created while
		 * the fragment is attached.
		 */
		ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		private final String mResponseMessage;

		public CreditCardPaymentResponseTask(String responseMessage)
		{
			mResponseMessage = responseMessage;
		}

		@Override
		protected void onPreExecute()
		{
			// Set dialog message
			mProgressDialog.setMessage(getString(R.string.dialog_loading_payment_results));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

			// Set on the UI thread before doInBackground sends it.
			mWebService.setResponseMessage(mResponseMessage);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				mWebService.creditCardPaymentResponse(getActivity());
			}
			catch (Exception e)
			{
				mWebService.setErrorMessage(e.getMessage());
				// Cancelling here makes AsyncTask call onCancelled instead of onPostExecute, and
				// onCancelled shows this exception's message.
				this.cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			try
			{
				// Dismiss progress dialog
				mProgressDialog.dismiss();
				
				// Check for web service errors
				if (mWebService.getErrorCode() == WebServiceErrorCode.OK)
				{
					// Get rest of the fees
					mParentFragment.new ApplicationFeeTask().execute();
				}
				else
				{
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId(), null);
				}
			}
			catch (Exception e)
			{
				// Any exception while handling the result is shown through the same error dialog,
				// with the exception's message.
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
				showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId(), null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A null or empty message becomes the generic failure string, and the log id is appended in
	 * parentheses, so "Declined" with id "B7" reads "Declined (B7)". A retry listener would add
	 * retry and cancel buttons, but every caller here passes null. An IllegalStateException, which
	 * getString throws when the fragment is detached, is caught and only printed.
	 */
	private void showErrorDialog(WebServiceErrorCode errorCode, String errorMessage, String errorLogId,
			DialogInterface.OnClickListener retryListener)
	{
		try
		{
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = getString(R.string.dialog_web_service_failed);
			errorMessage += " (" + errorLogId + ")";

			if (retryListener != null)
			{
				SimpleDialog.createWarningDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), errorCode),
						errorMessage, getString(R.string.retry), getString(R.string.cancel), retryListener,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
			}
			else
			{
				SimpleDialog.createInformationDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), errorCode),
						errorMessage);
			}
		}
		catch (IllegalStateException e)
		{
			e.printStackTrace();
		}
	}
}
