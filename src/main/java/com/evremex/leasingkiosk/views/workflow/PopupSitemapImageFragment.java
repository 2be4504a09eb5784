/*
 * Shows a zoomable sitemap image inside the workflow's popup area and closes through the menu's
 * close action or the back key. The URL and the PopupController must be set before the fragment is
 * created. onCreateView reads the URL to start the download, and onActivityCreated sizes the popup
 * through the controller.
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
import android.widget.ProgressBar;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.widget.photoview.PhotoView;

/**
 * Popup showing the property's sitemap image, zoomable, downloaded off the UI thread.
 */
public class PopupSitemapImageFragment extends Fragment implements BackKeyListener {
	private PopupController mPopupController;
	/**
	 * Read once in onCreateView; setting it later does not reload the image.
	 */
	private String mSitemapUrl = "";

	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}

	public void setSitemapUrl(String sitemapUrl) {
		mSitemapUrl = sitemapUrl;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.popup_sitemap_image, null);

		PhotoView sitemapImage = (PhotoView) view.findViewById(R.id.img_popup_sitemap_image);
		sitemapImage.setZoomable(true);
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbar_popup_sitemap_image);
		// The task shows the progress bar while loading and the placeholder if the image fails.
		new Common.FetchImageFromUrlTask(getActivity(), mSitemapUrl, sitemapImage, progressBar).execute();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The sizes 800 and 600 dp are converted to pixels for the screen density.
		mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 800), Formatter.fromDipToPixel(getActivity(), 600));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides the popup area however the fragment goes away, including the back-key path through
		// MainActivity.
		mPopupController.hidePopup();
	}

	@Override
	public boolean onBackPressed() {
		// False hands the key back to MainActivity, which pops the back stack and removes this
		// popup.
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
			// The entry name must match the one the popup was added under; the inclusive flag pops
			// that entry together with anything above it.
			getFragmentManager().popBackStack("popup_sitemap_image", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			mPopupController.hidePopup();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
