/*
 * Runs the second step of password recovery. It shows the security question handed over by the
 * previous step and takes the user's answer. A background task sends the answer, with the stored
 * e-mail, to a verification web service. Setters must run before the fragment is shown:
 * onCreateView reads the question, the task reads the e-mail, and onActivityCreated uses the
 * controller. On success the popup is closed by popping the back stack through forgot_password; on
 * failure it stays here and shows an error toast.
 */
package com.evremex.leasingkiosk.views.login;

import android.app.Fragment;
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
import com.evremex.leasingkiosk.webservices.VerifySecurityQuestionWs;
import com.evremex.leasingkiosk.webservices.WebServiceUtil;

import javax.net.ssl.SSLPeerUnverifiedException;

public class PopupForgotPasswordSecurityQuestionFragment extends Fragment implements BackKeyListener {
	/**
	 * With these empty-string defaults, an unset question shows a blank label and an unset e-mail
	 * is sent as "".
	 */
	private String mSecurityQuestion = "";
	private String mEmail = "";
	private PopupController mPopupController;
	
	public void setSecurityQuestion(String question) {
		mSecurityQuestion = question;
	}
	
	/**
	 * The e-mail address of the account whose security question is answered.
	 */
	public void setEmail(String email) {
		mEmail = email;
	}
	
	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}
	
	// - Life cycle
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is needed for the close menu item below to be created and handled.
        setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The question text is copied into the label once, while the view is built, so a later
		// setSecurityQuestion call does not update it.
		final View root = inflater.inflate(R.layout.popup_forgot_password_security_question, null);
		((TextView) root.findViewById(R.id.lbl_popup_forgot_password_security_question_question)).setText(mSecurityQuestion);
		final EditText securityAnswerEt = (EditText) root.findViewById(R.id.txt_popup_forgot_password_security_question);
				
		// clear security answer
		securityAnswerEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The clear button shows only while the answer field has focus, and INVISIBLE
				// keeps its layout space.
				root.findViewById(R.id.btn_popup_forgot_password_security_question_clear).setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);	
			}
		});	
		root.findViewById(R.id.btn_popup_forgot_password_security_question_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { securityAnswerEt.setText(""); }
		});

		// security question email button
		final View emailButton = root.findViewById(R.id.btn_popup_forgot_password_security_question_send_email);
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// As in the first step, an answer of only spaces trims to length 0 and turns the
				// label red instead of sending a request.
				String securityAnswer = securityAnswerEt.getText().toString().trim();
				TextView securityAnswerLbl = (TextView) root.findViewById(R.id.lbl_popup_forgot_password_security_question);
				if (securityAnswer.length() > 0) {
					// security answer
					Common.hideSoftKeyboard(v);
					securityAnswerLbl.setTextColor(Color.BLACK);
						
					// The button stays disabled from onPreExecute until the task finishes or is
					// cancelled, which prevents overlapping verifications.
					new VerifySecurityQuestionTask(securityAnswer).execute();
				} else {
					// empty security answer
					securityAnswerEt.requestFocus();
					securityAnswerLbl.setTextColor(Color.RED);
				}
			}
		});
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // The same 500 by 600 dip size as the first step, converted to pixels for this activity,
	    // keeps the popup the same size across both steps.
	    mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 500), Formatter.fromDipToPixel(getActivity(), 600));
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
		// All items except close are hidden each time the menu is prepared.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getItemId() != R.id.action_popup_close)
				menu.getItem(i).setVisible(false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_popup_close:
		        // Popping forgot_password inclusively also removes any entries above it, including
		        // the security_question entry if it is there, before the popup is hidden.
		        getFragmentManager().popBackStack("forgot_password", android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		        mPopupController.hidePopup();
			    break;
		    default:
		        return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private class VerifySecurityQuestionTask extends AsyncTask<Void, Void, Void> {
		private final String mSecurityAnswer;
		/**
		 * A fresh web service per task keeps error state from leaking between attempts.
		 */
		private final VerifySecurityQuestionWs mWebService = new VerifySecurityQuestionWs();
		
		public VerifySecurityQuestionTask(String securityAnswer) {
			mSecurityAnswer = securityAnswer;
		}
		
		@Override
		protected void onPreExecute() {
			getView().findViewById(R.id.btn_popup_forgot_password_security_question_send_email).setEnabled(false);
			getView().findViewById(R.id.img_popup_forgot_password_security_question_send_email).setVisibility(View.GONE);
			getView().findViewById(R.id.progressbar_popup_forgot_password_security_question_send_email).setVisibility(View.VISIBLE);
			((TextView) getView().findViewById(R.id.lbl_popup_forgot_password_security_question_send_email)).setText(getString(R.string.verifying));
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// A failure records a message and cancels the task, which sends control to onCancelled
			// rather than onPostExecute.
			try {
				mWebService.setEmail(mEmail);
				mWebService.setSecurityAnswer(mSecurityAnswer);
				mWebService.verifySecurityQuestion(getActivity());
	    	} catch (SSLPeerUnverifiedException e) {
	    		// Certificate failures show a localized message instead of the exception text.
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
				// The try catches failures such as getView() being null after the view is gone,
				// and shows them as a toast.
				getView().findViewById(R.id.btn_popup_forgot_password_security_question_send_email).setEnabled(true);
				getView().findViewById(R.id.img_popup_forgot_password_security_question_send_email).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.progressbar_popup_forgot_password_security_question_send_email).setVisibility(View.GONE);
				((TextView) getView().findViewById(R.id.lbl_popup_forgot_password_security_question_send_email)).setText(getString(R.string.save));

				// On success the user is told that the email was sent and the popup closes.
				if (mWebService.getErrorCode() != WebServiceUtil.WebServiceErrorCode.OK) {
		    		Toast.makeText(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), mWebService.getErrorCode()) + ": " + mWebService.getErrorMessage(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getActivity(), getString(R.string.msg_password_email_sent), Toast.LENGTH_SHORT).show();
					// This tears down the same way as the close menu item, so after success no
					// recovery step is left on the back stack above forgot_password.
					getFragmentManager().popBackStack("forgot_password", android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
					mPopupController.hidePopup();
				}
	    	} catch (Exception e) {
	    		mWebService.setErrorMessage(e.getMessage());
	    		Toast.makeText(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), mWebService.getErrorCode()) + ": " + mWebService.getErrorMessage(), Toast.LENGTH_SHORT).show();
	    		e.printStackTrace();
	    	}
	   }
		
		@Override
		protected void onCancelled() {
	    	// This restores the button after a cancelled request and shows the stored error for
	    	// the longer toast duration.
	    	try {
				getView().findViewById(R.id.btn_popup_forgot_password_security_question_send_email).setEnabled(true);
				getView().findViewById(R.id.img_popup_forgot_password_security_question_send_email).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.progressbar_popup_forgot_password_security_question_send_email).setVisibility(View.GONE);
				((TextView) getView().findViewById(R.id.lbl_popup_forgot_password_security_question_send_email)).setText(getString(R.string.save));

				Toast.makeText(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), mWebService.getErrorCode()) + ": " + mWebService.getErrorMessage(), Toast.LENGTH_LONG).show();
	    	} catch (Exception e) {
	    		e.printStackTrace();
			}
	    }
	}
}
