/*
 * Fills the summary tab of the leasing workflow from state held by a WorkflowRootFragment:
 * property details and links, the selected unit, rental add-ons, guest-card terms, signature and
 * initials images, and a filterable list of available units. The root fragment calls the
 * package-private update methods after its data changes. Each one reads from the root and rewrites
 * the matching views, so setRootFragment and onCreateView must have run first. The unit list is a
 * ListView backed by an inner ArrayAdapter that keeps an unfiltered snapshot and a filtered copy.
 * filterUnitList packs its criteria into a string, which the adapter's Filter unpacks and applies
 * on the filter's worker thread. Taps on photos, the sitemap or the signature open popup fragments
 * in the root's popup container through the shared PopupController.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dao.UnitTypeTable;
import com.evremex.leasingkiosk.database.dataclasses.Amenity;
import com.evremex.leasingkiosk.database.dataclasses.GuestCard;
import com.evremex.leasingkiosk.database.dataclasses.Image;
import com.evremex.leasingkiosk.database.dataclasses.Property;
import com.evremex.leasingkiosk.database.dataclasses.RentableItemType;
import com.evremex.leasingkiosk.database.dataclasses.Unit;
import com.evremex.leasingkiosk.database.dataclasses.UnitType;
import com.evremex.leasingkiosk.database.dataclasses.UnitTypeConcession;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.util.SimpleDialog;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * The instance is retained across configuration changes (see onCreate), so references set through
 * the setters survive a rotation while the view itself is rebuilt.
 */
public class WorkflowSummaryFragment extends Fragment {

	//*************************************************************************************************
	// private member fields 
	//*************************************************************************************************
	
	private WorkflowRootFragment mRootFragment;
	/**
	 * Shared with every popup fragment opened from this tab; showPopup is called on it before each
	 * popup transaction is committed.
	 */
	private PopupController mPopupController;

	/**
	 * Backing list handed to each new UnitListAdapter; updateUnitList clears it and refills it
	 * from the root fragment's unit list.
	 */
	private final ArrayList<Unit> mUnitList = new ArrayList<Unit>();
	/**
	 * Bound in onCreateView; updateUnitList sets a fresh adapter on it, so that method must not
	 * run before the view exists.
	 */
	private ListView mUnitListView;
	/**
	 * Null until the first updateUnitList call, and filterUnitList does nothing while it is null.
	 */
	private UnitListAdapter mUnitListAdapter;

	//*************************************************************************************************
	// constructors
	//-------------------------------------------------------------------------------------------------
	
	public WorkflowSummaryFragment() {}

	//*************************************************************************************************
	// public methods
	//*************************************************************************************************

	public void setRootFragment(WorkflowRootFragment rootFragment) {
		// Nearly every update method dereferences this without a null check, so it must be set
		// before any of them runs.
		mRootFragment = rootFragment;
	}

	public void setPopupController(PopupController controller) {
		mPopupController = controller;
	}

	/**
	 * Does nothing while getView() is null, that is, before the view is created or after it is
	 * destroyed.
	 */
	public void hideSignatureView() {
		if(getView() != null) {
			getView().findViewById(R.id.section_fragment_workflow_tab_summary_signature).setVisibility(View.GONE);
		}
	}
	
	public void showSignatureView() {
		if(getView() != null) {
			getView().findViewById(R.id.section_fragment_workflow_tab_summary_signature).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The unit list and the summary section occupy the same space. This shows the summary and
	 * hides the list.
	 */
	public void hideAvailableUnitsView() {
		if(getView() != null) {
			getView().findViewById(R.id.list_fragment_workflow_tab_summary_unit).setVisibility(View.GONE);
			getView().findViewById(R.id.section_fragment_workflow_tab_summary).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Swaps in the unit list only when shouldShowAvailableUnitsView agrees; otherwise the current
	 * visibility is left as it is.
	 */
	public void showAvailableUnitsView() {
		if(getView() != null && shouldShowAvailableUnitsView()) {
			getView().findViewById(R.id.list_fragment_workflow_tab_summary_unit).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.section_fragment_workflow_tab_summary).setVisibility(View.GONE);
		}
	}

	// the unit list is only shown while the bottom pane shows the map in landscape orientation
	private boolean shouldShowAvailableUnitsView() {
		boolean show = false;
		// getFragmentManager() is null while the fragment is not attached, and in that case the
		// list stays hidden.
		if(getFragmentManager() != null) {
			Fragment fragment = getFragmentManager().findFragmentById(R.id.section_fragment_workflow_root_bottom);
			if(fragment != null) {
				// The instanceof test rejects any other fragment type in the bottom pane, so only
				// the unit-selection fragment can enable the list.
				if(fragment instanceof TabUnitSelectionFragment) {
					if((((TabUnitSelectionFragment)fragment).getDisplayMode() == TabUnitSelectionFragment.ViewMode.MAP) &&
							(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
						show = true;
					}
				}
			}
		} 
		return show;
	}

	/**
	 * Expects the view to exist and the root's property to be loaded. It sets the text fields,
	 * sizes the property section, loads the first property image, and wires or disables the four
	 * link buttons.
	 */
	void onPropertyInfoUpdateCompleted() {

		Property property = mRootFragment.getProperty();

		// This one flag decides both the section height and whether the photo is shown.
		boolean hasPropertyPicture = property.getPropertyImages().size() > 0;

		((TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_summary_property_name)).setText(property.getName());
		((TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_summary_property_address)).setText(property.getAddressLine1());

		String addressLine = Formatter.buildAddressCityLine(property.getCity(), property.getState(), property.getZipCode());
		((TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_summary_property_city)).setText(addressLine);

		ImageView imgLeasingPropertyPhoto = (ImageView)getView().findViewById(R.id.img_fragment_workflow_tab_summary_property);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)getView().findViewById(R.id.section_fragment_workflow_tab_summary_property).getLayoutParams();
		// The property section is 220 dip tall when there is a picture and 150 dip when there is
		// none.
		params.height = Formatter.fromDipToPixel(getActivity(), hasPropertyPicture ? 220 : 150);
		
		imgLeasingPropertyPhoto.setVisibility(property.getPropertyImages().size() > 0 ? View.VISIBLE : View.GONE);
		if(hasPropertyPicture) {
			Image image = property.getPropertyImages().get(0);
			if(image != null) {
				// A non-empty URL takes precedence and is fetched by a task into the view. Only
				// when the URL is empty is the inline data decoded, bounded to 150 by 150 dip.
				if(image.getUrl().length() > 0) {
					new Common.FetchImageFromUrlTask(getActivity(), image.getUrl(), imgLeasingPropertyPhoto, null).execute();
				} else {
					if(image.getData().length() > 0) {
						imgLeasingPropertyPhoto.setImageBitmap(
								Common.decodeBitmap(
										getActivity(), 
										image.getData(), 
										Formatter.fromDipToPixel(getActivity(), 150), 
										Formatter.fromDipToPixel(getActivity(), 150)
								));
					}
				}
			}
		}

		View sectionGallery = getView().findViewById(R.id.btn_fragment_workflow_tab_summary_gallery);
		// The listener captures this Property object, so a later property update must call this
		// method again to rebind the gallery.
		if(property.getPropertyImages().size() > 0) {
			sectionGallery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mPopupController.showPopup();
					PopupPhotoFragment photoFragment = new PopupPhotoFragment();
					photoFragment.setPopupController(mPopupController);
					photoFragment.setPhotos(property.getPropertyImages());
					photoFragment.setProperty(property);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					// The popup replaces whatever is in the root's popup container and is pushed
					// on the back stack, so Back closes it.
					transaction.replace(R.id.popup_fragment_workflow_root, photoFragment, PopupPhotoFragment.FRAGMENT_NAME);
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					transaction.addToBackStack(PopupPhotoFragment.FRAGMENT_NAME);
					transaction.commit();
				}
			});
		}
		else {
			// With no images the listener is cleared and the button is disabled, so a listener
			// bound by an earlier call does not stay active.
			sectionGallery.setOnClickListener(null);
			sectionGallery.setSelected(true);
			sectionGallery.setEnabled(false);
		}

		View sectionBrochure = getView().findViewById(R.id.btn_fragment_workflow_tab_summary_brochure);
		// A brochure link is offered only for a non-empty URL. A tap first asks for confirmation,
		// and OK hands the URL to whatever activity handles ACTION_VIEW for it.
		if(property.getBrochureUrl().length() > 0) {
			sectionBrochure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SimpleDialog.createWarningDialog(
							getActivity(), 
							"", 
							getString(R.string.dialog_opne_brochure_in_browser), 
							getString(R.string.ok), 
							getString(R.string.cancel), 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(property.getBrochureUrl())));
								}
							}, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}
					);
				}
			});
		}
		else
		{
			sectionBrochure.setOnClickListener(null);
			sectionBrochure.setSelected(true);
			sectionBrochure.setEnabled(false);
		}

		View sectionHomepage = getView().findViewById(R.id.btn_fragment_workflow_tab_summary_homepage);
		// Same confirm-then-open pattern as the brochure, using the homepage URL instead.
		if(property.getHomepageUrl().length() > 0) {
			sectionHomepage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SimpleDialog.createWarningDialog(
							getActivity(), 
							"", 
							getString(R.string.dialog_open_homepage_in_broser), 
							getString(R.string.ok), 
							getString(R.string.cancel), 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(property.getHomepageUrl())));
								}
							}, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}
					);
				}
			});
		}
		else
		{
			sectionHomepage.setOnClickListener(null);
			sectionHomepage.setSelected(true);
			sectionHomepage.setEnabled(false);
		}

		View sectionSitemap = getView().findViewById(R.id.btn_fragment_workflow_tab_summary_map);
		// The sitemap popup receives only the sitemap URL, not the Property itself.
		if(property.getSitemapImageUrl().length() > 0) {
			sectionSitemap.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mPopupController.showPopup();
					PopupSitemapImageFragment popupFragment = new PopupSitemapImageFragment();
					popupFragment.setPopupController(mPopupController);
					popupFragment.setSitemapUrl(property.getSitemapImageUrl());
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.popup_fragment_workflow_root, popupFragment, PopupPhotoFragment.FRAGMENT_NAME);
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					transaction.addToBackStack("popup_sitemap_image");
					transaction.commit();
				}
			});
		}
		else
		{
			sectionSitemap.setOnClickListener(null);
			sectionSitemap.setSelected(true);
			sectionSitemap.setEnabled(false);
		}
	}

	/**
	 * Clears all five labels when the root has no unit; otherwise it fills them from the unit and
	 * its unit type.
	 */
	void onUnitSelected() {

		TextView lblUnitCode = (TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_summary_unit);
		TextView lblUnitType = (TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_summary_unit_type);
		TextView lblBedBath = (TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_summary_bed_bath);
		TextView lblArea = (TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_summary_area);
		TextView lblDeposit = (TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_summary_deposit);

		if(mRootFragment.getUnit() != null) {
			// The unit type name comes from a database lookup by the unit's type key. The table is
			// opened and closed around this single query, and a missing row leaves the label
			// empty.
			UnitTypeTable unitTypeTable = new UnitTypeTable(getActivity());
			unitTypeTable.open();
			UnitType unitType = unitTypeTable.getUnitTypeWithCode(mRootFragment.getUnit().getUnitTypeTableKey());
			unitTypeTable.close();
			lblUnitType.setText(unitType != null ? unitType.getName() : "");
			lblUnitCode.setText(mRootFragment.getUnit().getCode());
			// Shown when either count is positive. For example, 2 bedrooms and 1.5 baths give "2 /
			// " followed by 1.5 as formatted by Formatter.fromDoubleToString.
			if(mRootFragment.getUnit().getBedrooms() > 0 || mRootFragment.getUnit().getBathrooms() > 0.0) {
				lblBedBath.setText(new StringBuilder()
						.append(mRootFragment.getUnit().getBedrooms())
						.append(" / ")
						.append(Formatter.fromDoubleToString(mRootFragment.getUnit().getBathrooms(), 1, 1))
						.toString());
			}
			else {
				lblBedBath.setText("");
			}
			// Either bound being positive shows the area, but only the minimum is printed. For
			// example, a minimum of 850 and a maximum of 900 show "850 " plus the sq-ft label.
			if(mRootFragment.getUnit().getSquareFeetMin() > 0 || mRootFragment.getUnit().getSquareFeetMax() > 0) {
				lblArea.setText(new StringBuilder()
				.append(mRootFragment.getUnit().getSquareFeetMin())
				.append(" ")
				.append(getString(R.string.sq_ft))
				.toString());
			}
			else
			{
				lblArea.setText("");
			}
			
			// A zero or negative deposit leaves the label empty. Positive values are formatted as
			// currency with fraction digits capped at zero, so 500.0 prints without cents.
			if(mRootFragment.getUnit().getDeposit() > 0.0) {
				NumberFormat numFormat = Formatter.getCurrencyFormatter("");
				numFormat.setMaximumFractionDigits(0);
				lblDeposit.setText(numFormat.format(mRootFragment.getUnit().getDeposit()));	
			}
			else
			{
				lblDeposit.setText("");
			}
		}
		else {
			lblUnitCode.setText("");
			lblUnitType.setText("");
			lblBedBath.setText("");
			lblArea.setText("");
			lblDeposit.setText("");
		}
	}

	/**
	 * Rebuilds the adapter from a fresh copy of the root's units, which also drops any filter
	 * applied to the previous adapter. The new adapter takes its snapshot of mUnitList in its
	 * constructor.
	 */
	void updateUnitList() {
		mUnitList.clear();
		mUnitList.addAll(mRootFragment.getUnitList());

		mUnitListAdapter = new UnitListAdapter(
				getActivity(), 
				R.layout.list_item_unit_compact, 
				mUnitList);

		mUnitListView.setAdapter(mUnitListAdapter);
	}

	// the filter parameters are passed to the adapter's filter as a serialized map
	void filterUnitList(String unitTypeName, int beds, double baths, String amenities, double maxRent, String unitSearchStr) {
		// The keys must match those read in UnitListItemFilter.performFiltering. Numbers travel as
		// strings and are parsed back there.
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("UnitType", unitTypeName);
		parameters.put("Beds", Integer.toString(beds));
		parameters.put("Baths", Double.toString(baths));
		parameters.put("Amenities", amenities);
		parameters.put("MaxRent", Double.toString(maxRent));
		parameters.put("Unit", unitSearchStr);
		// Filter.filter queues the work, so the visible list changes only when publishResults
		// runs.
		if(mUnitListAdapter != null) {
			mUnitListAdapter.getFilter().filter(Common.serialize(parameters));
		}
	}

	/**
	 * Removes all views and rebuilds the rental-options section on every call, so calling it again
	 * leaves no duplicate rows.
	 */
	void onRentableItemTypeUpdateCompleted() {

		// Maps item-type codes to the chosen quantities. Only entries with a quantity above zero
		// produce rows.
		HashMap<String, Integer> rentableItemTypeQty = mRootFragment.getRentableItemTypeQty();

		LinearLayout sectionRentalOptions = (LinearLayout)getView().findViewById(R.id.root_fragment_workflow_tab_summary_rental_options);
		sectionRentalOptions.removeAllViews();

		ArrayList<RentableItemType> originalRentableItemTypeList = mRootFragment.getRentableItemTypes();
		// The sort only affects which matching type the lookup below finds first. The rows
		// themselves follow the quantity map's key order.
		Collections.sort(originalRentableItemTypeList, new RentableItemType.RentableItemTypeComparator());

		NumberFormat numFormat = Formatter.getCurrencyFormatter("");
		numFormat.setMaximumFractionDigits(0);

		for(String key : rentableItemTypeQty.keySet()) {
			int quantity = rentableItemTypeQty.get(key);
			if(quantity > 0) {

				// Codes match ignoring case. If no type matches, the blank RentableItemType
				// created here supplies the description and rent.
				RentableItemType item = new RentableItemType();
				for(RentableItemType it : originalRentableItemTypeList) {
					if(it.getCode().equalsIgnoreCase(key)) {
						item = it;
						break;
					}
				}

				// Each item gets a separator line, 1 dip high, above its row.
				LinearLayout.LayoutParams lblSeparatorParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						Formatter.fromDipToPixel(getActivity(), 1));
				View lblSeparator = new View(getActivity());
				lblSeparator.setBackgroundColor(getResources().getColor(R.color.gray_light));
				lblSeparator.setLayoutParams(lblSeparatorParams);
				sectionRentalOptions.addView(lblSeparator);

				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT);

				LinearLayout sectionItemType = new LinearLayout(getActivity());
				sectionItemType.setOrientation(LinearLayout.HORIZONTAL);
				sectionItemType.setLayoutParams(rowParams);
				sectionItemType.setPadding(5, 5, 5, 5);

				// The description and the price share the row 2:1 by weight. Their width is zero
				// so that the weights alone divide the space.
				LinearLayout.LayoutParams itemTypeDescParams = new LinearLayout.LayoutParams(
						0, 
						LinearLayout.LayoutParams.WRAP_CONTENT,
						2.0f);

				TextView lblItemTypeDescription = new TextView(getActivity());
				lblItemTypeDescription.setTextColor(Color.BLACK);
				lblItemTypeDescription.setTypeface(null, Typeface.BOLD);
				lblItemTypeDescription.setText(String.format("%s (%d)", item.getDescription(), quantity));
				lblItemTypeDescription.setLayoutParams(itemTypeDescParams);
				sectionItemType.addView(lblItemTypeDescription);

				LinearLayout.LayoutParams qtyParams = new LinearLayout.LayoutParams(
						0, 
						LinearLayout.LayoutParams.WRAP_CONTENT,
						1.0f);

				TextView lblQty = new TextView(getActivity());
				lblQty.setTextColor(getResources().getColor(R.color.blue_light));
				lblQty.setTypeface(null, Typeface.NORMAL);
				// Total rent for the item. For example, a quantity of 2 at a rent of 45 shows 90,
				// formatted with no fraction digits.
				lblQty.setText(numFormat.format(quantity * item.getRent()));
				lblQty.setGravity(Gravity.RIGHT);
				lblQty.setLayoutParams(qtyParams);
				sectionItemType.addView(lblQty);

				sectionRentalOptions.addView(sectionItemType);

				// Under the row, the specific items chosen on the guest card for this type are
				// listed, sorted and comma-joined, so codes P2 and P1 become "P1, P2". Nothing is
				// added when that list is null or empty.
				if(mRootFragment.getGuestCard().getRentableItems(item.getCode()) != null){
					StringBuilder strBuilder = new StringBuilder();
					ArrayList<String> itemSelectionList = new ArrayList<String>(mRootFragment.getGuestCard().getRentableItems(item.getCode()));
					Collections.sort(itemSelectionList);
					for(String code : itemSelectionList) {
						if(strBuilder.toString().length() > 0) {
							strBuilder.append(", ");
						}
						strBuilder.append(code);
					}
					if(strBuilder.toString().length() > 0) {
						TextView lblItemDescription = new TextView(getActivity());
						lblItemDescription.setPadding(15, 5, 15, 5);
						lblItemDescription.setTextColor(getResources().getColor(R.color.gray_dark));
						lblItemDescription.setTypeface(null, Typeface.NORMAL);
						lblItemDescription.setText(strBuilder.toString());
						lblItemDescription.setLayoutParams(rowParams);
						sectionRentalOptions.addView(lblItemDescription);
					}
				}
			}
		}
	}

	/**
	 * Does nothing without a guest card; otherwise it fills in the move-in date, lease term and
	 * rent.
	 */
	void onGuestCardInfoUpdateCompleted() {
		GuestCard guestCard = mRootFragment.getGuestCard();
		if(guestCard != null) {
			String strMoveInDate = Formatter.fromCalendarToString(guestCard.getExpectedMoveInDate());
			((TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_summary_move_in)).setText(strMoveInDate);

			TextView lblLeaseTerm = (TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_summary_lease_term);
			// Term wording: 12 gives "12 " plus the plural month string, 1 gives the singular, and
			// 0 or less leaves the label empty.
			if(guestCard.getLeaseTerm() > 1) {
				lblLeaseTerm.setText(new StringBuilder()
					.append(guestCard.getLeaseTerm())
					.append(" ")
					.append(getString(R.string.months))
					.toString());
			}
			else if(guestCard.getLeaseTerm() == 1) {
				lblLeaseTerm.setText(new StringBuilder()
				.append(guestCard.getLeaseTerm())
				.append(" ")
				.append(getString(R.string.month))
				.toString());
			}
			else {
				lblLeaseTerm.setText("");
			}
			
			TextView lblRent = (TextView)getView().findViewById(R.id.lbl_fragment_workflow_tab_summary_rent);
			// Rent is shown only once the guest card has a non-empty selected unit code.
			if(guestCard.getSelectedUnitCode() != null && guestCard.getSelectedUnitCode().length() != 0) {
				// A quoted rent of exactly 0.0 is treated as none quoted, so the root unit's
				// effective rent is shown instead. For example, 1200 and 1350 give "1200 - 1350"
				// in currency form, and a single amount appears when min equals max.
				if(guestCard.getQuotedRent() == 0.0) {
					NumberFormat numFormat = Formatter.getCurrencyFormatter("");
					numFormat.setMaximumFractionDigits(0);
					if(mRootFragment.getUnit().getEffectiveRentMin() == mRootFragment.getUnit().getEffectiveRentMax()) {
						lblRent.setText(String.format("%s", numFormat.format(mRootFragment.getUnit().getEffectiveRentMin())));
					}
					else {
						lblRent.setText(String.format("%s - %s", 
								numFormat.format(mRootFragment.getUnit().getEffectiveRentMin()),
								numFormat.format(mRootFragment.getUnit().getEffectiveRentMax())));
					}
				}
				else {
					// A quoted rent keeps the currency formatter's own fraction digits, unlike the
					// whole-number range above.
					lblRent.setText(Formatter.getCurrencyFormatter("").format(guestCard.getQuotedRent()));
				}
			}
			else {
				lblRent.setText("");
			}
		}
	}

	/**
	 * Makes the signature section visible and shows the stored signature, bounded to 180 by 70
	 * dip. Expects non-null signature data; an empty string clears the image to transparent.
	 */
	void updateSignature() {

		getView().findViewById(R.id.section_fragment_workflow_tab_summary_signature).setVisibility(View.VISIBLE);

		String strSignatureImage = mRootFragment.getSignatureData();
		ImageView imgSignatureImage = (ImageView)getView().findViewById(R.id.img_fragment_workflow_tab_summary_signature);
		if(strSignatureImage.length() > 0) {

			Bitmap imgSignature = Common.decodeBitmap(
					getActivity(),
					strSignatureImage,
					Formatter.fromDipToPixel(getActivity(), 180),
					Formatter.fromDipToPixel(getActivity(), 70));

			// If decoding yields null, the previous image stays, but the tap handler is still
			// attached.
			if(imgSignature != null)
				imgSignatureImage.setImageBitmap(imgSignature);
			// Opens the lease-signature popup in view mode in the root's popup container, tagged
			// and stacked as "lease_signature".
			imgSignatureImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mPopupController.showPopup();
					PopupLeaseSignatureFragment popupFragment = new PopupLeaseSignatureFragment();
					popupFragment.setRootFragment(mRootFragment);
					popupFragment.setPopupController(mPopupController);
					// The signature popup can be edited only while the lease document is unsigned.
					popupFragment.setIsEditable(!mRootFragment.isLeaseDocSigned());
					popupFragment.setIsInViewMode(true);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.popup_fragment_workflow_root, popupFragment, "lease_signature");
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					transaction.addToBackStack("lease_signature");
					transaction.commit();
				}
			});
		}
		else
			imgSignatureImage.setImageResource(android.R.color.transparent);
	}

	/**
	 * Same flow as updateSignature but for the initials image, bounded to 65 by 50 dip. It opens
	 * the same signature popup with the same editability rule.
	 */
	void updateInitials() {
		getView().findViewById(R.id.section_fragment_workflow_tab_summary_signature).setVisibility(View.VISIBLE);
		String strInitialsImage = mRootFragment.getInitialsData();
		ImageView imgInitialsImage = (ImageView)getView().findViewById(R.id.img_fragment_workflow_tab_summary_initials);
		if(strInitialsImage.length() > 0) {
			Bitmap imgInitials = Common.decodeBitmap(
					getActivity(), 
					strInitialsImage, 
					Formatter.fromDipToPixel(getActivity(), 65), 
					Formatter.fromDipToPixel(getActivity(), 50));
			if(imgInitials != null)
				imgInitialsImage.setImageBitmap(imgInitials);
			imgInitialsImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					mPopupController.showPopup();
					PopupLeaseSignatureFragment popupFragment = new PopupLeaseSignatureFragment();
					popupFragment.setRootFragment(mRootFragment);
					popupFragment.setPopupController(mPopupController);
					popupFragment.setIsEditable(!mRootFragment.isLeaseDocSigned());
					popupFragment.setIsInViewMode(true);
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.replace(R.id.popup_fragment_workflow_root, popupFragment, "lease_signature");
					transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					transaction.addToBackStack("lease_signature");
					transaction.commit();
				}
			});
		}
		else {
			imgInitialsImage.setImageResource(android.R.color.transparent);
		}
	}

	//*************************************************************************************************
	// Fragment methods 
	//-------------------------------------------------------------------------------------------------

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is kept across configuration changes, so fields set by the root survive
		// while onCreateView runs again for the new view.
		setRetainInstance(true);
		setHasOptionsMenu(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_workflow_tab_summary, null);

		//*************************************************************************************************
		// Unit list
		//-------------------------------------------------------------------------------------------------

		mUnitListView = (ListView)rootView.findViewById(R.id.list_fragment_workflow_tab_summary_unit);
		// A tap makes the tapped unit the root's current unit, then restyles the rows directly for
		// immediate feedback. getView applies the same styling from the root's unit whenever rows
		// are rebound.
		mUnitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// getItem is the adapter's override, so the position indexes the filtered list.
				mRootFragment.setUnit((Unit)parent.getAdapter().getItem(position));

				// Only rows currently attached to the ListView are children. Resetting them clears
				// the highlight and hides the action buttons on every visible row before the
				// tapped row is marked.
				for(int i = 0; i < parent.getChildCount(); i++) {
					final View v = parent.getChildAt(i);
					v.setBackgroundResource(R.drawable.cell_clickable_transparent);
					v.findViewById(R.id.section_list_item_unit_compact_buttons).setVisibility(View.INVISIBLE);
				}
				view.setBackgroundColor(getResources().getColor(R.color.semi_transparent_blue));
				view.findViewById(R.id.section_list_item_unit_compact_buttons).setVisibility(View.VISIBLE);
			}
		});

		return rootView;
	}

	//*************************************************************************************************
	// UnitListAdapter
	//-------------------------------------------------------------------------------------------------

	private class UnitListAdapter extends ArrayAdapter<Unit> {

		/**
		 * Snapshot of the units given at construction. Every filter pass starts from it, so
		 * successive filters never narrow each other.
		 */
		private final ArrayList<Unit> mOriginalList = new ArrayList<Unit>();
		/**
		 * What the list displays. getCount and getItem read from this list, not from the
		 * ArrayAdapter's own list.
		 */
		private final ArrayList<Unit> mFilteredList = new ArrayList<Unit>();

		/**
		 * This single filter instance is returned by every getFilter call.
		 */
		private final UnitListItemFilter mTextFilter = new UnitListItemFilter();

		public UnitListAdapter(Context context, int textViewResourceId, ArrayList<Unit> item) {
			// The ArrayAdapter base also receives the list, but the overrides below make
			// mFilteredList the one the ListView sees.
			super(getActivity(), textViewResourceId, item);
			mOriginalList.addAll(item);          
			mFilteredList.addAll(item);
		}

		@Override
		public int getCount() {
			return mFilteredList.size();
		}

		@Override
		public Unit getItem(int position) {
			Unit item = null;
			// Out-of-range positions return null instead of throwing.
			if(position >= 0 && position < mFilteredList.size()) {
				item = mFilteredList.get(position);
			}
			return item;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = convertView;

			if(v != null){
				v = convertView;
			}
			else {
				v = vi.inflate(R.layout.list_item_unit_compact, parent, false);
			}
			v.setSelected(false);
			// The position is bounded by getCount, so it indexes mFilteredList directly.
			final Unit individual = mFilteredList.get(position);
			if (individual != null) {

				String strBedBath = new StringBuilder()
				.append(Integer.toString(individual.getBedrooms()))
				.append(" ")
				.append(getString(R.string.beds))
				.append(" / ")
				.append(Formatter.fromDoubleToString(individual.getBathrooms(), 1, 1))
				.append(" ")
				.append(getString(R.string.baths))
				.toString();

				// Rent and deposit in this row are shown as currency with no fraction digits.
				NumberFormat numFormat = Formatter.getCurrencyFormatter("");
				numFormat.setMaximumFractionDigits(0);

				((TextView)v.findViewById(R.id.lbl_list_item_unit_compact_unit)).setText(new StringBuilder()
				.append(getString(R.string.unit))
				.append(" ")
				.append(individual.getCode()).toString());

				((TextView)v.findViewById(R.id.lbl_list_item_unit_compact_beds_baths)).setText(strBedBath);
				((TextView)v.findViewById(R.id.lbl_list_item_unit_compact_sq_ft)).setText(new StringBuilder()
					.append(Integer.toString(individual.getSquareFeetMin()))
					.append(" ")
					.append(getString(R.string.sq_ft))
					.toString());
				((TextView)v.findViewById(R.id.lbl_list_item_unit_compact_deposit)).setText(": " + numFormat.format(individual.getDeposit()));

				// Shows a single amount when the effective rent has no range, and "min - max"
				// otherwise.
				if(individual.getEffectiveRentMin() == individual.getEffectiveRentMax()) {
					((TextView)v.findViewById(R.id.lbl_list_item_unit_compact_rent)).setText(numFormat.format(individual.getEffectiveRentMin()));
				}
				else {
					((TextView)v.findViewById(R.id.lbl_list_item_unit_compact_rent)).setText(new StringBuilder()
							.append(numFormat.format(individual.getEffectiveRentMin()))
							.append(" - ")
							.append(numFormat.format(individual.getEffectiveRentMax()))
							.toString());
				}

				StringBuilder availableDate = new StringBuilder(getString(R.string.available) + " ");
				// A made-ready date still in the future is printed. A past or current date, or a
				// value that is not a Calendar, reads as available now.
				if(Calendar.getInstance().before(individual.getMadeReadyDate())) {
					availableDate.append(Formatter.fromCalendarToString(individual.getMadeReadyDate()));
				}
				else {
					availableDate.append(getString(R.string.now));
				}
				((TextView)v.findViewById(R.id.lbl_list_item_unit_compact_availability)).setText(availableDate.toString());

				// Each bound row opens the table, does one lookup and closes it, to collect the
				// unit type's concession descriptions.
				UnitTypeTable unitTypeTable = new UnitTypeTable(getActivity());
				unitTypeTable.open();
				UnitType unitType = unitTypeTable.getUnitTypeWithCode(individual.getUnitTypeTableKey());
				unitTypeTable.close();
				// Stays empty when the type or its concessions are missing, which hides the
				// specials button.
				final ArrayList<String> specials = new ArrayList<String>(); 
				if(unitType != null) {
					if(unitType.getUnitTypeConcessions() != null) {
						for(UnitTypeConcession concession : unitType.getUnitTypeConcessions()) {
							specials.add(concession.getDescription());
						}
					}
				}

				ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_spinner_item, specials);

				spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				final Spinner spinnerSpecials = (Spinner)v.findViewById(R.id.spinner_list_item_unit_compact_specials);
				spinnerSpecials.setAdapter(spinnerArrayAdapter);

				View sectionSpecials = v.findViewById(R.id.btn_list_item_unit_compact_specials);
				sectionSpecials.setVisibility(specials.size() > 0 ? View.VISIBLE : View.GONE);
				// The visible button opens the spinner's drop-down by simulating a click on the
				// spinner.
				sectionSpecials.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(specials.size() > 0) {
							spinnerSpecials.performClick();
						}
					}
				});

				final ArrayList<String> amenities = new ArrayList<String>(); 
				// Each amenity's description becomes one drop-down entry; an empty list hides the
				// amenities button.
				for(Amenity amenity : individual.getAmenities()) {
					amenities.add(amenity.getDescription());
				}

				ArrayAdapter<String> amenitiesAdapter = new ArrayAdapter<String>(
						getActivity(), android.R.layout.simple_spinner_item, amenities);

				amenitiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				final Spinner spinnerAmenities = (Spinner)v.findViewById(R.id.spinner_list_item_unit_compact_amenities);
				spinnerAmenities.setAdapter(amenitiesAdapter);

				View sectionAmenities = v.findViewById(R.id.btn_list_item_unit_compact_amenities);
				sectionAmenities.setVisibility(amenities.size() > 0 ? View.VISIBLE : View.GONE);
				sectionAmenities.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						spinnerAmenities.performClick();
					}
				});

				ImageView imgPhoto = (ImageView)v.findViewById(R.id.img_list_item_unit_compact_photo);
				// The photo, background and scale type are reset before loading, and a fetch still
				// running for the unit the row showed before is cancelled, so a recycled row never
				// shows the previous unit's picture.
				if (imgPhoto.getTag() instanceof Common.FetchImageFromUrlTask)
					((Common.FetchImageFromUrlTask)imgPhoto.getTag()).cancel(true);
				imgPhoto.setTag(null);
				v.findViewById(R.id.progressbar_list_item_unit_compact_photo).setVisibility(View.GONE);
				imgPhoto.setBackgroundDrawable(null);
				imgPhoto.setImageResource(android.R.color.transparent);
				imgPhoto.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				// Inline image data takes precedence over the URL here, the reverse of the
				// property photo. Data is decoded to fit 40 by 40 dip. If the image has neither
				// data nor a URL, the view stays transparent.
				if(individual.getUnitImages().size() > 0) {
					Image image = individual.getUnitImages().get(0);
					int padding = Formatter.fromDipToPixel(getActivity(), 1);

					if(image.getData().length() > 0) {

						imgPhoto.setImageBitmap(
								Common.decodeBitmap(
										getActivity(), 
										image.getData(), 
										Formatter.fromDipToPixel(getActivity(), 40), 
										Formatter.fromDipToPixel(getActivity(), 40)
								));
						imgPhoto.setBackgroundResource(R.drawable.cell_clickable_transparent);
						imgPhoto.setPadding(padding, padding, padding, padding);
					}
					else if(image.getUrl().length() > 0) {
						final ProgressBar progressbar = (ProgressBar)v.findViewById(R.id.progressbar_list_item_unit_compact_photo);
						// The value returned by execute() is kept as the tag, which the instanceof
						// check above cancels when this row is rebound. The progress bar is passed
						// to the task.
						imgPhoto.setTag(new Common.FetchImageFromUrlTask(getActivity(), image.getUrl(), imgPhoto, progressbar).execute());
						imgPhoto.setBackgroundResource(R.drawable.cell_clickable_transparent);
						imgPhoto.setPadding(padding, padding, padding, padding);
					}
				}
				else {
					// Units without any image get the placeholder drawable.
					imgPhoto.setImageResource(R.drawable.ic_unit_photo_placeholder);
				}

				// The listener is set on every bind but opens the photo popup only when the unit
				// has images. Unlike the property gallery, no Property is passed to the popup.
				imgPhoto.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(individual.getUnitImages().size() > 0) {
							mPopupController.showPopup();
							PopupPhotoFragment photoFragment = new PopupPhotoFragment();
							photoFragment.setPopupController(mPopupController);
							photoFragment.setPhotos(individual.getUnitImages());
							FragmentTransaction transaction = getFragmentManager().beginTransaction();
							transaction.replace(R.id.popup_fragment_workflow_root, photoFragment, PopupPhotoFragment.FRAGMENT_NAME);
							transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							transaction.addToBackStack(PopupPhotoFragment.FRAGMENT_NAME);
							transaction.commit();
						}
					}
				});

				// Unit codes are compared with the root's current unit ignoring case, so the
				// highlight survives filtering and row recycling.
				boolean isSelectedUnit = false;
				if(mRootFragment.getUnit() != null) {
					isSelectedUnit = mRootFragment.getUnit().getCode().equalsIgnoreCase(individual.getCode());
				}

				v.findViewById(R.id.section_list_item_unit_compact_buttons).setVisibility(isSelectedUnit ? View.VISIBLE : View.INVISIBLE);
				if(isSelectedUnit) {
					v.setBackgroundColor(getResources().getColor(R.color.semi_transparent_blue));
				}
				else {	
					v.setBackgroundResource(R.drawable.cell_clickable_transparent);
				}
			}
			return v;
		}

		@Override
		public Filter getFilter() {
			return mTextFilter;
		}

		private class UnitListItemFilter extends Filter {

			@SuppressWarnings("unchecked")
			@Override
			protected FilterResults performFiltering(CharSequence prefix) {

				FilterResults results = new FilterResults();
				ArrayList<Unit> filteredItems = new ArrayList<Unit>();

				// The prefix is the string built by filterUnitList. If it deserializes to null,
				// every criterion keeps its default and all non-null units pass.
				HashMap<String, String> filter = (HashMap<String, String>)Common.deserialize(prefix.toString());

				int beds = -1;
				double baths = 0.0;
				double maxRent = 0.0;
				String amenities = "";
				String unitCode = "";
				String unitType = "";

				if(filter != null) {

					// A missing or unparsable value leaves the default of 0 (beds -1), which switches
					// that criterion off. The same happens for "-1" beds and "0.0", which
					// filterUnitList sends when no beds, baths or rent limit is chosen.
					try {
						beds = Integer.parseInt(filter.get("Beds"));
					} catch(Exception e) {}

					try {
						baths = Double.parseDouble(filter.get("Baths"));
					} catch(Exception e){}

					try {
						maxRent = Double.parseDouble(filter.get("MaxRent"));
					} catch(Exception e){}

					// Missing text criteria become empty strings so that the length checks below
					// can switch them off.
					amenities = filter.get("Amenities");
					if(amenities == null) 
						amenities = ""; 

					unitCode = filter.get("Unit");
					if(unitCode == null)
						unitCode = "";

					unitType = filter.get("UnitType");
					if(unitType == null)
						unitType = "";
				}

				// One table connection serves every type lookup in the loop and is closed after
				// it.
				UnitTypeTable unitTypeTable = new UnitTypeTable(getActivity());
				unitTypeTable.open();

				for (int i = 0; i < mOriginalList.size(); i++) {
					boolean conditionsMatched = true;
					// Starts false and is set only by the amenity check below.
					boolean amenityMatched = false;

					Unit individual = mOriginalList.get(i);

					UnitType searchUnitType = null;
					if(individual != null)
						searchUnitType = unitTypeTable.getUnitTypeWithCode(individual.getUnitTypeTableKey());

					if(individual != null) {

						// Java binds && tighter than ||, so each clause reads "criterion is set
						// and the unit misses it". A zero or empty value, or beds of -1, turns a
						// criterion off. A unit whose type lookup returns null never fails the
						// type criterion. Rent is checked against the top of the unit's effective
						// range, so maxRent 1300 drops a unit priced 1200 - 1350.
						if(unitType.length() > 0 && (searchUnitType != null && !unitType.equalsIgnoreCase(searchUnitType.getName())) ||
								beds >= 0 && beds != individual.getBedrooms() || 
								baths > 0 && baths != individual.getBathrooms() ||
								maxRent > 0 && maxRent < individual.getEffectiveRentMax() ||
								unitCode.length() > 0 && 
								!individual.getCode().toLowerCase(Locale.getDefault()).contains(unitCode.toLowerCase(Locale.getDefault()))) {
							conditionsMatched = false;
						}

						// An empty amenity criterion matches every unit. Otherwise one of the
						// unit's amenity descriptions must equal it ignoring case, with no
						// substring match, and the scan is skipped for units that already failed.
						if(amenities.length() <= 0) {
							amenityMatched = true;
						}
						else {
							if(conditionsMatched) {
								for(Amenity amenity : individual.getAmenities()) {
									if(amenities.equalsIgnoreCase(amenity.getDescription())) {
										amenityMatched = true;
										break;
									}
								}
							}
						}

						if(conditionsMatched && amenityMatched) {
							filteredItems.add(individual);
						}
					}
				}

				unitTypeTable.close();

				results.values = filteredItems;
				results.count = filteredItems.size();

				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence prefix, FilterResults results) {
				// Runs on the UI thread. It replaces the displayed list with the new matches and
				// refreshes the ListView.
				mFilteredList.clear();
				mFilteredList.addAll((ArrayList<Unit>)results.values);		
				notifyDataSetChanged();            
			}
		}
	}
}
