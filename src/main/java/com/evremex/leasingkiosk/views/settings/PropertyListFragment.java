package com.evremex.leasingkiosk.views.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dao.PropertyTable;
import com.evremex.leasingkiosk.database.dataclasses.Property;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.util.SimpleDialog;
import com.evremex.leasingkiosk.webservices.PropertyListWs;
import com.evremex.leasingkiosk.webservices.WebServiceUtil;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshBase;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Locale;

public class PropertyListFragment extends Fragment implements BackKeyListener{
	private PopupController mPopupController;
	private PullToRefreshListView mRefreshView;
	private PropertyListTextWatcher mFilterTextWatcher;
	private PropertyListAdapter mListAdapter;
	
	private String mSelectedPropertyCode = "";
	private String mSelectedPropertyName = "";
	private final ArrayList<Property> mPropertyList = new ArrayList<Property>();
	
	public void setPopupController(PopupController controller) {
		mPopupController = controller;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_property_list, null);
		
		mRefreshView = (PullToRefreshListView) view.findViewById(R.id.list_fragment_settings_property_list);		
		mRefreshView.setDividerDrawable(null);
		mRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// A view made again for this fragment shows the adapter that the fragment already holds.
		if (mListAdapter != null)
			mRefreshView.setAdapter(mListAdapter);
		mRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				new PropertyListTask().execute();
			}
		});
		mRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Property property = (Property) adapterView.getAdapter().getItem(position);
				mSelectedPropertyCode = (property != null) ? property.getCode() : "";
				mSelectedPropertyName = (property != null) ? property.getName() : "";
				// Redraws the rows so the check mark and selected state move to the clicked
				// property.
				mListAdapter.notifyDataSetChanged();
			}			
		});
			
		// The watcher outlives view recreation; until an adapter is set, typing filters nothing.
		if (mFilterTextWatcher == null)
			mFilterTextWatcher = new PropertyListTextWatcher();		
		final EditText searchBar = (EditText) view.findViewById(R.id.txt_fragment_settings_property_list);
		final ImageView clearButton = (ImageView) view.findViewById(R.id.btn_fragment_settings_property_list_clear);		
		searchBar.addTextChangedListener(mFilterTextWatcher);
		searchBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				clearButton.setVisibility(View.VISIBLE);
				// Returning false leaves the touch to the EditText, so focus and cursor handling
				// still happen.
				return false;
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				searchBar.setText("");
			}
		});
				
		View saveButton = view.findViewById(R.id.btn_fragment_settings_property_list_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Common.hideSoftKeyboard(view);
				// Preferences are written only when a property is selected; the settings screen is
				// still told the current name, which may be empty.
				if (mSelectedPropertyCode.length() > 0) {
					SharedPreferences.Editor preferenceEditor = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit();
					preferenceEditor.putString(getString(R.string.key_default_voyager_property_code), mSelectedPropertyCode);
					preferenceEditor.putString(getString(R.string.key_default_voyager_property_name), mSelectedPropertyName);
					preferenceEditor.commit();
				}
				((SettingsFragment)getTargetFragment()).updateVoyagerProperty(mSelectedPropertyName);
				getFragmentManager().popBackStack();
			}
		});
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		SharedPreferences preferences = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
		String interfaceUsername = preferences.getString(getString(R.string.key_interface_username), "");
		String interfacePassword = preferences.getString(getString(R.string.key_interface_password), "");
		String defaultDatabaseAlias = preferences.getString(getString(R.string.key_default_database_alias), "");
		String defaultWebsite = preferences.getString(getString(R.string.key_default_website), "");		
		// The stored selection is loaded so that the saved property shows as checked once the list
		// appears.
		mSelectedPropertyCode = preferences.getString(getString(R.string.key_default_voyager_property_code), "");		
		mSelectedPropertyName = preferences.getString(getString(R.string.key_default_voyager_property_name), "");		
		
		// The property list is loaded only when all four connection settings are non-empty;
		// otherwise the warning's OK button leaves this screen.
		if (interfaceUsername.length() > 0 && interfacePassword.length() > 0 && defaultDatabaseAlias.length() > 0 && defaultWebsite.length() > 0) {
			PropertyTable propertyTable = new PropertyTable(getActivity());
			propertyTable.open();
			ArrayList<Property> propertyList = propertyTable.getAllProperties();
			propertyTable.close();
			
			// Stored properties are shown without a network call; the web service is queried only
			// when the table is empty.
			if (propertyList.size() > 0){
				mPropertyList.clear();
				mPropertyList.addAll(propertyList);
				
				if (mListAdapter == null) {
					mListAdapter = new PropertyListAdapter(getActivity(), R.layout.list_item_property, mPropertyList);			
					mRefreshView.setAdapter(mListAdapter);
					mFilterTextWatcher.setAdapter(mListAdapter);
				}
				else
					mListAdapter.getFilter().filter(((EditText) getView().findViewById(R.id.txt_fragment_settings_property_list)).getText());
			}
			else
				new PropertyListTask().execute();
		}
		else {
			SimpleDialog.createWarningDialog(getActivity(), "", getString(R.string.dialog_missing_settings), getString(R.string.ok), "", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					getFragmentManager().popBackStack();
				}
			}, null);
		}
	}	

	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater){
		menuInflater.inflate(R.menu.popup, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Only the close action stays visible from the shared popup menu.
		for (int i=0;i<menu.size();i++)
			menu.getItem(i).setVisible(menu.getItem(i).getItemId() == R.id.action_popup_close);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		
	    switch (item.getItemId()) {
	        case R.id.action_popup_close:
	            // Pops every entry down to and including the one named "settings", then hides the
	            // popup.
	            getFragmentManager().popBackStack("settings", FragmentManager.POP_BACK_STACK_INCLUSIVE);
	            mPopupController.hidePopup();
	            break;
	        default:
	        	returnValue = super.onOptionsItemSelected(item);
	            break;
	    }
	    
	    return returnValue;
	}
	
	/**
	 * The log id is appended in parentheses, so message "Timeout" with log id "42" shows as
	 * "Timeout (42)".
	 */
	private void showErrorDialog(WebServiceUtil.WebServiceErrorCode errorCode, String errorMessage, String errorLogId) {
		if (errorMessage == null || errorMessage.length() == 0)
			errorMessage = getString(R.string.dialog_web_service_failed);
		errorMessage += " (" + errorLogId + ")";
		SimpleDialog.createInformationDialog(getActivity(), WebServiceUtil.getErrorCodeString(getActivity(), errorCode), errorMessage);
	}
	
	private class PropertyListTask extends AsyncTask<Void, Void, Void> {
		private final boolean mDisableWarning = false;
		private final PropertyListWs mWebService = new PropertyListWs();
		/**
		 * Built when the task is constructed, so a task may only be created while the fragment is
		 * attached to an activity.
		 */
		private final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
		
		@Override
		protected void onPreExecute() {			
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage(getString(R.string.dialog_loading_property_list));
			mProgressDialog.show();
			mRefreshView.setRefreshing(true);
		}
		
		/**
		 * On OK the stored table is replaced: every row is deleted first, then each property from
		 * the web service is written.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				mWebService.propertyList(getActivity());
				// On an error the stored properties stay.
				if (mWebService.getErrorCode() != WebServiceUtil.WebServiceErrorCode.OK)
					return null;
				PropertyTable propertyTable = new PropertyTable(getActivity());
			    propertyTable.open();
			    propertyTable.deleteAllProperties();
			    for (Property property: mWebService.getPropertyList())
			    	propertyTable.updateProperty(property);
				propertyTable.close();
			}
			catch(Exception ex) {
				// An exception message can be null; showErrorDialog then falls back to the generic
				// failure text.
				mWebService.setErrorMessage(ex.getMessage());
				// Cancelling routes the result to onCancelled instead of onPostExecute, so the
				// error dialog is shown there.
				cancel(true);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Any failure while updating the list is reported in the error dialog instead of
			// escaping the callback.
			try {
				mProgressDialog.dismiss();
				mRefreshView.onRefreshComplete();
				
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					mPropertyList.clear();
					mPropertyList.addAll(mWebService.getPropertyList());
					
					if (mListAdapter == null) {
						mListAdapter = new PropertyListAdapter(getActivity(), R.layout.list_item_property, mPropertyList);
						mRefreshView.setAdapter(mListAdapter);
						mFilterTextWatcher.setAdapter(mListAdapter);
					}
					else
						mListAdapter.getFilter().filter(((EditText) getView().findViewById(R.id.txt_fragment_settings_property_list)).getText());
				}
				else if (!mDisableWarning)
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId());
			}
			catch (Exception ex) {
				mWebService.setErrorMessage(ex.getMessage());
				showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId());
				ex.printStackTrace();
			}
		}
		
		@Override
		protected void onCancelled() {
			try {
				mProgressDialog.dismiss();
				mRefreshView.onRefreshComplete();
				
				if (!mDisableWarning)
					showErrorDialog(mWebService.getErrorCode(), mWebService.getErrorMessage(), mWebService.getErrorLogId());
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Rows come from mFilteredList, the list passed in filtered by the search text; the list is
	 * filtered again whenever it is reloaded. getCount, getView and getItem read only mFilteredList.
	 */
	private class PropertyListAdapter extends ArrayAdapter<Property> {
		private final ArrayList<Property> mOriginalList;
		private final ArrayList<Property> mFilteredList = new ArrayList<Property>();
		private final PropertyListItemFilter mTextFilter = new PropertyListItemFilter();
		
		public PropertyListAdapter(Context context, int resourceId, ArrayList<Property> list) {
			super(getActivity(), resourceId, list);
			
			mOriginalList = list;
			mFilteredList.addAll(list);
		}
		
		@Override
		public int getCount() {
			return mFilteredList.size();
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View listItemView = view;
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if (listItemView == null) 
				listItemView = vi.inflate(R.layout.list_item_property, null);
			
			Property currentProperty = mFilteredList.get(position);
			Property previousProperty = null;
			if (position > 0) 
				previousProperty = mFilteredList.get(position - 1);
			
			if (currentProperty != null) {
				// Codes are compared ignoring case, the same as for the check mark below.
				listItemView.setSelected(mSelectedPropertyCode.equalsIgnoreCase(currentProperty.getCode()));
				((TextView) listItemView.findViewById(R.id.lbl_list_item_property_code)).setText(currentProperty.getCode());
				((TextView) listItemView.findViewById(R.id.lbl_list_item_property_name)).setText(currentProperty.getName());
				((TextView) listItemView.findViewById(R.id.lbl_list_item_property_address)).setText(Formatter.buildAddressLine(currentProperty.getAddressLine1(), currentProperty.getCity(), currentProperty.getState(), currentProperty.getZipCode()));
				listItemView.findViewById(R.id.img_list_item_property_check).setVisibility(mSelectedPropertyCode.equalsIgnoreCase(currentProperty.getCode()) ? View.VISIBLE : View.INVISIBLE);
				
				// Section header shows the name's first letter only where it differs from the previous row
				TextView headerView = (TextView) listItemView.findViewById(R.id.header_list_item_property);
				String currentInitial = (currentProperty.getName().length() > 0) ? currentProperty.getName().substring(0, 1) : "";
				String previousInitial = "";
				if (previousProperty != null && previousProperty.getName().length() > 0)
					previousInitial = previousProperty.getName().substring(0, 1);
				headerView.setText(currentInitial);
				// Initials are compared ignoring case, so "acorn" after "Apple" gets no header.
				headerView.setVisibility((currentInitial.equalsIgnoreCase(previousInitial)) ? View.GONE : View.VISIBLE);
			}
			
			return listItemView;
		}
		
		@Override
		public Property getItem(int position) {
			Property property = null;
			if (position >= 0 && position < mFilteredList.size())
				property = mFilteredList.get(position); 			
			return property;
		}
		
		@Override
		public Filter getFilter() {
			return mTextFilter;
		}

		private class PropertyListItemFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();

				if (prefix == null || prefix.length() == 0) {
					// A fresh copy is returned so that publishResults, which clears mFilteredList
					// before adding, can never clear its own source.
					results.values = new ArrayList<Property>(mOriginalList);
					results.count = mOriginalList.size();
				}
				else {
					// Both sides are lowercased with the same default locale, so matching ignores
					// case.
					String prefixString = prefix.toString().toLowerCase(Locale.getDefault());
					ArrayList<Property> filteredItems = new ArrayList<Property>();
										
					for (int i = 0; i < mOriginalList.size(); i++) {
						Property item = mOriginalList.get(i);						
						String itemCode = item.getCode().toLowerCase(Locale.getDefault());
						String itemName = item.getName().toLowerCase(Locale.getDefault());
						String itemAddress = item.getAddressLine1().toLowerCase(Locale.getDefault());
						String itemCity = item.getCity().toLowerCase(Locale.getDefault());
						
						// A row matches when the code, name, street line or city starts with the
						// typed text, or when any space-separated word of the name does; "oak"
						// matches "Green Oak Villas" through its second word.
						if (itemCode.startsWith(prefixString) || itemName.startsWith(prefixString) || itemAddress.startsWith(prefixString) || itemCity.startsWith(prefixString))
							filteredItems.add(item);
						else {
							String[] itemNameWords = itemName.split(" ");
							for (String itemNameWord : itemNameWords) {
								if (itemNameWord.startsWith(prefixString)) {
									filteredItems.add(item);
									break;
								}
							}
						}
					}
					
					results.values = filteredItems;
					results.count = filteredItems.size();					
				}
				
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence prefix, FilterResults results) {
				// Runs after performFiltering has finished, so the shown rows change in one step
				// before the redraw.
				mFilteredList.clear();
				mFilteredList.addAll((ArrayList<Property>) results.values);
				notifyDataSetChanged();
			}			
		}
	}	
	
	private class PropertyListTextWatcher implements TextWatcher {
		private PropertyListAdapter mAdapter;
		
		public void setAdapter(PropertyListAdapter adapter) {
			mAdapter = adapter;
		}
		
		@Override
		public void afterTextChanged(Editable editable) {			
		}

		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
			if (mAdapter != null)
				mAdapter.getFilter().filter(text);
		}		
	}
}
