/*
 * Captures a signature and initials on two drawing views, or shows previously saved ones as
 * images. The view-mode and editable flags, set before the view is created, choose the buttons.
 * Capture mode offers Clear and Save, and view mode offers Close plus Reset when editable. Save
 * encodes both drawings and stores them on the root fragment, and view mode decodes them back from
 * it. Reset asks the root to discard them and switches this popup into capture mode in place.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.util.SimpleDialog;
import com.evremex.leasingkiosk.widget.signatureview.SignatureView;

public class PopupLeaseSignatureFragment extends Fragment implements
		BackKeyListener {

	private PopupController mPopupController;

	private WorkflowRootFragment mRootFragment;

	/**
	 * Only affects whether Reset appears in view mode.
	 */
	private boolean mIsEditable = true;

	private boolean mIsInViewMode = false;

	public void setIsEditable(boolean isEditable) {
		mIsEditable = isEditable;
	}

	public void setIsInViewMode(boolean inViewMode) {
		mIsInViewMode = inViewMode;
	}

	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}

	public void setRootFragment(WorkflowRootFragment fragment) {
		mRootFragment = fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Sizes the popup to 720 by 270 dp.
		int desireWidth = Formatter.fromDipToPixel(getActivity(), 720);
		int desireHeight = Formatter.fromDipToPixel(getActivity(), 270);
		mPopupController.resizePopup(desireWidth, desireHeight);

		View view = inflater.inflate(R.layout.popup_lease_signature, null);

		final View signatureImageSection = view
				.findViewById(R.id.section_popup_lease_signature_signature_image);
		final ImageView signatureImageView = (ImageView) view
				.findViewById(R.id.img_popup_lease_signature_signature);
		final SignatureView signatureSignView = (SignatureView) view
				.findViewById(R.id.sign_popup_lease_signature_signature);

		final View initialsImageSection = view
				.findViewById(R.id.section_popup_lease_signature_initials_image);
		final ImageView initialsImageView = (ImageView) view
				.findViewById(R.id.img_popup_lease_signature_initials);
		final SignatureView initialsSignView = (SignatureView) view
				.findViewById(R.id.sign_popup_lease_signature_initials);

		final View clearButton = view
				.findViewById(R.id.btn_popup_lease_signature_clear);
		final View resetButton = view
				.findViewById(R.id.btn_popup_lease_signature_reset);
		final View saveButton = view
				.findViewById(R.id.btn_popup_lease_signature_save);
		final View closeButton = view
				.findViewById(R.id.btn_popup_lease_signature_close);

		// Button sets: capture mode shows Clear and Save. View mode shows Close, plus Reset only
		// when editable.
		clearButton.setVisibility(mIsInViewMode ? View.GONE : View.VISIBLE);
		resetButton.setVisibility(mIsInViewMode && mIsEditable ? View.VISIBLE
				: View.GONE);
		saveButton.setVisibility(mIsInViewMode ? View.GONE : View.VISIBLE);
		closeButton.setVisibility(mIsInViewMode ? View.VISIBLE : View.GONE);

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears both drawings at once; neither can be cleared alone.
				signatureSignView.clear();
				initialsSignView.clear();
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset first warns that the forms must be signed again. The dialog has an empty
				// title.
				SimpleDialog
						.createWarningDialog(
								getActivity(),
								"",
								getString(R.string.dialog_need_to_resign_forms),
								getString(R.string.txt_continue),
								getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The root discards stored data first. Then the flag is
										// cleared and the options menu is invalidated, so
										// onPrepareOptionsMenu hides the close item and
										// onBackPressed answers true.
										mRootFragment
												.resetSignatureInitials();

										mIsInViewMode = false;
										getActivity()
												.invalidateOptionsMenu();
										signatureSignView.clear();
										initialsSignView.clear();
										signatureSignView
												.setVisibility(View.VISIBLE);
										signatureImageSection
												.setVisibility(View.GONE);
										// Transparent images replace the decoded bitmaps, so old
										// signatures are not kept on screen behind the drawing
										// views.
										signatureImageView
												.setImageResource(android.R.color.transparent);
										initialsSignView
												.setVisibility(View.VISIBLE);
										initialsImageSection
												.setVisibility(View.GONE);
										initialsImageView
												.setImageResource(android.R.color.transparent);

										// Leaves the buttons in the capture-mode combination, the
										// same as a popup opened with view mode off.
										clearButton.setVisibility(View.VISIBLE);
										resetButton.setVisibility(View.GONE);
										saveButton.setVisibility(View.VISIBLE);
										closeButton.setVisibility(View.GONE);
									}
								}, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
			}
		});

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both drawings are required. Saving stores them together, so the root never gets
				// only one of them from here.
				if (signatureSignView.hasDrawing()
						&& initialsSignView.hasDrawing()) {
					mRootFragment.setSignatureData(Common
							.encodeBitmap(signatureSignView.capture()));
					mRootFragment.setInitialsData(Common
							.encodeBitmap(initialsSignView.capture()));

					mPopupController.hidePopup();
					getFragmentManager().popBackStack("lease_signature",
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
				} else {
					StringBuilder sb = new StringBuilder();
					// Reached only when at least one view is blank, so the toast names just what
					// is missing.
					if (!signatureSignView.hasDrawing()
							&& !initialsSignView.hasDrawing()) {
						sb.append("Please Sign and Initial");
					} else if (!signatureSignView.hasDrawing()) {
						sb.append("Please Sign");
					} else if (!initialsSignView.hasDrawing()) {
						sb.append("Please Initial");
					}
					Toast.makeText(getActivity(), sb.toString(),
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupController.hidePopup();
				getFragmentManager().popBackStack("lease_signature",
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The views are looked up again because onCreateView keeps them only in local variables.
		final View signatureImageSection = getView().findViewById(
				R.id.section_popup_lease_signature_signature_image);
		final ImageView signatureImageView = (ImageView) getView().findViewById(
				R.id.img_popup_lease_signature_signature);
		final SignatureView signatureSignView = (SignatureView) getView()
				.findViewById(R.id.sign_popup_lease_signature_signature);

		final View initialsImageSection = getView().findViewById(
				R.id.section_popup_lease_signature_initials_image);
		final ImageView initialsImageView = (ImageView) getView().findViewById(
				R.id.img_popup_lease_signature_initials);
		final SignatureView initialsSignView = (SignatureView) getView()
				.findViewById(R.id.sign_popup_lease_signature_initials);

		if (mIsInViewMode) {
			signatureImageSection.setVisibility(View.VISIBLE);
			signatureSignView.setVisibility(View.GONE);

			// Passes 480 by 220 dp for the signature and 240 by 220 dp for the initials.
			Bitmap signature = Common.decodeBitmap(getActivity(),
					mRootFragment.getSignatureData(),
					Formatter.fromDipToPixel(getActivity(), 480),
					Formatter.fromDipToPixel(getActivity(), 220));
			// If decoding returns null, the image view is left unchanged.
			if (signature != null) {
				signatureImageView.setImageBitmap(signature);
			}

			initialsImageSection.setVisibility(View.VISIBLE);
			initialsSignView.setVisibility(View.GONE);

			Bitmap initials = Common.decodeBitmap(getActivity(),
					mRootFragment.getInitialsData(),
					Formatter.fromDipToPixel(getActivity(), 240),
					Formatter.fromDipToPixel(getActivity(), 220));
			if (initials != null) {
				initialsImageView.setImageBitmap(initials);
			}

		} else {
			signatureImageSection.setVisibility(View.GONE);
			signatureSignView.setVisibility(View.VISIBLE);

			initialsImageSection.setVisibility(View.GONE);
			initialsSignView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Hides the popup however this fragment is removed, including via the back stack.
		mPopupController.hidePopup();
	}

	@Override
	public boolean onBackPressed() {
		// Answers true while capturing and false in view mode, and the answer follows the switch
		// that Reset makes.
		return !mIsInViewMode;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.popup, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			// The close item is visible only in view mode, and every other item is always hidden.
			if (menu.getItem(i).getItemId() == R.id.action_popup_close
					&& mIsInViewMode) {
				menu.getItem(i).setVisible(true);
			} else {
				menu.getItem(i).setVisible(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.action_popup_close:
			getFragmentManager().popBackStack("lease_signature",
					FragmentManager.POP_BACK_STACK_INCLUSIVE);

			mPopupController.hidePopup();

			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

}
