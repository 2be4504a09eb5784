/*
 * Runs the unit-selection step of a leasing workflow. It shows the property's units as a
 * filterable list and, once a sitemap image has been downloaded, as pins on a zoomable map. The
 * parent WorkflowRootFragment supplies the property, the unit list, the selected unit and the tab
 * state, and it is told of each selection and filter change. Every filter control writes one of
 * the m...Filter fields and then calls filterUnitList. That method serializes all criteria for the
 * list adapter's Filter, passes them to the root, sets each unit's fit flag and redraws the pins.
 * onConfigurationChanged chooses, from the view mode, whether a sitemap exists and the
 * orientation, which of map and list is shown, and it is called again after every mode change.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dao.UnitTypeTable;
import com.evremex.leasingkiosk.database.dataclasses.Amenity;
import com.evremex.leasingkiosk.database.dataclasses.Image;
import com.evremex.leasingkiosk.database.dataclasses.Unit;
import com.evremex.leasingkiosk.database.dataclasses.UnitType;
import com.evremex.leasingkiosk.database.dataclasses.UnitTypeConcession;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.views.workflow.WorkflowRootFragment.WorkflowTabButton;
import com.evremex.leasingkiosk.widget.photoview.PhotoView;
import com.evremex.leasingkiosk.widget.photoview.PhotoViewAttacher.OnMatrixChangedListener;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshBase;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshBase.Mode;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.evremex.leasingkiosk.widget.pulltorefresh.PullToRefreshListView;
import com.evremex.leasingkiosk.widget.tabbutton.TabButton.TabButtonState;

import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class TabUnitSelectionFragment extends Fragment implements BackKeyListener {

	/**
	 * Downloads the property's sitemap image off the UI thread. When it succeeds, it shows the
	 * image and switches to MAP mode. On a null decode or any throwable it switches to LIST mode.
	 * Error is caught as well as Exception, so an OutOfMemoryError while decoding a large image
	 * also falls back to the list instead of ending the task abruptly.
	 */
	private class FetchImageFromUrlTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Carries the decoded bitmap from doInBackground to onPostExecute. It stays null when the
		 * download fails or when BitmapFactory cannot decode the bytes, and onPostExecute treats
		 * null as failure.
		 */
		private Bitmap mImageFromUrl = null;

		//////////////////////////////////////////////////
		//
		//    Overridden Methods
		//
		//////////////////////////////////////////////////

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// The property is not null-checked here. onPropertyInfoUpdateCompleted starts this
				// task only after checking that the property exists and that its sitemap URL is
				// non-empty.
				URL url = new URL(mRootFragment.getProperty().getSitemapImageUrl());
				InputStream in = url.openStream();
				// decodeStream returns null rather than throwing when the bytes are not an image,
				// so that case reaches the else branch of onPostExecute.
				mImageFromUrl = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Error e) {
				e.printStackTrace();
				toListView();
			} catch (Exception e) {
				e.printStackTrace();
				toListView();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			try {
				if (mImageFromUrl != null) {
					mSitemap.setImageBitmap(mImageFromUrl);
					// The mode must be set before onConfigurationChanged, because that method
					// reads mViewMode to decide whether the map section is shown.
					mViewMode = ViewMode.MAP;
					getActivity().invalidateOptionsMenu();
					// Passing the current configuration re-runs the map/list layout even though no
					// real configuration change happened.
					onConfigurationChanged(getResources().getConfiguration());
				} else {
					toListView();
				}
			} catch (Exception e) {
				// If the fragment has been detached, getActivity returns null and these calls
				// throw. The fallback has its own try, so a second failure there does not escape
				// either.
				e.printStackTrace();
				toListView();
			}
		}

		/**
		 * Shared fallback to the list view. It swallows its own exceptions because it is reached
		 * from catch blocks.
		 */
		private void toListView() {
			try {
				mViewMode = ViewMode.LIST;
				getActivity().invalidateOptionsMenu();
				onConfigurationChanged(getResources().getConfiguration());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps two copies of the unit list. mOriginalList is fixed at construction, and mFilteredList
	 * is what getCount, getItem and getView read. Each filter pass rebuilds mFilteredList from
	 * mOriginalList, so criteria never compound across passes.
	 */
	private class UnitListAdapter extends ArrayAdapter<Unit> {

		/**
		 * Filter.filter accepts only a CharSequence, so filterUnitList packs all criteria into a
		 * map and turns it into a string with Common.serialize; this class turns it back with
		 * Common.deserialize. Following the Filter contract, performFiltering runs on a worker
		 * thread and publishResults runs on the UI thread.
		 */
		private class UnitListItemFilter extends Filter {

			//////////////////////////////////////////////////
			//
			//    Overridden Methods
			//
			//////////////////////////////////////////////////

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {

				FilterResults results = new FilterResults();
				ArrayList<Unit> filteredItems = new ArrayList<Unit>();
				// If deserialization yields null, every criterion stays at its "off" default and
				// every non-null unit passes.
				HashMap<String, String> filterParams = (HashMap<String, String>)Common.deserialize(prefix.toString());
				// A numeric value that is missing or does not parse stays 0 (beds -1), which switches
				// that criterion off. Missing string values become "", which also means no constraint.
				int bedFilter = -1;
				double bathFilter = 0;
				double maxRentFilter = 0;
				String amenitiesFilter = "";
				String unitCodeFilter = "";
				String unitTypeFilter = "";

				if (filterParams != null) {
					try {
						// filterUnitList writes -1 here when no bed count is chosen. That stays
						// -1, and the bed test below applies only from 0 upward.
						bedFilter = Integer.parseInt(filterParams.get(UNIT_FILTER_KEY_BEDS));
					} catch (Exception e) { }
					try {
						// A "no baths" value arrives as "-1.0", which parses to -1.0. The bath
						// test below requires a positive value, so it is off.
						bathFilter = Double.parseDouble(filterParams.get(UNIT_FILTER_KEY_BATHS));
					} catch (Exception e) { }
					try {
						maxRentFilter = Double.parseDouble(filterParams.get(UNIT_FILTER_KEY_MAX_RENT));
					} catch (Exception e) { }

					amenitiesFilter = filterParams.get(UNIT_FILTER_KEY_AMENITIES);
					if (amenitiesFilter == null) amenitiesFilter = "";
					unitCodeFilter = filterParams.get(UNIT_FILTER_KEY_UNIT);
					if (unitCodeFilter == null) unitCodeFilter = "";
					unitTypeFilter = filterParams.get(UNIT_FILTER_KEY_UNIT_TYPE);
					if (unitTypeFilter == null) unitTypeFilter = "";
				}

				// One table connection serves every lookup in this pass and is closed after the
				// loop. Each unit's type is looked up by its type key.
				UnitTypeTable unitTypeTable = new UnitTypeTable(getActivity());
				unitTypeTable.open();
				
				// The pass always iterates the original list, so relaxing a criterion brings back
				// units that an earlier pass removed.
				for (int i=0; i<mOriginalList.size(); i++) {
					boolean conditionsMatched = true;
					boolean amenityMatched = false;
					Unit unit = mOriginalList.get(i);
					UnitType unitType = null;

					if (unit != null)
						unitType = unitTypeTable.getUnitTypeWithCode(unit.getUnitTypeTableKey());

					if (unit != null) {
						// Uses the same rejection rules as filterUnitList, which marks units for
						// the map. Keep both copies in step so that the list and the pins agree.
						// Example: a max rent of 1200 rejects a unit whose rent range tops out at
						// 1250, even if its lower bound is 1100.
						if (((unitTypeFilter.length() > 0) && (unitType != null) && !unitTypeFilter.equalsIgnoreCase(unitType.getName())) ||
							((bedFilter >= 0) && (bedFilter != unit.getBedrooms())) ||
							((bathFilter > 0) && (bathFilter != unit.getBathrooms())) ||
							((maxRentFilter > 0) && (maxRentFilter < unit.getEffectiveRentMax())) ||
							((unitCodeFilter.length() > 0) && !unit.getCode().toLowerCase(Locale.getDefault()).contains(unitCodeFilter.toLowerCase(Locale.getDefault()))))
							conditionsMatched = false;

						// An empty amenity criterion counts as matched. Otherwise the unit needs
						// at least one amenity whose description equals the criterion, ignoring
						// case.
						if (!(amenitiesFilter.length() > 0)) {
							amenityMatched = true;
						}

						// The amenity scan is skipped when another criterion has already rejected
						// the unit.
						if (conditionsMatched && !amenityMatched) {
							for (Amenity amenity : unit.getAmenities()) {
								if (amenitiesFilter.equalsIgnoreCase(amenity.getDescription())) {
									amenityMatched = true;
									break;
								}
							}
						}

						if (conditionsMatched && amenityMatched)
							filteredItems.add(unit);
					}
				}
				
				unitTypeTable.close();

				results.values = filteredItems;
				results.count = filteredItems.size();
				return results;
			}

			@Override
			protected void publishResults(CharSequence prefix, FilterResults results) {
				// The final filtered list is refilled in place, so the adapter keeps reading the
				// same list object. notifyDataSetChanged then makes the ListView redraw its rows.
				mFilteredList.clear();
				mFilteredList.addAll((ArrayList<Unit>)results.values);
				notifyDataSetChanged();
			}
		}

		//////////////////////////////////////////////////
		//
		//    Member Variables
		//
		//////////////////////////////////////////////////

		private final ArrayList<Unit> mOriginalList;
		private final ArrayList<Unit> mFilteredList;
		private final UnitListItemFilter mTextFilter;

		//////////////////////////////////////////////////
		//
		//    Custom Constructors
		//
		//////////////////////////////////////////////////

		public UnitListAdapter(Context context, int resource, ArrayList<Unit> list) {
			// The context argument is not used; the enclosing fragment's activity is passed to the
			// base adapter instead.
			super(getActivity(), resource, list);
			mOriginalList = new ArrayList<Unit>();
			mFilteredList = new ArrayList<Unit>();
			mTextFilter = new UnitListItemFilter();
			
			// Both lists copy the caller's units. The filtered list starts with every unit, so all
			// units show until the first filter pass publishes.
			mOriginalList.addAll(list);
			mFilteredList.addAll(list);
		}

		//////////////////////////////////////////////////
		//
		//    Overridden Methods
		//
		//////////////////////////////////////////////////

		@Override
		public int getCount() {
			// The count comes from the filtered list, so the ListView sees only units that passed
			// the last filter.
			return mFilteredList.size();
		}

		@Override
		public Unit getItem(int position) {
			Unit result = null;

			// Out-of-range positions return null instead of throwing.
			if ((position >= 0) && (position < mFilteredList.size()))
				result = mFilteredList.get(position);
			return result;
		}

		@Override
		public Filter getFilter() {
			// The same filter instance is returned every time, so the base Filter class can handle
			// repeated filter calls on one object.
			return mTextFilter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row can still carry the previous unit's image, background and selection.
			// Every such property is set again below.
			View listItemView = (convertView != null) ? convertView : vi.inflate(R.layout.list_item_unit, parent, false);
			listItemView.setSelected(false);
			final Unit unit = mFilteredList.get(position);

			if (unit != null) {
				// Allows no fraction digits, so amounts are shown rounded to whole currency units.
				NumberFormat currencyFormatter = Formatter.getCurrencyFormatter("");
				currencyFormatter.setMaximumFractionDigits(0);
				StringBuilder sb = null;

				((TextView)listItemView.findViewById(R.id.lbl_list_item_unit_unit)).setText(unit.getCode());
				((TextView)listItemView.findViewById(R.id.lbl_list_item_unit_beds)).setText(Integer.toString(unit.getBedrooms()));
				((TextView)listItemView.findViewById(R.id.lbl_list_item_unit_baths)).setText(Formatter.fromDoubleToString(unit.getBathrooms(), 1, 1));
				((TextView)listItemView.findViewById(R.id.lbl_list_item_unit_sq_ft)).setText(Integer.toString(unit.getSquareFeetMin()));
				((TextView)listItemView.findViewById(R.id.lbl_list_item_unit_deposit)).setText(currencyFormatter.format(unit.getDeposit()));

				// A single amount is shown when the minimum and maximum rent are equal; otherwise
				// a "min - max" range is shown.
				if (unit.getEffectiveRentMin() == unit.getEffectiveRentMax())
					((TextView)listItemView.findViewById(R.id.lbl_list_item_unit_rent)).setText(
							currencyFormatter.format(unit.getEffectiveRentMin()));
				else
					((TextView)listItemView.findViewById(R.id.lbl_list_item_unit_rent)).setText(
							currencyFormatter.format(unit.getEffectiveRentMin()) + " - " +
							currencyFormatter.format(unit.getEffectiveRentMax()));

				sb = new StringBuilder(getString(R.string.available) + " ");
				// Shows the ready date only while it lies in the future; otherwise the row shows
				// "now". Calendar.before returns false for a null argument, so a missing date also
				// shows "now".
				if (Calendar.getInstance().before(unit.getMadeReadyDate()))
					sb.append(Formatter.fromCalendarToString(unit.getMadeReadyDate()));
				else
					sb.append(getString(R.string.now));

				((TextView)listItemView.findViewById(R.id.lbl_list_item_unit_availability)).setText(sb.toString());

				// The unit type is looked up each time a row is drawn, only to list its
				// concessions as specials.
				UnitTypeTable unitTypeTable = new UnitTypeTable(getActivity());
				unitTypeTable.open();

				UnitType unitType = unitTypeTable.getUnitTypeWithCode(unit.getUnitTypeTableKey());
				unitTypeTable.close();

				ArrayList<String> specials = new ArrayList<String>();

				if ((unitType != null) && (unitType.getUnitTypeConcessions() != null)) {
					for (UnitTypeConcession concession : unitType.getUnitTypeConcessions())
						specials.add(concession.getDescription());
				}

				ArrayAdapter<String> specialsAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, specials);
				specialsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				final Spinner specialSpinner = (Spinner)listItemView.findViewById(R.id.spinner_list_item_unit_specials);
				specialSpinner.setAdapter(specialsAdapter);
				View specialButton = listItemView.findViewById(R.id.btn_list_item_unit_specials);
				// The specials button is hidden when the unit type has no concessions or was not
				// found. The spinner itself serves only as a dropdown that the button opens
				// through performClick.
				specialButton.setVisibility((specials.size() > 0) ? View.VISIBLE : View.GONE);
				specialButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						specialSpinner.performClick();
					}
				});

				ArrayList<String> amenityDescList = new ArrayList<String>();

				for (Amenity amenity : unit.getAmenities())
					amenityDescList.add(amenity.getDescription());

				ArrayAdapter<String> amenitiesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, amenityDescList);
				amenitiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				final Spinner amenitiesSpinner = (Spinner)listItemView.findViewById(R.id.spinner_list_item_unit_amenities);
				amenitiesSpinner.setAdapter(amenitiesAdapter);
				View amenityButton = listItemView.findViewById(R.id.btn_list_item_unit_amenities);
				// The amenities button follows the same pattern: it is hidden when the unit has no
				// amenities and otherwise opens the spinner's dropdown.
				amenityButton.setVisibility((amenityDescList.size() > 0) ? View.VISIBLE : View.GONE);
				amenityButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						amenitiesSpinner.performClick();
					}
				});

				ImageView unitImageThumbnail = (ImageView)listItemView.findViewById(R.id.img_list_item_unit_photo);
				// Clears the background, image and scale type left from a recycled row before one
				// of the branches below fills them.
				unitImageThumbnail.setBackgroundDrawable(null);
				unitImageThumbnail.setImageResource(android.R.color.transparent);
				unitImageThumbnail.setScaleType(ScaleType.CENTER_CROP);

				// Only the first image is used for the thumbnail. Inline data takes precedence
				// over a URL. If both are empty, the thumbnail stays transparent; the placeholder
				// appears only when the unit has no images at all.
				if (unit.getUnitImages().size() > 0) {
					Image firstImage = unit.getUnitImages().get(0);
					int paddingSize = Formatter.fromDipToPixel(getActivity(), 1);

					if (firstImage.getData().length() > 0) {
						// Decodes the inline image data scaled for a 40 dp square box.
						unitImageThumbnail.setImageBitmap(Common.decodeBitmap(getActivity(), firstImage.getData(), Formatter.fromDipToPixel(getActivity(), 40), Formatter.fromDipToPixel(getActivity(), 40)));
						unitImageThumbnail.setBackgroundResource(R.drawable.cell_clickable_transparent_with_border);
						unitImageThumbnail.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
					} else if (firstImage.getUrl().length() > 0) {
						ProgressBar progressBar = (ProgressBar)listItemView.findViewById(R.id.progressbar_list_item_unit_photo);
						// Fetches the image asynchronously. The row's progress bar is handed to
						// the task together with the target ImageView.
						new Common.FetchImageFromUrlTask(getActivity(), firstImage.getUrl(), unitImageThumbnail, progressBar).execute();
						unitImageThumbnail.setBackgroundResource(R.drawable.cell_clickable_transparent);
						unitImageThumbnail.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
					}
				} else {
					unitImageThumbnail.setImageResource(R.drawable.ic_unit_photo_placeholder);
				}
				// Opens a popup with all of the unit's images. The photo fragment replaces the
				// popup container and is added to the back stack, so Back pops it again.
				unitImageThumbnail.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mPopupController.showPopup();
						PopupPhotoFragment fragment = new PopupPhotoFragment();
						fragment.setPopupController(mPopupController);
						fragment.setPhotos(unit.getUnitImages());
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						ft.replace(R.id.popup_fragment_workflow_root, fragment, PopupPhotoFragment.FRAGMENT_NAME);
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
						ft.addToBackStack(PopupPhotoFragment.FRAGMENT_NAME);
						ft.commit();
					}
				});

				boolean isSelectedUnit = false;

				// The row of the unit currently chosen in the root fragment is highlighted. Units
				// are compared by code, ignoring case.
				if (mRootFragment.getUnit() != null)
					isSelectedUnit = mRootFragment.getUnit().getCode().equalsIgnoreCase(unit.getCode());

				if (isSelectedUnit)
					listItemView.setBackgroundColor(getResources().getColor(R.color.semi_transparent_blue));
				else
					listItemView.setBackgroundResource(R.drawable.cell_clickable_transparent);
			}
			return listItemView;
		}
	}

	/**
	 * MAP shows the sitemap with pins, in landscape alone and in portrait above or beside the
	 * list. LIST shows only the list.
	 */
	enum ViewMode {
		MAP,
		LIST
	}

	/**
	 * Keys of the serialized filter map. filterUnitList writes them and UnitListItemFilter reads
	 * them.
	 */
	static final String UNIT_FILTER_KEY_UNIT_TYPE = "UnitType";
	static final String UNIT_FILTER_KEY_BEDS = "Beds";
	static final String UNIT_FILTER_KEY_BATHS = "Baths";
	static final String UNIT_FILTER_KEY_AMENITIES = "Amenities";
	static final String UNIT_FILTER_KEY_MAX_RENT = "MaxRent";
	static final String UNIT_FILTER_KEY_UNIT = "Unit";

	//////////////////////////////////////////////////
	//
	//    Member Variables
	//
	//////////////////////////////////////////////////

	private WorkflowRootFragment mRootFragment;
	/**
	 * Rebuilt by updateUnitList each time the unit list is refreshed, and null before the first
	 * refresh.
	 */
	private UnitListAdapter mUnitListAdapter;
	/**
	 * Zoomable sitemap. Its drawable and its display rectangle drive the placement of the pins in
	 * updatePins.
	 */
	private PhotoView mSitemap;
	/**
	 * Supplied by the host. It is used to show the photo popup when a thumbnail is tapped.
	 */
	private PopupController mPopupController;
	private PullToRefreshListView mUnitListView;
	/**
	 * The spinner adapters are created once. Later refreshes refill their backing lists and call
	 * notifyDataSetChanged.
	 */
	private ArrayAdapter<String> mUnitTypeAdapter;
	private ArrayAdapter<String> mBedsFilterAdapter;
	private ArrayAdapter<String> mBathsFilterAdapter;
	private ArrayAdapter<String> mAmenitiesFilterAdapter;

	/**
	 * Current filter state, read by every filterUnitList call. Beds and baths use -1 for "off".
	 * Max rent is off at 0 or below. The strings are off when empty.
	 */
	private int mMaxRentFilter = -1;
	private int mBedFilter = -1;
	private double mBathFilter = -1;
	private String mAmenitiesFilter = "";
	private String mUnitFilter = "";
	private String mUnitTypeFilter = "";

	/**
	 * The fragment's copy of the root's unit list. It feeds the list adapter, the filter options,
	 * the fit flags and the pins.
	 */
	private final ArrayList<Unit> mUnitList = new ArrayList<Unit>();
	/**
	 * Backing lists for the filter spinners. Each one starts with "" as the "no filter" entry.
	 */
	private final ArrayList<String> mBedsType = new ArrayList<String>();
	private final ArrayList<String> mBathsType = new ArrayList<String>();
	private final ArrayList<String> mAmenitiesType = new ArrayList<String>();
	private final ArrayList<String> mUnitTypeNames = new ArrayList<String>();

	/**
	 * Starts in MAP mode. It is switched to LIST when the property has no sitemap URL or when the
	 * download fails.
	 */
	private ViewMode mViewMode = ViewMode.MAP;

	//////////////////////////////////////////////////
	//
	//    Custom Methods
	//
	//////////////////////////////////////////////////

	public void setRootFragment(WorkflowRootFragment fragment) {
		// Must be called before the fragment reaches onActivityCreated, because updateUnitList and
		// updateUnitTypeList use the root without a null check.
		mRootFragment = fragment;
	}

	public void setPopupController(PopupController controller) {
		mPopupController = controller;
	}

	public void updateRentFilter(int maxRentFilter) {
		// A negative argument keeps the current value, and 0 is accepted, which turns the filter
		// off. Example: with a stored 1500, updateRentFilter(-1) keeps 1500 and writes "1500" into
		// the textbox.
		mMaxRentFilter = (maxRentFilter < 0) ? mMaxRentFilter : maxRentFilter;

		if ((getView() != null) && (mMaxRentFilter > 0)) {
			EditText maxRentFilterTextbox = (EditText)getView().findViewById(R.id.txt_fragment_workflow_tab_unit_selection_max_rent);
			// Setting the text fires the max-rent TextWatcher, which parses the value and filters;
			// the call below then filters once more.
			maxRentFilterTextbox.setText(Integer.toString(mMaxRentFilter));
		}
		filterUnitList(mUnitTypeFilter, mBedFilter, mBathFilter, mAmenitiesFilter, mMaxRentFilter, mUnitFilter);
	}

	public void updateBedFilter(int bedFilter) {
		// The matching spinner entry is found by string comparison, so 2 selects the "2" entry. A
		// count of 0 or less, as a guest card without desired bedrooms holds, keeps the filter.
		bedFilter = (bedFilter <= 0) ? mBedFilter : bedFilter;
		mBedFilter = bedFilter;
		
		// mBedsFilterAdapter is created by updateFilterOptions. onActivityCreated reaches that
		// method through updateUnitList before onResume calls this one.
		if ((getView() != null) && (bedFilter > 0)) {
			TextView bedTypeSpinnerLabel = (TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_unit_selection_filter_beds);
			Spinner bedTypeSpinner = (Spinner)getView().findViewById(R.id.spinner_fragment_workflow_tab_unit_selection_beds);
			
			for (int i=0; i<mBedsFilterAdapter.getCount(); i++) {
				String item = bedTypeSpinner.getAdapter().getItem(i).toString();
				if (Integer.toString(bedFilter).equalsIgnoreCase(item)) {
					bedTypeSpinner.setSelection(i);
					// The visible label is updated directly alongside the hidden spinner's
					// selection.
					bedTypeSpinnerLabel.setText(item);
					break;
				}
			}
		}
		filterUnitList(mUnitTypeFilter, mBedFilter, mBathFilter, mAmenitiesFilter, mMaxRentFilter, mUnitFilter);
	}

	public void updateUnitFilter(String unitFilter) {
		// An empty string keeps the current unit filter, so this method cannot clear it.
		mUnitFilter = (unitFilter.length() <= 0) ? mUnitFilter : unitFilter;

		if ((getView() != null) && (mUnitFilter.length() > 0)) {
			EditText unitFilterTextbox = (EditText)getView().findViewById(R.id.txt_fragment_workflow_tab_unit_selection_unit);
			unitFilterTextbox.setText(mUnitFilter);
		}
		filterUnitList(mUnitTypeFilter, mBedFilter, mBathFilter, mAmenitiesFilter, mMaxRentFilter, mUnitFilter);
	}

	public ViewMode getDisplayMode() {
		return mViewMode;
	}

	//////////////////////////////////////////////////
	//
	//    Overridden Methods
	//
	//////////////////////////////////////////////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps its fields when the activity is recreated. The Bundle below
		// covers the case where the fragment itself is rebuilt.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		// Only the rent, bed and bath filters are saved. The unit text, unit type and amenity
		// filters start empty after a restore.
		if (savedInstanceState != null) {
			mMaxRentFilter = savedInstanceState.containsKey("MAX_RENT_FILTER") ? savedInstanceState.getInt("MAX_RENT_FILTER") : -1;
			mBedFilter = savedInstanceState.containsKey("BED_FILTER") ? savedInstanceState.getInt("BED_FILTER") : -1;
			mBathFilter = savedInstanceState.containsKey("BATH_FILTER") ? savedInstanceState.getDouble("BATH_FILTER") : -1;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_workflow_tab_unit_selection, null);

		mSitemap = (PhotoView)fragmentView.findViewById(R.id.img_fragment_workflow_tab_unit_selection_map);
		mSitemap.setZoomable(true);

		// Each zoom or pan changes the matrix, and the pins are recomputed for the new scale and
		// offset.
		mSitemap.setOnMatrixChangeListener(new OnMatrixChangedListener() {
			@Override
			public void onMatrixChanged(RectF rect) {
				updatePins();
			}
		});

		mUnitListView = (PullToRefreshListView)fragmentView.findViewById(R.id.refresh_view);
		mUnitListView.setMode(Mode.PULL_FROM_START);
		// A pull asks the root to re-run its unit availability task. updateUnitList ends the
		// refresh indicator with onRefreshComplete.
		mUnitListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				mRootFragment.setApplicationInfoTaskCompleted(true);
				mRootFragment.new UnitAvailabilityTask(true).execute();
			}
		});
		mUnitListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stores the tapped unit in the root. Only the rows currently on screen are
				// repainted below; getView highlights other rows as they scroll into view.
				mRootFragment.setUnit((Unit)parent.getAdapter().getItem(position));

				for (int i=0; i<parent.getChildCount(); i++)
					parent.getChildAt(i).setBackgroundResource(R.drawable.cell_clickable_transparent);

				view.setBackgroundColor(getResources().getColor(R.color.semi_transparent_blue));
			}
		});

		// Sets the initial visibility from the mode. onConfigurationChanged corrects it once the
		// sitemap state is known.
		fragmentView.findViewById(R.id.section_fragment_workflow_tab_unit_selection_list).setVisibility(
				(mViewMode == ViewMode.LIST) ? View.VISIBLE : View.GONE);
		fragmentView.findViewById(R.id.section_fragment_workflow_tab_unit_selection_map).setVisibility(
				(mViewMode == ViewMode.MAP) ? View.VISIBLE : View.GONE);

		EditText maxRentFilter = (EditText)fragmentView.findViewById(R.id.txt_fragment_workflow_tab_unit_selection_max_rent);
		// onTextChanged parses the text and afterTextChanged filters. Empty or non-numeric text
		// becomes 0, so "15a" turns the rent filter off.
		maxRentFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					mMaxRentFilter = Integer.parseInt(s.toString().trim());
				} catch (Exception e) {
					mMaxRentFilter = 0;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				filterUnitList(mUnitTypeFilter, mBedFilter, mBathFilter, mAmenitiesFilter, mMaxRentFilter, mUnitFilter);
			}
		});

		EditText unitFilter = (EditText)fragmentView.findViewById(R.id.txt_fragment_workflow_tab_unit_selection_unit);
		// The unit text is trimmed, so "  A1 " filters as the substring "A1".
		unitFilter.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mUnitFilter = s.toString().trim();
			}

			@Override
			public void afterTextChanged(Editable s) {
				filterUnitList(mUnitTypeFilter, mBedFilter, mBathFilter, mAmenitiesFilter, mMaxRentFilter, mUnitFilter);
			}
		});

		return fragmentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The view exists at this point, which updateFilterOptions requires. updateUnitTypeList
		// reads the property's code, so the root must already have a property.
		updateUnitList();
		updateUnitTypeList();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The order matters. This call first starts the sitemap fetch or switches to the list. The
		// stored filters are then written back into their controls, the tab state is applied, and
		// the layout is recomputed.
		onPropertyInfoUpdateCompleted();
		updateRentFilter(mMaxRentFilter);
		updateBedFilter(mBedFilter);
		updateUnitFilter(mUnitFilter);
		onTabStateChanged();
		onConfigurationChanged(getResources().getConfiguration());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys are read back in onCreate.
		outState.putInt("MAX_RENT_FILTER", mMaxRentFilter);
		outState.putInt("BED_FILTER", mBedFilter);
		outState.putDouble("BATH_FILTER", mBathFilter);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getView() != null) {
			View list = getView().findViewById(R.id.section_fragment_workflow_tab_unit_selection_list);
			View map = getView().findViewById(R.id.section_fragment_workflow_tab_unit_selection_map);
			LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams)list.getLayoutParams();
			LinearLayout.LayoutParams mapParams = (LinearLayout.LayoutParams)map.getLayoutParams();
	
			// Checks only for a non-empty URL, not whether the bitmap has finished loading.
			boolean hasSitemapImage = ((mRootFragment != null) && (mRootFragment.getProperty() != null) &&
					(mRootFragment.getProperty().getSitemapImageUrl().length() > 0));
	
			if ((mViewMode == ViewMode.MAP) && hasSitemapImage) {
				map.setVisibility(View.VISIBLE);
	
				// In landscape the map takes all the space and the root shows its summary view. In
				// portrait the map gets weight 2 and the list weight 1, so the map receives twice
				// the list's share of the space.
				if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
					mapParams.weight = 1;
					listParams.weight = 0;
					list.setVisibility(View.GONE);
	
					if (mRootFragment != null)
						mRootFragment.showSummaryUnitsView();
				} else {
					mapParams.weight = 2;
					listParams.weight = 1;
					list.setVisibility(View.VISIBLE);
	
					if (mRootFragment != null)
						mRootFragment.hideSummaryUnitsView();
				}
			} else {
				// The mode is forced to LIST whenever MAP cannot be shown, so a later call will
				// not bring the map back until something sets MAP again.
				mViewMode = ViewMode.LIST;
				map.setVisibility(View.GONE);
				list.setVisibility(View.VISIBLE);
				mapParams.weight = 0;
				listParams.weight = 1;
	
				if (mRootFragment != null)
					mRootFragment.hideSummaryUnitsView();
			}
	
			// The parameters are reassigned so that the weight changes take effect in the next
			// layout pass.
			list.setLayoutParams(listParams);
			map.setLayoutParams(mapParams);
		}
	}

	@Override
	public boolean onBackPressed() {
		// Always returns false; this fragment does no back-key handling of its own.
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.workflow_unit_selection, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Both the sitemap item and the list item are hidden in every state. The menu items with
		// other ids are left as inflated.
		for (int i=0; i<menu.size(); i++) {
			switch (menu.getItem(i).getItemId()) {
				case R.id.action_workflow_unit_selection_sitemap:
					menu.getItem(i).setVisible(false);
					break;
	
				case R.id.action_workflow_unit_selection_list:
					menu.getItem(i).setVisible(false);
					break;
	
				default:
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
	
		switch (item.getItemId()) {
			case R.id.action_workflow_unit_selection_sitemap:
				// Both mode items set the mode first and then re-run the layout, just as the
				// sitemap download does.
				mViewMode = ViewMode.MAP;
				getActivity().invalidateOptionsMenu();
				onConfigurationChanged(getResources().getConfiguration());
				break;
	
			case R.id.action_workflow_unit_selection_list:
				mViewMode = ViewMode.LIST;
				getActivity().invalidateOptionsMenu();
				onConfigurationChanged(getResources().getConfiguration());
				break;
	
			default:
				result = super.onOptionsItemSelected(item);
				break;		
		}
	
		return result;
	}

	//////////////////////////////////////////////////
	//
	//    Event Handlers
	//
	//////////////////////////////////////////////////

	void onTabStateChanged() {
		// DISABLED and READONLY turn off pull-to-refresh and show an overlay over the filter
		// controls. Any other state restores both. The root must be set.
		TabButtonState state = mRootFragment.getTabState(WorkflowTabButton.UNIT_SELECTION);

		switch (state) {
			case DISABLED:
			case READONLY:
				if ((mUnitListView != null) && (getView() != null)) {
					mUnitListView.setMode(Mode.DISABLED);
					getView().findViewById(R.id.overlay_fragment_workflow_tab_unit_selection_filter).setVisibility(View.VISIBLE);
				}
				break;

			default:
				if ((mUnitListView != null) && (getView() != null)) {
					mUnitListView.setMode(Mode.PULL_FROM_START);
					getView().findViewById(R.id.overlay_fragment_workflow_tab_unit_selection_filter).setVisibility(View.GONE);
				}
				break;
		}
	}

	void onPropertyInfoUpdateCompleted() {
		if ((mRootFragment != null) && (mRootFragment.getProperty() != null)) {
			// Each call with a sitemap URL starts a new download. The mode is decided when that
			// download finishes.
			if (mRootFragment.getProperty().getSitemapImageUrl().length() > 0)
				new FetchImageFromUrlTask().execute();
			else {
				mViewMode = ViewMode.LIST;
				getActivity().invalidateOptionsMenu();
				onConfigurationChanged(getResources().getConfiguration());
			}
		}
	}

	/**
	 * Closes any open callout, marks the pin of the root's currently selected unit and clicks that
	 * pin to open its callout. The root must hold a unit whenever pins exist, because its code is
	 * read for every pin.
	 */
	void onUnitSelected() {
		if ((getView() == null) || (mRootFragment == null))
			return;

		View selectedUnitPin = null;
		final RelativeLayout pinRoot = (RelativeLayout)getView().findViewById(R.id.root_fragment_workflow_tab_unit_selection_map_pins);

		for (int i=0; i<pinRoot.getChildCount(); i++) {
			View childView = pinRoot.getChildAt(i);

			if (childView instanceof LinearLayout)
				pinRoot.removeView(childView);
			else if ((childView instanceof ImageView) && (childView.getTag() instanceof Unit)) {
				Unit unit = (Unit)childView.getTag();
				
				if (unit.getCode().equalsIgnoreCase(mRootFragment.getUnit().getCode())) {
					childView.setSelected(true);
					selectedUnitPin = childView;
				} else
					childView.setSelected(false);
			}
		}

		if (selectedUnitPin != null)
			selectedUnitPin.performClick();
	}

	//////////////////////////////////////////////////
	//
	//    Helper Methods
	//
	//////////////////////////////////////////////////

	void updateUnitList() {
		// Replaces the local copy with the root's current units and builds a new adapter. The list
		// shows every unit until the next filter pass.
		mUnitList.clear();
		mUnitList.addAll(mRootFragment.getUnitList());

		mUnitListAdapter = new UnitListAdapter(getActivity(), R.layout.list_item_unit, mUnitList);
		mUnitListView.setAdapter(mUnitListAdapter);
		// Ends the pull-to-refresh indicator that the refresh listener started.
		mUnitListView.onRefreshComplete();

		// Rebuilds the filter choices from the new units; each spinner is reset to its blank first
		// entry.
		updateFilterOptions();
		updatePins();
	}

	void updateUnitTypeList() {
		UnitTypeTable unitTypeTable = new UnitTypeTable(getActivity());
		unitTypeTable.open();

		// Lists only the unit types belonging to the current property.
		ArrayList<UnitType> unitTypeList = unitTypeTable.getUnitTypesWithProperty(mRootFragment.getProperty().getCode());
		unitTypeTable.close();
		mUnitTypeNames.clear();
		// The blank first entry means "any unit type".
		mUnitTypeNames.add("");

		if (unitTypeList != null) {
			for (UnitType unitType : unitTypeList)
				mUnitTypeNames.add(unitType.getName());
		}

		if (mUnitTypeAdapter == null) {
			mUnitTypeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mUnitTypeNames);
			mUnitTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		} else
			mUnitTypeAdapter.notifyDataSetChanged();

		if (getView() != null) {
			final TextView unitTypeSpinnerLabel = (TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_unit_selection_filter_unit_type);
			final Spinner unitTypeSpinner = (Spinner)getView().findViewById(R.id.spinner_fragment_workflow_tab_unit_selection_unit_type);

			unitTypeSpinner.setAdapter(mUnitTypeAdapter);
			unitTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// The spinner's own selected view is shown grey; the separate label shows the
					// chosen value.
					if (parent.getChildCount() > 0)
						((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.gray_dark));

					mUnitTypeFilter =  parent.getItemAtPosition(position).toString().trim();
					// An empty choice shows the caption in grey, and a chosen type shows in black.
					unitTypeSpinnerLabel.setText((mUnitTypeFilter.length() > 0) ? mUnitTypeFilter : getString(R.string.caption_unit_selection_unit_type));
					unitTypeSpinnerLabel.setTextColor((mUnitTypeFilter.length() > 0) ? Color.BLACK : getResources().getColor(R.color.gray_dark));
					filterUnitList(mUnitTypeFilter, mBedFilter, mBathFilter, mAmenitiesFilter, mMaxRentFilter, mUnitFilter);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
			});

			unitTypeSpinnerLabel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					unitTypeSpinner.performClick();
				}
			});
		}
	}

	private void updateFilterOptions() {
		// The sets remove duplicates. The spinner order follows HashSet iteration order, not
		// numeric order, so bed counts may appear as "2", "0", "1".
		HashSet<String> bedsType = new HashSet<String>();
		HashSet<String> bathsType = new HashSet<String>();
		HashSet<String> amenitiesType = new HashSet<String>();
		ArrayList<String> amenityDescList;

		for (Unit unit : mUnitList) {
			bedsType.add(Integer.toString(unit.getBedrooms()));
			// Double.toString gives strings such as "1.0" or "1.5", which the bath listener parses
			// back with parseDouble.
			bathsType.add(Double.toString(unit.getBathrooms()));
			amenityDescList = new ArrayList<String>();

			for (Amenity amenity : unit.getAmenities())
				amenityDescList.add(amenity.getDescription());

			amenitiesType.addAll(amenityDescList);
		}

		// Beds
		mBedsType.clear();
		mBedsType.add("");
		mBedsType.addAll(new ArrayList<String>(bedsType));

		if (mBedsFilterAdapter == null) {
			mBedsFilterAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mBedsType);
			mBedsFilterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		} else
			mBedsFilterAdapter.notifyDataSetChanged();

		// getView is used without a null check, so this method requires the fragment's view to
		// exist.
		final TextView bedTypeSpinnerLabel = (TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_unit_selection_filter_beds);
		final Spinner bedTypeSpinner = (Spinner)getView().findViewById(R.id.spinner_fragment_workflow_tab_unit_selection_beds);

		bedTypeSpinner.setAdapter(mBedsFilterAdapter);
		bedTypeSpinner.setSelection(0);
		bedTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (parent.getChildCount() > 0)
					((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.gray_dark));

				try {
					// The blank entry fails to parse and becomes -1, meaning no bed filter. "0"
					// becomes 0, which filters for studios.
					mBedFilter = Integer.parseInt(parent.getItemAtPosition(position).toString().trim());
				} catch (Exception e) {
					mBedFilter = -1;
				}

				bedTypeSpinnerLabel.setText((mBedFilter >= 0) ? Integer.toString(mBedFilter) : getString(R.string.caption_unit_selection_beds));
				bedTypeSpinnerLabel.setTextColor((mBedFilter >= 0) ? Color.BLACK : getResources().getColor(R.color.gray_dark));
				filterUnitList(mUnitTypeFilter, mBedFilter, mBathFilter, mAmenitiesFilter, mMaxRentFilter, mUnitFilter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		bedTypeSpinnerLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bedTypeSpinner.performClick();
			}
		});

		// Baths
		mBathsType.clear();
		mBathsType.add("");
		mBathsType.addAll(new ArrayList<String>(bathsType));

		if (mBathsFilterAdapter == null) {
			mBathsFilterAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mBathsType);
			mBathsFilterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		} else
			mBathsFilterAdapter.notifyDataSetChanged();

		final TextView bathTypeSpinnerLabel = (TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_unit_selection_filter_baths);
		final Spinner bathTypeSpinner = (Spinner)getView().findViewById(R.id.spinner_fragment_workflow_tab_unit_selection_baths);

		bathTypeSpinner.setAdapter(mBathsFilterAdapter);
		bathTypeSpinner.setSelection(0);
		bathTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (parent.getChildCount() > 0)
					((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.gray_dark));

				try {
					// The blank entry fails to parse and becomes -1, meaning no bath filter.
					mBathFilter = Double.parseDouble(parent.getItemAtPosition(position).toString().trim());
				} catch (Exception e) {
					mBathFilter = -1;
				}

				// The label shows the parsed value, so a choice of 2 baths displays as "2.0".
				bathTypeSpinnerLabel.setText((mBathFilter >= 0.0) ? Double.toString(mBathFilter) : getString(R.string.caption_unit_selection_baths));
				bathTypeSpinnerLabel.setTextColor((mBathFilter >= 0) ? Color.BLACK : getResources().getColor(R.color.gray_dark));

				filterUnitList(mUnitTypeFilter, mBedFilter, mBathFilter, mAmenitiesFilter, mMaxRentFilter, mUnitFilter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		bathTypeSpinnerLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				bathTypeSpinner.performClick();
			}
		});

		// Amenities
		mAmenitiesType.clear();
		mAmenitiesType.add("");
		mAmenitiesType.addAll(new ArrayList<String>(amenitiesType));

		if (mAmenitiesFilterAdapter == null) {
			mAmenitiesFilterAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, mAmenitiesType);
			mAmenitiesFilterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		} else
			mAmenitiesFilterAdapter.notifyDataSetChanged();

		final TextView amenitiesSpinnerLabel = (TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_unit_selection_filter_amenities);
		final Spinner amenitiesSpinner = (Spinner)getView().findViewById(R.id.spinner_fragment_workflow_tab_unit_selection_amenities);

		amenitiesSpinner.setAdapter(mAmenitiesFilterAdapter);
		amenitiesSpinner.setSelection(0);
		amenitiesSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (parent.getChildCount() > 0)
					((TextView)parent.getChildAt(0)).setTextColor(getResources().getColor(R.color.gray_dark));

				// The amenity is matched exactly, ignoring case, against each unit's amenity
				// descriptions.
				mAmenitiesFilter = parent.getItemAtPosition(position).toString().trim();
				amenitiesSpinnerLabel.setText((mAmenitiesFilter.length() > 0) ? mAmenitiesFilter : getString(R.string.caption_unit_selection_amenities));
				amenitiesSpinnerLabel.setTextColor((mAmenitiesFilter.length() > 0) ? Color.BLACK : getResources().getColor(R.color.gray_dark));
				filterUnitList(mUnitTypeFilter, mBedFilter, mBathFilter, mAmenitiesFilter, mMaxRentFilter, mUnitFilter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		amenitiesSpinnerLabel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				amenitiesSpinner.performClick();
			}
		});

		// Clearing the textboxes fires their watchers, which filter as well. The fields are then
		// reset directly, and one final pass runs with every criterion off.
		getView().findViewById(R.id.btn_fragment_workflow_tab_unit_selection_filter_clear).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText)getView().findViewById(R.id.txt_fragment_workflow_tab_unit_selection_max_rent)).setText("");
				((EditText)getView().findViewById(R.id.txt_fragment_workflow_tab_unit_selection_unit)).setText("");

				// Selections are reset only on spinners that have child views, that is, spinners
				// already laid out.
				if (bedTypeSpinner.getChildCount() > 0)
					bedTypeSpinner.setSelection(0);
				if (bathTypeSpinner.getChildCount() > 0)
					bathTypeSpinner.setSelection(0);
				if (amenitiesSpinner.getChildCount() > 0)
					amenitiesSpinner.setSelection(0);

				Spinner unitTypeSpinner = (Spinner)getView().findViewById(R.id.spinner_fragment_workflow_tab_unit_selection_unit_type);
				if (unitTypeSpinner.getChildCount() > 0)
					unitTypeSpinner.setSelection(0);

				mUnitTypeFilter = "";
				mBedFilter = -1;
				mBathFilter = -1;
				mAmenitiesFilter = "";
				// Uses 0 rather than -1 for rent; both values mean "off" to every reader.
				mMaxRentFilter = 0;
				mUnitFilter = "";

				filterUnitList(mUnitTypeFilter, mBedFilter, mBathFilter, mAmenitiesFilter, mMaxRentFilter, mUnitFilter);
			}
		});
	}

	/**
	 * Distributes one set of criteria three ways: to the list adapter's asynchronous Filter, to
	 * the root, and to each unit's fit flag, which updatePins reads. Example: with no bath choice,
	 * baths -1 is sent as "-1.0".
	 */
	private void filterUnitList(String unitType, int beds, double baths, String amenities, double maxRent, String unitNumber) {
		HashMap<String, String> filterParams = new HashMap<String, String>();

		filterParams.put(UNIT_FILTER_KEY_UNIT_TYPE, unitType);
		filterParams.put(UNIT_FILTER_KEY_BEDS, Integer.toString(beds));
		filterParams.put(UNIT_FILTER_KEY_BATHS, Double.toString(baths));
		filterParams.put(UNIT_FILTER_KEY_AMENITIES, amenities);
		filterParams.put(UNIT_FILTER_KEY_MAX_RENT, Double.toString(maxRent));
		filterParams.put(UNIT_FILTER_KEY_UNIT, unitNumber);

		// The adapter is null until updateUnitList has run; a filter change before that still
		// reaches the root and the pins.
		if (mUnitListAdapter != null)
			mUnitListAdapter.getFilter().filter(Common.serialize(filterParams));

		if (mRootFragment != null)
			mRootFragment.filterUnitList(unitType, beds, baths, amenities, maxRent, unitNumber);

		// This second pass runs synchronously on the calling thread, with its own table
		// connection.
		UnitTypeTable unitTypeTable = new UnitTypeTable(getActivity());
		unitTypeTable.open();

		for (Unit unit : mUnitList) {
			boolean conditionsMatched = true;
			boolean amenityMatched = false;
			UnitType unitTypeOfUnit = null;

			if (unit != null)
				unitTypeOfUnit = unitTypeTable.getUnitTypeWithCode(unit.getUnitTypeTableKey());

			if (unit != null) {
				// The type test is skipped when the unit's type is not in the table, so such units
				// stay in. Beds apply from 0 (studios) up, so -1 means no limit; the other numeric
				// filters apply only when positive. Max rent is compared with the top of the
				// effective rent range. The unit code is a case-insensitive substring match, so
				// "12" matches "A12" and "120".
				if (((unitType.length() > 0) && (unitTypeOfUnit != null) && !unitType.equalsIgnoreCase(unitTypeOfUnit.getName())) ||
					((beds >= 0) && (beds != unit.getBedrooms())) ||
					((baths > 0) && (baths != unit.getBathrooms())) ||
					((maxRent > 0) && (maxRent < unit.getEffectiveRentMax())) ||
					((unitNumber.length() > 0) && !unit.getCode().toLowerCase(Locale.getDefault()).contains(unitNumber.toLowerCase(Locale.getDefault()))))
					conditionsMatched = false;

				if (!(amenities.length() > 0)) {
					amenityMatched = true;
				}

				if (conditionsMatched && !amenityMatched) {
					for (Amenity amenity : unit.getAmenities()) {
						if (amenities.equalsIgnoreCase(amenity.getDescription())) {
							amenityMatched = true;
							break;
						}
					}
				}

				// Units that fail are kept in the list but get no pin on the map.
				unit.setFitsFilteringParams(conditionsMatched && amenityMatched);
			}
		}
		unitTypeTable.close();
		updatePins();
	}
	
	/**
	 * Maps each unit's sitemap coordinates, which are in image pixels, to positions in the view.
	 * Example: a 1000 px wide image shown 2000 px wide gives xRatio 2, so a unit at x 300 sits at
	 * 600. With the display rectangle's left edge at -400, visiblePosLeft is 400 and the anchor
	 * lands at view x 200.
	 */
	private void updatePins() {
		// Returns early until the view exists and a sitemap bitmap is loaded.
		if ((getView() == null) || (mSitemap == null) || (mSitemap.getDrawable() == null))
			return;

		final RectF sitemapDisplayRect = mSitemap.getDisplayRect();
		int imageWidth = mSitemap.getDrawable().getIntrinsicWidth();
		int imageHeight = mSitemap.getDrawable().getIntrinsicHeight();
		float photoViewWidth = sitemapDisplayRect.right - sitemapDisplayRect.left;
		float photoViewHeight = sitemapDisplayRect.bottom - sitemapDisplayRect.top;
		float xRatio = photoViewWidth / imageWidth;
		float yRatio = photoViewHeight / imageHeight;
		float displayRatio = Math.max(xRatio, yRatio);
		// When the image is zoomed or panned, the display rectangle's left and top become
		// negative; negating them gives the offset of the visible window into the scaled image.
		final float visiblePosLeft = -sitemapDisplayRect.left;
		final float visiblePosTop = -sitemapDisplayRect.top;
		// The right and bottom bounds of the visible window are the view size added to that
		// offset.
		float visiblePosRight = mSitemap.getWidth() - sitemapDisplayRect.left;
		float visiblePosBot = mSitemap.getHeight() - sitemapDisplayRect.top;

		final RelativeLayout pinRoot = (RelativeLayout)getView().findViewById(R.id.root_fragment_workflow_tab_unit_selection_map_pins);
		// Every pin and callout is removed and the pins are rebuilt, so an open callout closes on
		// each zoom or pan.
		pinRoot.removeAllViews();

		for (final Unit unit : mUnitList) {
			if (!unit.fitsFilteringParams())
				continue;

			final float adjustedPinOriginX = unit.getSitemapOriginX() * xRatio;
			final float adjustedPinOriginY = unit.getSitemapOriginY() * yRatio;

			// Pins whose anchor falls outside the visible window are not created.
			if ((adjustedPinOriginX < visiblePosLeft) || (adjustedPinOriginX > visiblePosRight) ||
				(adjustedPinOriginY < visiblePosTop) || (adjustedPinOriginY > visiblePosBot))
				continue;

			final ImageView pin = new ImageView(getActivity());
			pin.setTag(unit);
			pin.setImageDrawable(getResources().getDrawable(R.drawable.pin));
			// Marks the pin of the root's selected unit as selected, compared by code ignoring
			// case.
			pin.setSelected((mRootFragment.getUnit() != null) ? mRootFragment.getUnit().getCode().equalsIgnoreCase(unit.getCode()) : false);
			pin.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hide any open popup box
					for (int i=0; i<pinRoot.getChildCount(); i++) {
						View childView = pinRoot.getChildAt(i);

						childView.setSelected(false);
						if (childView instanceof LinearLayout)
							pinRoot.removeView(childView);
					}
					pin.setSelected(true);

					LinearLayout infoViewRoot = new LinearLayout(getActivity());
					infoViewRoot.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_callout));
					infoViewRoot.setOrientation(LinearLayout.VERTICAL);
					// This padding is in raw pixels, unlike the dp-converted callout size of 160
					// by 80.
					infoViewRoot.setPadding(15, 10, 15, 10);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							Formatter.fromDipToPixel(getActivity(), 160),
							Formatter.fromDipToPixel(getActivity(), 80));
					infoViewRoot.setLayoutParams(params);

					// The four labels share these parameters. With height 0 and weight 1 they
					// split the callout's height equally, around a fixed 1 dp divider.
					LinearLayout.LayoutParams labelViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
					labelViewParams.weight = 1;

					// Unit label
					TextView lblUnit = new TextView(getActivity());
					lblUnit.setLayoutParams(labelViewParams);
					lblUnit.setTextColor(Color.WHITE);
					lblUnit.setTypeface(null, Typeface.BOLD);
					lblUnit.setText(getString(R.string.unit) + " " + unit.getCode());
					infoViewRoot.addView(lblUnit);

					View divider = new View(getActivity());
					divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Formatter.fromDipToPixel(getActivity(), 1)));
					divider.setBackgroundColor(Color.WHITE);
					infoViewRoot.addView(divider);

					// Beds/baths label
					TextView lblBedBath = new TextView(getActivity());
					lblBedBath.setLayoutParams(labelViewParams);
					lblBedBath.setTextColor(Color.WHITE);
					lblBedBath.setTypeface(null, Typeface.NORMAL);
					lblBedBath.setText(Integer.toString(unit.getBedrooms()) + " " + getString(R.string.beds) + " / " +
								Formatter.fromDoubleToString(unit.getBathrooms(), 1, 1) + " " + getString(R.string.baths));
					infoViewRoot.addView(lblBedBath);

					// Sq Ft label
					TextView lblSqFt = new TextView(getActivity());
					lblSqFt.setLayoutParams(labelViewParams);
					lblSqFt.setTextColor(Color.WHITE);
					lblSqFt.setTypeface(null, Typeface.NORMAL);
					lblSqFt.setText(Integer.toString(unit.getSquareFeetMin()) + " " + getString(R.string.sq_ft));
					infoViewRoot.addView(lblSqFt);

					// Rent label
					NumberFormat currencyFormatter = Formatter.getCurrencyFormatter("");
					currencyFormatter.setMaximumFractionDigits(0);
					TextView lblRent = new TextView(getActivity());
					lblRent.setLayoutParams(labelViewParams);
					lblRent.setTextColor(Color.WHITE);
					lblRent.setTypeface(null, Typeface.NORMAL);
					if (unit.getEffectiveRentMin() == unit.getEffectiveRentMax())
						lblRent.setText(currencyFormatter.format(unit.getEffectiveRentMin()));
					else
						lblRent.setText(currencyFormatter.format(unit.getEffectiveRentMin()) + " - " + currencyFormatter.format(unit.getEffectiveRentMax()));
					infoViewRoot.addView(lblRent);

					pinRoot.addView(infoViewRoot);

					// The callout is placed to the right of the pin. If it would pass the display
					// rectangle's right edge, it flips to the left. Example: with the anchor at
					// 900, a 40 px pin, a 320 px callout and the right edge at 1000, 920 + 320
					// exceeds 1000, so x becomes 900 - 20 - 320 = 560.
					float infoRootX = adjustedPinOriginX - visiblePosLeft + pin.getDrawable().getIntrinsicWidth() / 2f;
					if ((infoRootX + Formatter.fromDipToPixel(getActivity(), 160)) > sitemapDisplayRect.right)
						infoRootX = adjustedPinOriginX - visiblePosLeft - pin.getDrawable().getIntrinsicWidth() / 2f - Formatter.fromDipToPixel(getActivity(), 160);
					// The callout is placed above the pin. If that would go above the top (y below
					// 0), it starts at the anchor's own y instead.
					float infoRootY = adjustedPinOriginY - visiblePosTop - pin.getDrawable().getIntrinsicHeight() - Formatter.fromDipToPixel(getActivity(), 80);
					if (infoRootY < 0)
						infoRootY = adjustedPinOriginY - visiblePosTop;
	
					infoViewRoot.setX(infoRootX);
					infoViewRoot.setY(infoRootY);
				}
			});

			pinRoot.addView(pin);
			// Centres the pin horizontally on the anchor and lifts it by its full height, so the
			// pin's bottom edge marks the unit's spot.
			pin.setX(adjustedPinOriginX - visiblePosLeft - pin.getDrawable().getIntrinsicWidth() / 2f);
			pin.setY(adjustedPinOriginY - visiblePosTop - pin.getDrawable().getIntrinsicHeight());
		}
	}
}
