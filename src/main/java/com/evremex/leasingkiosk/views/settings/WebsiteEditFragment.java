/*
 * Edits the default website's partial URL, pre-filled from a serialized Website held in the
 * app-named shared preferences. On save, an empty entry turns the label red; otherwise, with
 * network connectivity a PingTask checks the full URL in the background and stores it only if the
 * ping reports OK, while without connectivity the site is stored at once, unchecked. Each
 * successful save writes the serialized Website and its full URL under two keys, passes the
 * partial URL to the target fragment's updateWebsite (cast to SettingsFragment), and pops this
 * screen immediately. The options menu shows only the popup close item, which pops the "settings"
 * entry and hides the popup through the PopupController set beforehand.
 */
package com.evremex.leasingkiosk.views.settings;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dataclasses.Website;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.util.Serializer;
import com.evremex.leasingkiosk.webservices.PingWs;
import com.evremex.leasingkiosk.webservices.WebServiceUtil;

import javax.net.ssl.SSLPeerUnverifiedException;

public class WebsiteEditFragment extends Fragment implements BackKeyListener {
	private PopupController mPopupController;
	
	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_settings_website_edit, null);
		final SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
		// A null result from deserializing the stored string leaves the URL field empty.
		Website defaultSite = (Website)Common.deserialize(prefs.getString(getString(R.string.key_default_website), ""));
		
		final EditText urlEt = ((EditText)root.findViewById(R.id.txt_fragment_settings_website_edit_url));
		urlEt.setText(defaultSite != null? defaultSite.getPartialUrl(): "");
		// The clear button is shown only while the URL field has focus.
		urlEt.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				root.findViewById(R.id.btn_fragment_settings_website_edit_url_clear).setVisibility(hasFocus? View.VISIBLE: View.INVISIBLE);
			}
		});
		root.findViewById(R.id.btn_fragment_settings_website_edit_url_clear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				urlEt.setText("");
			}
		});
		
		View saveButton = root.findViewById(R.id.btn_fragment_settings_website_edit_save);
		saveButton.setOnClickListener(new OnClickListener() {
			@SuppressLint("CommitPrefEdits")
			@Override
			public void onClick(View v) {
				// Emptiness is judged on the Website's partial URL built from the trimmed text,
				// not on the raw text.
				final Website newSite = new Website(urlEt.getText().toString().trim());
				TextView label = ((TextView)root.findViewById(R.id.lbl_fragment_settings_website_edit_url));
				if (newSite.getPartialUrl().length() == 0) {
					label.setTextColor(Color.RED);
					urlEt.requestFocus();
				} else {
					Common.hideSoftKeyboard(v);
					label.setTextColor(Color.BLACK);
					
					// With connectivity, storing is deferred to PingTask and depends on the ping
					// result; without it, the site is stored with no check.
					if (WebServiceUtil.hasNetworkConnectivity(getActivity())) {
						new PingTask(newSite).execute();
					} else {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(getString(R.string.key_default_website), Serializer.serialize(newSite));
						editor.putString(getString(R.string.key_default_website_url), newSite.getFullUrl());
						// Both keys are committed synchronously before the settings screen is
						// updated.
						editor.commit();
						((SettingsFragment)getTargetFragment()).updateWebsite(newSite.getPartialUrl());
						// popBackStackImmediate performs the pop now rather than queueing it.
						getFragmentManager().popBackStackImmediate();
					}
				}
			}
		});
		
		return root;
	}
	
	
	
	/*
	 * Lifecycle
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	@Override
	public void onDestroyView() {
		// Runs before super so getView() still returns this screen's view for hiding the keyboard.
		Common.hideSoftKeyboard(getView());
		super.onDestroyView();
	}
	


	/*
	 * Menu
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.popup, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getItemId() == R.id.action_popup_close) {
				continue;
			} else {
				menu.getItem(i).setVisible(false);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		switch (item.getItemId()) {
			// Pops back to and including the entry named "settings", then hides the popup;
			// mPopupController must have been set.
			case R.id.action_popup_close: {
				getFragmentManager().popBackStack("settings", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				mPopupController.hidePopup();
				break;
			}
			default: {
				consumed = super.onOptionsItemSelected(item);
				break;
			}
		}
		return consumed;
	}
	
	

	/*
	 * Helper classes
	 */
	private class PingTask extends AsyncTask<Void, Void, Void> {
		private final PingWs mWebService;
		private final Website mWebsite;
		
		public PingTask(Website website) {
			// A fresh PingWs per task carries the URL, error code and error message from the
			// background step to the UI callbacks.
			mWebService = new PingWs();
			mWebsite = website;
		}
		
		@Override
		protected void onPreExecute() {
			// Disabling save stops a second ping from being started while this one runs.
			getView().findViewById(R.id.btn_fragment_settings_website_edit_save).setEnabled(false);
			getView().findViewById(R.id.img_fragment_settings_website_edit_save).setVisibility(View.GONE);
			getView().findViewById(R.id.progressbar_fragment_settings_website_edit_save).setVisibility(View.VISIBLE);
			((TextView)getView().findViewById(R.id.lbl_fragment_settings_website_edit_save)).setText(getString(R.string.verifying));
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Runs off the UI thread.
				mWebService.setUrl(mWebsite.getFullUrl());
				mWebService.ping(getActivity());
			} catch (SSLPeerUnverifiedException e) {
				mWebService.setErrorMessage(getString(R.string.dialog_ssl_issue));
				cancel(true);
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			return null;
		}
		
		@SuppressLint("CommitPrefEdits")
		@Override
		protected void onPostExecute(Void v) {
			// If the user has left the screen before the ping ends, getView() returns null and the
			// resulting exception lands in the catch below.
			try {
				getView().findViewById(R.id.btn_fragment_settings_website_edit_save).setEnabled(true);
				getView().findViewById(R.id.img_fragment_settings_website_edit_save).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.progressbar_fragment_settings_website_edit_save).setVisibility(View.GONE);
				((TextView)getView().findViewById(R.id.lbl_fragment_settings_website_edit_save)).setText(getString(R.string.save));
				
				// Only the OK code counts as a valid site; any other code keeps the screen open
				// with the invalid-URL toast.
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					// Fetched again because the prefs object from onCreateView is local to that
					// method.
					SharedPreferences.Editor editor = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit();
					editor.putString(getString(R.string.key_default_website), Serializer.serialize(mWebsite));
					editor.putString(getString(R.string.key_default_website_url), mWebsite.getFullUrl());
					editor.commit();
					Toast.makeText(getActivity(), getString(R.string.msg_valid_url), Toast.LENGTH_SHORT).show();
					((SettingsFragment)getTargetFragment()).updateWebsite(mWebsite.getPartialUrl());
					getFragmentManager().popBackStackImmediate();
				} else {
					Toast.makeText(getActivity(), getString(R.string.msg_invalid_url), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				// The toast combines the readable error code with the caught exception's message. It is
				// left out once the screen has been closed.
				if (getActivity() != null)
					Toast.makeText(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), mWebService.getErrorCode()) + ": " + mWebService.getErrorMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onCancelled() {
			try {
				// Restores the save button the same way onPostExecute does, then shows the error
				// code string with the stored message; any exception, such as the view being gone,
				// is only printed.
				getView().findViewById(R.id.btn_fragment_settings_website_edit_save).setEnabled(true);
				getView().findViewById(R.id.img_fragment_settings_website_edit_save).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.progressbar_fragment_settings_website_edit_save).setVisibility(View.GONE);
				((TextView)getView().findViewById(R.id.lbl_fragment_settings_website_edit_save)).setText(getString(R.string.save));
				Toast.makeText(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), mWebService.getErrorCode()) + ": " + mWebService.getErrorMessage(), Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
