/*
 * Collects bank account details for the application fees and sends them to a web service.
 * onCreateView wires the form: two agreement switches gate the submit button, and the terms and
 * info buttons open popups through the shared PopupController. Submit validates and cross-checks
 * the fields, then starts SaveBankPaymentInfoTask. That task shows a blocking progress dialog,
 * reads the prospect code from the parent fragment, and calls the service off the UI thread. On
 * success it asks the parent to run its ApplicationFeeTask, and failures go to showErrorDialog;
 * setParentFragment and setPopupController must be called first, because the handlers and the task
 * dereference both fields.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.util.SimpleDialog;
import com.evremex.leasingkiosk.webservices.SaveBankPaymentInfoWs;
import com.evremex.leasingkiosk.webservices.WebServiceUtil;
import com.evremex.leasingkiosk.webservices.WebServiceUtil.WebServiceErrorCode;

public class TabApplicationFeesBankAccountFragment extends Fragment implements BackKeyListener
{
	private TabApplicationFeesFragment mParentFragment;
	private PopupController mPopupController;
	/**
	 * Set only by the two switch listeners; the submit button is enabled only while both are true.
	 */
	private boolean mAgreeToScreen = false, mAgreeToTerms = false;
	
	/**
	 * Chosen in the submit handler by matching the spinner text, ignoring case, against "Checking"
	 * or "Saving", and passed to the web service.
	 */
	public enum PaymentAccountType { CHECKING, SAVING };
	
	public void setPopupController(PopupController popupController)
	{
		mPopupController = popupController;
	}
	
	public void setParentFragment(TabApplicationFeesFragment parentFragment)
	{
		mParentFragment = parentFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_workflow_tab_application_fees_bank_account, null);

		final View submitButton = view.findViewById(R.id.btn_fragment_workflow_tab_app_fees_bank_account_submit);
		// Applies the current flags, so a rebuilt view starts with the button state that matches
		// them.
		submitButton.setEnabled(mAgreeToScreen && mAgreeToTerms);
		submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Common.hideSoftKeyboard(v);

				EditText nameTxt = (EditText)view.findViewById(R.id.txt_fragment_workflow_tab_app_fees_name);
				EditText routingNumberTxt = (EditText)view.findViewById(R.id.txt_fragment_workflow_tab_app_fees_routing_number);
				EditText confirmRoutingNumberTxt = (EditText)view.findViewById(R.id.txt_fragment_workflow_tab_app_fees_confirm_routing_number);
				EditText accountNumberTxt = (EditText)view.findViewById(R.id.txt_fragment_workflow_tab_app_fees_account_number);
				EditText confirmAccountNumberTxt = (EditText)view.findViewById(R.id.txt_fragment_workflow_tab_app_fees_confirm_account_number);
				
				TextView nameLabel = (TextView)view.findViewById(R.id.lbl_fragment_workflow_tab_app_fees_name);
				TextView routingNumberLabel = (TextView)view.findViewById(R.id.lbl_fragment_workflow_tab_app_fees_routing_number);
				TextView confirmRoutingNumberLabel = (TextView)view.findViewById(R.id.lbl_fragment_workflow_tab_app_fees_confirm_routing_number);
				TextView accountNumberLabel = (TextView)view.findViewById(R.id.lbl_fragment_workflow_tab_app_fees_account_number);
				TextView confirmAccountNumberLabel = (TextView)view.findViewById(R.id.lbl_fragment_workflow_tab_app_fees_confirm_account_number);
				
				// Trimmed, so a name of only spaces counts as empty below.
				String name = nameTxt.getText().toString().trim();
				long routingNumber = 0;
				// Any parse failure (blank, non-digits, or a value beyond the long range) leaves
				// 0, and the checks below treat 0 as missing. So "12ab" or "000" marks the field
				// invalid, and "0123" parses to 123.
				try { routingNumber = Long.parseLong(routingNumberTxt.getText().toString().trim()); } catch (Exception e) {}
				long confirmRoutingNumber = 0;
				try { confirmRoutingNumber = Long.parseLong(confirmRoutingNumberTxt.getText().toString().trim()); } catch (Exception e) {}
				long accountNumber = 0;
				try { accountNumber = Long.parseLong(accountNumberTxt.getText().toString().trim()); } catch (Exception e) {}
				long confirmAccountNumber = 0;
				try { confirmAccountNumber = Long.parseLong(confirmAccountNumberTxt.getText().toString().trim()); } catch (Exception e) {}
				
				PaymentAccountType accountType = null;
				// Any other item text leaves accountType null, which fails validation without
				// turning a label red or showing a message.
				Spinner accountTypeSpinner = (Spinner)getView().findViewById(R.id.spinner_fragment_workflow_tab_app_fees_account_type);
				if (accountTypeSpinner.getSelectedItem() != null)
				{
					if (accountTypeSpinner.getSelectedItem().toString().compareToIgnoreCase("Checking") == 0)
						accountType = PaymentAccountType.CHECKING;
					else if (accountTypeSpinner.getSelectedItem().toString().compareToIgnoreCase("Saving") == 0)
						accountType = PaymentAccountType.SAVING;
				}

				// Check validity of fields
				boolean valid = true;
				if (accountType == null)
				{
					valid = false;
				}
				// The checks run from the last field to the first, so the final requestFocus lands
				// on the topmost invalid field. For example, with an empty name and a bad account
				// number, focus ends on the name.
				if (confirmAccountNumber == 0)
				{
					confirmAccountNumberLabel.setTextColor(Color.RED);
					confirmAccountNumberTxt.requestFocus();
					valid = false;
				}
				if (accountNumber == 0)
				{
					accountNumberLabel.setTextColor(Color.RED);
					accountNumberTxt.requestFocus();
					valid = false;
				}
				if (confirmRoutingNumber == 0)
				{
					confirmRoutingNumberLabel.setTextColor(Color.RED);
					confirmRoutingNumberTxt.requestFocus();
					valid = false;
				}
				if (routingNumber == 0)
				{
					routingNumberLabel.setTextColor(Color.RED);
					routingNumberTxt.requestFocus();
					valid = false;
				}
				if (name.length() == 0)
				{
					nameLabel.setTextColor(Color.RED);
					nameTxt.requestFocus();
					valid = false;
				}
				
				// If data is valid, then make a WS call
				if (valid)
				{
					// Check values
					if (confirmAccountNumber != accountNumber)
					{
						// Reached only when every field is non-zero. The parsed values are
						// compared, so "0123" and "123" match, and the account number is checked
						// before the routing number. Labels turned red earlier stay red here,
						// since they are reset only when both pairs match.
						SimpleDialog.createInformationDialog(getActivity(), "", getString(R.string.dialog_account_number_dont_match));
					}
					else if (confirmRoutingNumber != routingNumber)
					{
						SimpleDialog.createInformationDialog(getActivity(), "", getString(R.string.dialog_routing_number_dont_match));
					}
					else
					{
						// Change label colors to black
						nameLabel.setTextColor(Color.BLACK);
						routingNumberLabel.setTextColor(Color.BLACK);
						confirmRoutingNumberLabel.setTextColor(Color.BLACK);
						accountNumberLabel.setTextColor(Color.BLACK);
						confirmAccountNumberLabel.setTextColor(Color.BLACK);
						
						// Only the first-entry values are sent, the account number as typed so that
						// its leading zeros stay; the confirmation fields are used only for the
						// comparison above.
						new SaveBankPaymentInfoTask(name, routingNumber, accountNumberTxt.getText().toString().trim(), accountType).execute();
					}
				}
			}
		});
		
		view.findViewById(R.id.btn_fragment_workflow_tab_app_fees_bank_account_terms).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Common.hideSoftKeyboard(v);

				// The popup fragment replaces whatever is in the popup root and goes on the back
				// stack, so back removes it.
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
		
		Switch agreeToScreenSwitch = (Switch)view.findViewById(R.id.switch_fragment_workflow_tab_app_fees_bank_account_agree_to_be_screened);
		agreeToScreenSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  
			{
				Common.hideSoftKeyboard(buttonView);
				
				mAgreeToScreen = isChecked;
				submitButton.setEnabled(mAgreeToScreen && mAgreeToTerms);
			}
		});
		Switch agreeToTermsSwitch = (Switch)view.findViewById(R.id.switch_fragment_workflow_tab_app_fees_bank_account_agree_to_terms);
		agreeToTermsSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)  
			{
				Common.hideSoftKeyboard(buttonView);
				
				mAgreeToTerms = isChecked;
				submitButton.setEnabled(mAgreeToScreen && mAgreeToTerms);
			}
		});
		
		// Create an ArrayAdapter using the string array and a default spinner layout
		String[] accountTypes = getResources().getStringArray(R.array.payment_account_type);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, accountTypes);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		Spinner accountType = (Spinner)view.findViewById(R.id.spinner_fragment_workflow_tab_app_fees_account_type);
		accountType.setAdapter(adapter);

		// The routing number and account number info buttons open the same popup under the same
		// tag.
		view.findViewById(R.id.btn_fragment_workflow_tab_app_fees_bank_account_check_info_routing_number).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPopupController.showPopup();
				PopupBankAccountInfoFragment fragment = new PopupBankAccountInfoFragment();
				fragment.setPopupController(mPopupController);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.popup_fragment_workflow_root, fragment, "bank_account_info");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.addToBackStack("bank_account_info");
				ft.commit();
			}
		});
		
		view.findViewById(R.id.btn_fragment_workflow_tab_app_fees_bank_account_check_info_account_number).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mPopupController.showPopup();
				PopupBankAccountInfoFragment fragment = new PopupBankAccountInfoFragment();
				fragment.setPopupController(mPopupController);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.popup_fragment_workflow_root, fragment, "bank_account_info");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.addToBackStack("bank_account_info");
				ft.commit();
			}
		});
		
		return view;
	}

	@Override
	public boolean onBackPressed()
	{
		// Always returns false; this fragment takes no action of its own on back.
		return false;
	}

	/**
	 * One instance per submit: the constructor loads the form values into the service object, and
	 * the callbacks read its error code, message and log id afterwards.
	 */
	private class SaveBankPaymentInfoTask extends AsyncTask<Void, Void, Void>
	{
		private final SaveBankPaymentInfoWs mWebService = new SaveBankPaymentInfoWs();
		/**
		 * Built with getActivity() when the task is constructed, so the task must be created while
		 * the fragment is attached.
		 */
		ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

		public SaveBankPaymentInfoTask(String accountName, long routingNumber, String accountNumber, PaymentAccountType accountType)
		{
			mWebService.setAccountName(accountName);
			mWebService.setRoutingNumber(routingNumber);
			mWebService.setAccountNumber(accountNumber);
			mWebService.setAccountType(accountType);
		}

		@Override
		protected void onPreExecute()
		{
			// Set dialog message
			mProgressDialog.setMessage(getString(R.string.dialog_saving_bank_payment_info));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

			// The prospect code is read here on the UI thread at execute time, not when the task
			// is built.
			mWebService.setProspectCode(mParentFragment.getProspectCode());
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				mWebService.saveBankPaymentInfo(getActivity());
			}
			catch (Exception e)
			{
				mWebService.setErrorMessage(e.getMessage());
				// Cancelling from doInBackground makes AsyncTask call onCancelled instead of
				// onPostExecute, so the error dialog for this exception is shown there, with the
				// exception's message.
				this.cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v)
		{
			// Any exception while handling the result is reported through the same error dialog,
			// with the exception's message.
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
					// No retry listener is passed, so an information dialog is shown.
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId(), null);
				}
			}
			catch (Exception e)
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
				showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId(), null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Puts the error code's display string in the title. A null or empty message becomes the
	 * generic failure string, and the log id is appended in parentheses, so "Timeout" with id "A1"
	 * reads "Timeout (A1)". An IllegalStateException, which getString throws when the fragment is
	 * detached, is caught and only printed.
	 */
	private void showErrorDialog(WebServiceErrorCode errorCode, String errorMessage, String errorLogId,
			DialogInterface.OnClickListener retryListener)
	{
		try
		{
			if (errorMessage == null || errorMessage.length() == 0)
				errorMessage = getString(R.string.dialog_web_service_failed);
			errorMessage += " (" + errorLogId + ")";

			// With a listener, a warning dialog offers retry and a cancel button that only
			// dismisses. Every caller in this class passes null.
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
