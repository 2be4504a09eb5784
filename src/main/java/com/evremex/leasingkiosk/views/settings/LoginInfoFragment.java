/*
 * Collects login credentials in a settings popup, prefilling both fields from the app's private
 * SharedPreferences and verifying new values against the login web service before storing them.
 * Save checks the trimmed fields, then starts an InterfaceLoginTask whose background step calls
 * InterfaceLoginWs while the UI shows a progress state. On an OK error code the task writes both
 * values under the same preference keys used for prefilling, passes the username to the target
 * fragment (cast to SettingsFragment) and pops this fragment. Otherwise it shows a toast.
 * setPopupController and setTargetFragment must both be called before the close action or a
 * successful save is reached.
 */
package com.evremex.leasingkiosk.views.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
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
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.webservices.InterfaceLoginWs;
import com.evremex.leasingkiosk.webservices.WebServiceUtil;

import javax.net.ssl.SSLPeerUnverifiedException;

public class LoginInfoFragment extends Fragment implements BackKeyListener {
	/**
	 * Dereferenced without a null check when the close item is chosen, so it must be set before
	 * the options menu is used.
	 */
	private PopupController mPopupController;

	public void setPopupController(PopupController popupController){
		mPopupController = popupController;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Without this the options-menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		final View root = inflater.inflate(R.layout.fragment_settings_login_info, null);
		
		// Missing keys fall back to an empty string, so the first run shows blank fields.
		final SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);

		final EditText usernameEt = (EditText) root.findViewById(R.id.txt_fragment_settings_login_info_username);

		usernameEt.setText(preferences.getString(getString(R.string.key_interface_username), ""));

		usernameEt.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) { 
				// Each clear button is shown only while its own field has focus and hidden again
				// when focus leaves.
				root.findViewById(R.id.btn_fragment_settings_login_info_username_clear).setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
			}
		});        
		
		final EditText passwordEt = (EditText) root.findViewById(R.id.txt_fragment_settings_login_info_password);
		
		passwordEt.setTypeface(Typeface.DEFAULT);
		passwordEt.setTransformationMethod(new PasswordTransformationMethod());
		
		passwordEt.setText(preferences.getString(getString(R.string.key_interface_password), ""));

		passwordEt.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) { 
				root.findViewById(R.id.btn_fragment_settings_login_info_password_clear).setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
			}
		});        
		
		root.findViewById(R.id.btn_fragment_settings_login_info_username_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				usernameEt.setText("");
			}
		});
		
		root.findViewById(R.id.btn_fragment_settings_login_info_password_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordEt.setText("");
			}
		});
		
		View saveBtn = root.findViewById(R.id.btn_fragment_settings_login_info_save);

		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes whitespace-only input count as empty, and the trimmed strings are
				// what get verified and saved.
				String username = usernameEt.getText().toString().trim();
				String password = passwordEt.getText().toString().trim();
				
				TextView lblUsername = (TextView) root.findViewById(R.id.lbl_fragment_settings_login_info_username);
				TextView lblPassword = (TextView) root.findViewById(R.id.lbl_fragment_settings_login_info_password);

				// If both fields are empty, both labels turn red, and the username field gets
				// focus last, so it ends up focused. Labels are not reset to black here, so an
				// earlier red label stays red.
				if(username.length() == 0 || password.length() == 0){				
					if(password.length() == 0){
						lblPassword.setTextColor(Color.RED);
						passwordEt.requestFocus();
					}

					if(username.length() == 0){			
						lblUsername.setTextColor(Color.RED);
						usernameEt.requestFocus();
					}           
				}else{
					// Labels return to black only once both fields are non-empty.
					Common.hideSoftKeyboard(v);
					
					lblUsername.setTextColor(Color.BLACK);
					lblPassword.setTextColor(Color.BLACK);

					// An AsyncTask can run only once, so each valid click builds a new task. The
					// save button is disabled in onPreExecute, so a second task cannot start while
					// one is running.
					InterfaceLoginTask interfaceLoginTask = new InterfaceLoginTask(username, password);
					interfaceLoginTask.execute();
				}
			}
		});
		
		return root;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.popup, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides every inflated menu item except close, which keeps its existing visibility.
		for(int i = 0; i < menu.size(); i++){
			if(menu.getItem(i).getItemId() == R.id.action_popup_close){
				continue;
			}
			
			menu.getItem(i).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_popup_close:
			// Pops back to and including the entry named settings, removing this screen and the
			// one beneath it, then hides the popup.
			getFragmentManager().popBackStack("settings", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			mPopupController.hidePopup();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * onPreExecute, onPostExecute and onCancelled run on the UI thread and doInBackground runs on
	 * a worker thread. Any exception in the background cancels the task, so onCancelled runs
	 * instead of onPostExecute.
	 */
	private class InterfaceLoginTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Carries the request credentials plus the error code and message that the UI callbacks
		 * read after the call.
		 */
		private final InterfaceLoginWs mWebService;

		private final String mUsername;
		private final String mPassword;

		public InterfaceLoginTask(String username, String password){
			mWebService = new InterfaceLoginWs();

			mUsername = username;
			mPassword = password;
		}

		@Override
		protected void onPreExecute() {
			// Swaps the save icon for a progress bar and changes the label; both completion paths
			// restore this state.
			View btnSave = getView().findViewById(R.id.btn_fragment_settings_login_info_save);
			btnSave.setEnabled(false);

			View imgSave = getView().findViewById(R.id.img_fragment_settings_login_info_save);
			imgSave.setVisibility(View.GONE);

			View progressbarSave = getView().findViewById(R.id.progressbar_fragment_settings_login_info_save);
			progressbarSave.setVisibility(View.VISIBLE);

			TextView lblSave = (TextView) getView().findViewById(R.id.lbl_fragment_settings_login_info_save);
			lblSave.setText(getString(R.string.verifying));
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mWebService.setInterfaceUsername(mUsername);
				mWebService.setInterfacePassword(mPassword);

				// The outcome is not returned. It is left in mWebService's error code, which
				// onPostExecute checks.
				mWebService.interfaceLogin(getActivity());
			}catch(SSLPeerUnverifiedException e){
				// A certificate failure gets its own localized message; any other exception passes
				// along its own message text.
				mWebService.setErrorMessage(getString(R.string.dialog_ssl_issue));
				// Cancelling here routes completion to onCancelled, which shows the stored message
				// in a long toast.
				cancel(true);
			}catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				View btnSave = getView().findViewById(R.id.btn_fragment_settings_login_info_save);
				btnSave.setEnabled(true);

				View imgSave = getView().findViewById(R.id.img_fragment_settings_login_info_save);
				imgSave.setVisibility(View.VISIBLE);

				View progressbarSave = getView().findViewById(R.id.progressbar_fragment_settings_login_info_save);
				progressbarSave.setVisibility(View.GONE);

				TextView lblSave = (TextView) getView().findViewById(R.id.lbl_fragment_settings_login_info_save);
				lblSave.setText(getString(R.string.save));

				// Credentials are persisted only for an OK code. Any other code shows its
				// localized name and the service message, and the old stored values stay
				// unchanged.
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(getString(R.string.key_interface_username), mUsername);
					editor.putString(getString(R.string.key_interface_password), mPassword);
					// commit writes synchronously, so the values are stored before the target
					// fragment is updated and this fragment is popped.
					editor.commit();

					((SettingsFragment)getTargetFragment()).updateUsername(mUsername);

					// Leaves this screen immediately after the target fragment is updated with the
					// new username.
					getFragmentManager().popBackStackImmediate();
					Common.hideSoftKeyboard(getView());
				} else {						
					String errMsg = WebServiceUtil.getErrorCodeString(getActivity(), mWebService.getErrorCode()) +  ": " + mWebService.getErrorMessage();
					Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				// Unknown Error
				mWebService.setErrorMessage(e.getMessage());

				// Reached when, for example, the fragment has lost its view or activity by the
				// time the task finishes. The toast is shown only if the activity still exists.
				if (getActivity() != null) {
					String errMsg = WebServiceUtil.getErrorCodeString(getActivity(), mWebService.getErrorCode()) +  ": " + mWebService.getErrorMessage();
					Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
				}

				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			// Restores the same idle save state as onPostExecute. Any exception, such as a missing
			// view after detachment, is only printed.
			try {
				View btnSave = getView().findViewById(R.id.btn_fragment_settings_login_info_save);
				btnSave.setEnabled(true);

				View imgSave = getView().findViewById(R.id.img_fragment_settings_login_info_save);
				imgSave.setVisibility(View.VISIBLE);

				View progressbarSave = getView().findViewById(R.id.progressbar_fragment_settings_login_info_save);
				progressbarSave.setVisibility(View.GONE);

				TextView lblSave = (TextView) getView().findViewById(R.id.lbl_fragment_settings_login_info_save);
				lblSave.setText(getString(R.string.save));
					
				String errMsg = WebServiceUtil.getErrorCodeString(getActivity(), mWebService.getErrorCode()) +  ": " + mWebService.getErrorMessage();
				Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
			} catch (Exception e) {			
				e.printStackTrace();
			}
		}
	}
}
