/*
 * Shows a fixed sample-cheque layout in the workflow's popup area, with only a close action in the
 * menu. The PopupController must be set before the fragment reaches onActivityCreated, where it
 * sizes the popup. The controller is called again on close and on destroy to hide the popup.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;

/**
 * Popup showing a sample cheque, to tell where the routing and account numbers are printed.
 */
public class PopupBankAccountInfoFragment extends Fragment implements BackKeyListener {
	private PopupController mPopupController;

	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the framework does not call this fragment's menu callbacks, so the close
		// action would never appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.popup_bank_account_info, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The sizes 600 and 400 dp are converted to pixels for this screen's density before the
		// popup is resized.
		mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 600), Formatter.fromDipToPixel(getActivity(), 400));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hiding here covers removal by a back-stack pop as well as by the close action.
		mPopupController.hidePopup();
	}

	@Override
	public boolean onBackPressed() {
		// Returning false leaves the key to MainActivity, which then pops the back stack and so
		// removes this popup.
		return false;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.popup, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Only the close action stays visible.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getItemId() != R.id.action_popup_close)
				menu.getItem(i).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_popup_close:
			// Pops the "bank_account_info" entry and every entry above it; the name must match the
			// one used when the popup was added.
			getFragmentManager().popBackStack("bank_account_info", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			mPopupController.hidePopup();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
