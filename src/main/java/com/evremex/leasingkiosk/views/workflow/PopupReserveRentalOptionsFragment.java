/*
 * Shows a popup listing the rentable items of one type that the current prospect may pick, and
 * lets each tap toggle an item in the guest card's selection. The three setters must be called
 * before onActivityCreated, which reads the item type, the parent fragment and the popup
 * controller. A tap adds or removes the item's code in the guest card's set for that type,
 * restyles the row directly, and hands the set to the parent through updateRentableItems. Rows
 * show the selected state by reading the same guest card set when they are drawn.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dataclasses.RentableItem;
import com.evremex.leasingkiosk.database.dataclasses.RentableItemType;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class PopupReserveRentalOptionsFragment extends Fragment implements BackKeyListener {

	private RentableItemType			mRentableItemType;
	private TabRentalOptionsFragment	mParentFragment;
	private PopupController				mPopupController;

	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}

	public void setParentFragment(TabRentalOptionsFragment frag) {
		mParentFragment = frag;
	}

	public void setRentableItemType(RentableItemType rentableItemType) {
		mRentableItemType = rentableItemType;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		return inflater.inflate(R.layout.popup_reserve_rentable_options, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Adjust popup size
		int POPUP_WIDTH = 500;
		// The popup is resized to 500 x 500 dip converted to pixels.
		int POPUP_HEIGHT = 500;

		mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(),
			POPUP_WIDTH),
			Formatter.fromDipToPixel(getActivity(), POPUP_HEIGHT));

		// Render available rentable items
		ArrayList<RentableItem> availableRentalItems = new ArrayList<RentableItem>();
		// An item is left out only when it is reserved for another prospect (a non-empty code that
		// differs, ignoring case) and its reservation has not yet ended. For example, an item
		// reserved for "P2" until tomorrow is hidden from prospect "P1", but it is listed if the
		// reservation ended yesterday, or if its reserved-for code is empty.
		for (RentableItem item : mRentableItemType.getRentableItems()) {
			if (!(item.getReservedForProspect().compareToIgnoreCase(
				mParentFragment.getRootFragment().getProspectCode()) == 0 ||
				item.getReservedForProspect().length() == 0) &&
				(item.getReservedUntil() != null && !item
					.getReservedUntil().before(Calendar.getInstance()))) {
			} else {
				availableRentalItems.add(item);
			}
		}

		ListView list = (ListView) getView().findViewById(R.id.list_popup_reserve_rentable_options);
		ListAdapter adapter = new ListAdapter(getActivity(),
			R.layout.list_item_rentable_item_reservation, availableRentalItems);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
				int position, long id) {

				// This set can be null when nothing of this type has been chosen yet; in that case
				// a new set is created below.
				HashSet<String> guestCardRentableItems = mParentFragment
					.getRootFragment()
					.getGuestCard()
					.getRentableItems(mRentableItemType.getCode());

				RentableItem rentableItem = (RentableItem) parent
					.getAdapter().getItem(position);

				// If the code is already selected, it is removed and the row is restyled as plain.
				// Otherwise it is added and the row is highlighted with its checkmark shown. The
				// row is restyled in place rather than by refreshing the adapter.
				if (rentableItem != null) {
					if (guestCardRentableItems != null
						&& guestCardRentableItems.contains(rentableItem
							.getCode())) {
						guestCardRentableItems.remove(rentableItem.getCode());
						v.setBackgroundDrawable(getResources().getDrawable(R.drawable.cell_clickable));
						v.findViewById(R.id.img_list_item_rentable_item_reservation_checkmark).setVisibility(View.INVISIBLE);
					} else {
						if (guestCardRentableItems == null)
							guestCardRentableItems = new HashSet<String>();

						guestCardRentableItems.add(rentableItem.getCode());
						v.setBackgroundColor(getResources().getColor(R.color.blue_light));
						v.findViewById(
							R.id.img_list_item_rentable_item_reservation_checkmark)
							.setVisibility(View.VISIBLE);
					}

					// After every toggle the parent receives the set, which may have just been
					// created, keyed by the type's code.
					mParentFragment.updateRentableItems(
						mRentableItemType.getCode(),
						guestCardRentableItems);
				}
			}
		});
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
		for (int n = 0; n < menu.size(); n++) {
			// Hides every menu item except the close action.
			if (menu.getItem(n).getItemId() != R.id.action_popup_close)
				menu.getItem(n).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_popup_close:
			// Pops the back stack up to and including the entry named "reserve", then hides the
			// popup.
			getFragmentManager().popBackStack("reserve",
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
			mPopupController.hidePopup();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides the popup whenever the fragment is destroyed, in addition to the close action.
		mPopupController.hidePopup();
	}

	private class ListAdapter extends ArrayAdapter<RentableItem> {

		private final ArrayList<RentableItem> mList;

		/**
		 * Keeps its own reference to the filtered list so getView can read items by position.
		 */
		public ListAdapter(Activity context, int resourceId,
			ArrayList<RentableItem> list) {
			super(context, resourceId, list);
			mList = list;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row is reused when one is given. Both branches below reset the background
			// and checkmark, so a reused row does not keep a previous item's selection.
			View v = convertView != null ? convertView : vi
				.inflate(R.layout.list_item_rentable_item_reservation, null);
			RentableItem currentItem = mList.get(position);

			if (currentItem != null) {
				// The selection is looked up with the item's rentable item type table key.
				HashSet<String> selectedItems = mParentFragment.getRootFragment().getGuestCard().getRentableItems(currentItem.getRentableItemTypeTableKey());
				if (selectedItems != null
					&& selectedItems.contains(currentItem.getCode())) {
					v.setBackgroundColor(getContext().getResources().getColor(R.color.blue_light));
					v.findViewById(
						R.id.img_list_item_rentable_item_reservation_checkmark)
						.setVisibility(View.VISIBLE);
				} else {
					v.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.cell_clickable));
					v.findViewById(
						R.id.img_list_item_rentable_item_reservation_checkmark)
						.setVisibility(View.INVISIBLE);
				}
				((TextView) v
					.findViewById(R.id.lbl_list_item_rentable_item_reservation_code))
					.setText(currentItem.getCode());
				((TextView) v
					.findViewById(R.id.lbl_list_item_rentable_item_reservation_description))
					.setText(currentItem.getDescription());
				((TextView) v
					.findViewById(R.id.lbl_list_item_rentable_item_reservation_monthly_fee))
					.setText(Formatter.getCurrencyFormatter("").format(
						currentItem.getRent()));
			}

			return v;
		}
	}

}
