/*
 * Runs the first step of password recovery. The user enters an e-mail address, and a background
 * task asks a web service for that account's security question. On success the popup moves to a
 * security-question fragment, which gets the question, the e-mail and the same PopupController.
 * setPopupController must be called before onActivityCreated, because that callback and both close
 * paths use the controller. Closing pops the back stack through the entry named forgot_password
 * and hides the popup.
 */
package com.evremex.leasingkiosk.views.login;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.webservices.GetSecurityQuestionWs;
import com.evremex.leasingkiosk.webservices.WebServiceUtil;

import javax.net.ssl.SSLPeerUnverifiedException;

public class PopupForgotPasswordFindAccountFragment extends Fragment implements BackKeyListener {
	private PopupController mPopupController;

	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}
	
	// - Life cycle
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected below are not called for
        // this fragment.
        setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.popup_forgot_password_find_account, null);
		final EditText emailEt = (EditText) root.findViewById(R.id.txt_popup_forgot_password_find_account_email);
		
		// clear email
		emailEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// INVISIBLE rather than GONE keeps the clear button's space in the layout, so the
				// field does not shift when focus changes.
				root.findViewById(R.id.btn_popup_forgot_password_find_account_email_clear).setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);	
			}
		});		
		root.findViewById(R.id.btn_popup_forgot_password_find_account_email_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { emailEt.setText(""); }
		});

		// continue button
		final View continueButton = root.findViewById(R.id.btn_popup_forgot_password_find_account_continue);
		continueButton.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				String email = emailEt.getText().toString().trim();
				final TextView emailLbl = (TextView) root.findViewById(R.id.lbl_popup_forgot_password_find_account_email);
				if (email.length() > 0) {
					// email address
					Common.hideSoftKeyboard(v);
					emailLbl.setTextColor(Color.BLACK);
						
					// Each click starts a new task, and onPreExecute disables the button, so no
					// second request can start until the first ends.
					new GetSecurityQuestionTask(email).execute();
				} else {
					// empty email
					emailEt.requestFocus();
					emailLbl.setTextColor(Color.RED);
				}
			}
		});
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 500), Formatter.fromDipToPixel(getActivity(), 600));
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // This runs when the fragment itself is destroyed, not when the replace below only tears
	    // down its view while it waits on the back stack. POP_BACK_STACK_INCLUSIVE removes the
	    // named entry and every entry above it, and pops nothing if no entry has that name.
	    getFragmentManager().popBackStack("forgot_password", android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mPopupController.hidePopup();
	}
	
	// - BackKeyListener
	@Override
	public boolean onBackPressed() {
		return false;
	}

	// - Option Menu
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.popup, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Every item except the close action is hidden. If the menu holds close plus two other
		// items, only close stays visible.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getItemId() != R.id.action_popup_close)
				menu.getItem(i).setVisible(false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_popup_close:
		        // This is the same teardown as onDestroy, run as soon as close is tapped. The true
		        // after the break marks the click as handled.
		        getFragmentManager().popBackStack("forgot_password", android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		        mPopupController.hidePopup();
			    break;
		    default:
		        return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// - AsyncTasks
	private class GetSecurityQuestionTask extends AsyncTask<Void, Void, Void> {
		private final String mEmail;
		/**
		 * A new web service object per task means each request starts without the error code and
		 * message of an earlier attempt.
		 */
		private final GetSecurityQuestionWs mWebService = new GetSecurityQuestionWs();
		
		public GetSecurityQuestionTask(String email) {
			mEmail = email;
		}
		
		@Override
		protected void onPreExecute() {
			getView().findViewById(R.id.btn_popup_forgot_password_find_account_continue).setEnabled(false);
			getView().findViewById(R.id.img_popup_forgot_password_find_account_continue).setVisibility(View.GONE);
			getView().findViewById(R.id.progressbar_popup_forgot_password_find_account_continue).setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.lbl_popup_forgot_password_find_account_continue)).setText(getString(R.string.verifying));
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Any failure is stored on the web service and the task is cancelled, so AsyncTask
			// calls onCancelled instead of onPostExecute. An exception without a message stores
			// null, which the toast text prints as "null".
			try {
				mWebService.setEmail(mEmail);
				mWebService.getSecurityQuestion(getActivity());
	    	} catch (SSLPeerUnverifiedException e) {
	    		mWebService.setErrorMessage(getString(R.string.dialog_ssl_issue));
				cancel(true);
	    	} catch (Exception e) {
	    		mWebService.setErrorMessage(e.getMessage());
	    		cancel(true);
	    	}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			try {
				// Everything sits in a try, so an exception here, such as getView() returning null
				// after the view is destroyed, ends in a toast and a stack trace rather than a
				// crash.
				getView().findViewById(R.id.btn_popup_forgot_password_find_account_continue).setEnabled(true);
				getView().findViewById(R.id.img_popup_forgot_password_find_account_continue).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.progressbar_popup_forgot_password_find_account_continue).setVisibility(View.GONE);
				((TextView) getView().findViewById(R.id.lbl_popup_forgot_password_find_account_continue)).setText(getString(R.string.save));
				
				// On an error the popup stays on this step.
				if (mWebService.getErrorCode() != WebServiceUtil.WebServiceErrorCode.OK) {
		    		Toast.makeText(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), mWebService.getErrorCode()) + ": " + mWebService.getErrorMessage(), Toast.LENGTH_SHORT).show();
		    		return;
				}
				// The next step gets its question, e-mail and controller before the commit,
				// because its onCreateView and onActivityCreated read them.
				PopupForgotPasswordSecurityQuestionFragment fragment = new PopupForgotPasswordSecurityQuestionFragment();
				fragment.setSecurityQuestion(mWebService.getSecurityQuestion());
				fragment.setEmail(mEmail);
				fragment.setPopupController(mPopupController);
				android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				// Adding to the back stack under security_question keeps this step there, so going
				// back returns to it.
				ft.replace(R.id.popup_activity_login, fragment, "security_question");
				ft.addToBackStack("security_question");
				ft.commit();
	    	} catch (Exception e) {
	    		mWebService.setErrorMessage(e.getMessage());
	    		Toast.makeText(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), mWebService.getErrorCode()) + ": " + mWebService.getErrorMessage(), Toast.LENGTH_SHORT).show();
	    		e.printStackTrace();
	    	}
	   }
		
		@Override
		protected void onCancelled() {
	    	// This runs in place of onPostExecute after cancel(true). It restores the button the
	    	// same way and shows the stored error for the longer toast duration.
	    	try {
				getView().findViewById(R.id.btn_popup_forgot_password_find_account_continue).setEnabled(true);
				getView().findViewById(R.id.img_popup_forgot_password_find_account_continue).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.progressbar_popup_forgot_password_find_account_continue).setVisibility(View.GONE);
				((TextView) getView().findViewById(R.id.lbl_popup_forgot_password_find_account_continue)).setText(getString(R.string.save));

				Toast.makeText(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), mWebService.getErrorCode()) + ": " + mWebService.getErrorMessage(), Toast.LENGTH_LONG).show();
	    	} catch (Exception e) {
	    		e.printStackTrace();
			}
	    }
	}
}
