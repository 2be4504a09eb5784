/*
 * Lets the user turn a four-character security PIN on or off and set a new one, kept as a string
 * in the app-named shared preferences where an empty string means no PIN. onCreateView reads the
 * stored value to set the switch and show or hide the PIN section, and wires the two masked entry
 * fields to clear buttons that show only while their field has focus. The save listener validates
 * the entries, commits the result, asks the target fragment (cast to SettingsFragment) to refresh
 * its PIN status, and pops this screen. The options menu shows only the popup close item, which
 * uses the PopupController passed in through setPopupController.
 */
package com.evremex.leasingkiosk.views.settings;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.PopupController;

public class SecurityPinFragment extends Fragment implements BackKeyListener {
	/**
	 * Only read by the close menu item, so setPopupController must be called before that item can
	 * be chosen.
	 */
	private PopupController mPopupController;
	
	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the three menu callbacks below are never called for this fragment.
		setHasOptionsMenu(true);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.fragment_settings_security_pin, null);
		// Uses the same preferences file, named after the app, as the other settings screens.
		final SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
		// Any non-empty stored value counts as an enabled PIN; a missing key reads as empty,
		// meaning disabled.
		final String securityPin = prefs.getString(getString(R.string.key_settings_security_pin), ""); 
		
		Switch enableSecurityPin = ((Switch)root.findViewById(R.id.switch_fragment_settings_security_pin_enable));
		// The listener is attached before setChecked below, so a stored PIN (switch going to
		// checked) also runs it once, starting with empty fields and black labels.
		enableSecurityPin.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
		     @Override
		     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	 // Each toggle wipes both entries and resets both labels, so red error labels or
		    	 // half-typed PINs don't survive switching off and on; INVISIBLE keeps the
		    	 // section's layout space.
		    	 root.findViewById(R.id.section_fragment_settings_security_pin).setVisibility(isChecked? View.VISIBLE: View.INVISIBLE);
		    	 ((EditText)root.findViewById(R.id.txt_fragment_settings_security_pin_new)).setText("");
						((EditText)root.findViewById(R.id.txt_fragment_settings_security_pin_new_confirm)).setText("");
						((TextView)root.findViewById(R.id.lbl_fragment_settings_security_pin_new)).setTextColor(Color.BLACK);
						((TextView)root.findViewById(R.id.lbl_fragment_settings_security_pin_new_confirm)).setTextColor(Color.BLACK);
		     }
		});
		enableSecurityPin.setChecked(securityPin.length() > 0);
		// Needed because setChecked(false) on a switch that is already unchecked does not call the
		// listener, which would leave the section's visibility unset.
		root.findViewById(R.id.section_fragment_settings_security_pin).setVisibility(securityPin.length() > 0? View.VISIBLE: View.INVISIBLE);
		
		final EditText newPinEt = ((EditText)root.findViewById(R.id.txt_fragment_settings_security_pin_new));
		newPinEt.setTypeface(Typeface.DEFAULT);
		// Masks typed characters with dots while the typeface stays the default.
		newPinEt.setTransformationMethod(new PasswordTransformationMethod());
		newPinEt.setText("");
		// The clear button for this field is shown only while the field has focus.
		newPinEt.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				root.findViewById(R.id.btn_fragment_settings_security_pin_new_clear).setVisibility(hasFocus? View.VISIBLE: View.INVISIBLE);
			}
		});
		final EditText confirmNewPinEt = ((EditText)root.findViewById(R.id.txt_fragment_settings_security_pin_new_confirm));
		confirmNewPinEt.setTypeface(Typeface.DEFAULT);
		confirmNewPinEt.setTransformationMethod(new PasswordTransformationMethod());
		confirmNewPinEt.setText("");
		confirmNewPinEt.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				root.findViewById(R.id.btn_fragment_settings_security_pin_new_confirm_clear).setVisibility(hasFocus? View.VISIBLE: View.INVISIBLE);
			}
		});
		
		root.findViewById(R.id.btn_fragment_settings_security_pin_new_clear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				newPinEt.setText("");
			}
		});
		root.findViewById(R.id.btn_fragment_settings_security_pin_new_confirm_clear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmNewPinEt.setText("");
			}
		});
		
		View saveButton = root.findViewById(R.id.btn_fragment_settings_security_pin_save);
		saveButton.setOnClickListener(new OnClickListener() {
			// Used as an exact length, not an upper bound: the save check rejects any new PIN
			// whose trimmed length differs from 4.
			public static final int MAX_PIN_LENGTH = 4;
			
			@SuppressLint("CommitPrefEdits")
			@Override
			public void onClick(View v) {
				// Switch on means validate and store the new PIN; switch off means store the empty
				// string, which disables the PIN.
				if (enableSecurityPin.isChecked()) {
					String newPin = newPinEt.getText().toString().trim();
					String confirmNewPin = confirmNewPinEt.getText().toString().trim();
					final TextView newPinLabel = (TextView)root.findViewById(R.id.lbl_fragment_settings_security_pin_new);
					final TextView confirmNewPinLabel = (TextView)root.findViewById(R.id.lbl_fragment_settings_security_pin_new_confirm);
					
					boolean isValid = true;
					String toastMessage = "";
					// Empty-field case: each empty field's label turns red; the new-PIN field is
					// checked last, so with both empty focus ends there, and no toast is shown
					// because toastMessage stays empty.
					if (newPin.length() == 0 || confirmNewPin.length() == 0) {
						if (confirmNewPin.length() == 0) {
							confirmNewPinLabel.setTextColor(Color.RED);
							confirmNewPinEt.requestFocus();
						} else {
							confirmNewPinLabel.setTextColor(Color.BLACK);
						}
						if (newPin.length() == 0) {
							newPinLabel.setTextColor(Color.RED);
							newPinEt.requestFocus();
						} else {
							newPinLabel.setTextColor(Color.BLACK);
						}
						isValid = false;
					} else if (newPin.length() != MAX_PIN_LENGTH) {
						isValid = false;
						toastMessage = getString(R.string.msg_pins_length_requirement);
					} else if (!newPin.equals(confirmNewPin)) {
						isValid = false;
						confirmNewPinLabel.setTextColor(Color.RED);
						confirmNewPinEt.requestFocus();
						toastMessage = getString(R.string.msg_pins_dont_match);
					}
					
					if (isValid) {
						Common.hideSoftKeyboard(v);
						newPinLabel.setTextColor(Color.BLACK);
						confirmNewPinLabel.setTextColor(Color.BLACK);
						// commit writes synchronously, so the value is stored before the settings
						// screen is told to refresh.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString(getString(R.string.key_settings_security_pin), newPin);
						editor.commit();
						Common.hideSoftKeyboard(getView());
						((SettingsFragment)getTargetFragment()).updateSecurityPinStatus();
						getFragmentManager().popBackStack();
					} else if (toastMessage.length() > 0) {
						Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
					}
				} else {
					// Storing the empty string rather than removing the key keeps the "empty means
					// disabled" rule used when the screen is opened.
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(getString(R.string.key_settings_security_pin), "");
					editor.commit();
					Common.hideSoftKeyboard(getView());
					((SettingsFragment)getTargetFragment()).updateSecurityPinStatus();
					getFragmentManager().popBackStack();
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
		// Returns false for every back press; this screen adds no back-key handling.
		return false;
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
		// Hides every inflated item except the close item.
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
			case R.id.action_popup_close: {
				// Pops back to and including the back stack entry named "settings", closing this
				// screen together with the settings screens under it, then hides the popup.
				getFragmentManager().popBackStack("settings", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				mPopupController.hidePopup();
				break;
			}
			default: {
				// Any other item falls through to the default handling, whose result is returned.
				consumed = super.onOptionsItemSelected(item);
				break;
			}
		}
		return consumed;
	}
}
