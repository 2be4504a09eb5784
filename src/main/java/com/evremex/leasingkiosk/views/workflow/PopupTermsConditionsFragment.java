/*
 * Loads the terms page of the configured web site into a WebView inside the popup area and keeps
 * the back and forward buttons in step with the WebView's history. The site comes from shared
 * preferences named after the app, stored in serialized form under the default-website key, and
 * the page URL is built from the site's full URL. The PopupController must be set before
 * onActivityCreated, which sizes the popup, and it is called again to hide the popup on close and
 * on destroy.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dataclasses.Website;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;

/**
 * Popup that shows the terms and conditions page of the configured web site, with back and
 * forward buttons and a progress bar. Used on the login screen and on the application fees tabs.
 */
public class PopupTermsConditionsFragment extends Fragment implements BackKeyListener {
	/** The page lives beside the web service page, in the site's "pages" folder. */
	private static final String TERMS_PAGE = "termsandconditions.aspx";

	private PopupController mPopupController;

	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.popup_terms_and_conditions, null);

		final WebView webview = (WebView) view.findViewById(R.id.web_fragment_terms_and_conditions);
		final View backButton = view.findViewById(R.id.btn_popup_terms_and_conditions_back);
		final View forwardButton = view.findViewById(R.id.btn_popup_terms_and_conditions_forward);
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressbar_popup_terms_and_conditions);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webview.canGoBack())
					webview.goBack();
			}
		});
		forwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (webview.canGoForward())
					webview.goForward();
			}
		});
		// Both buttons start disabled because a fresh WebView has no history; onPageFinished sets
		// them from canGoBack and canGoForward after each load.
		backButton.setEnabled(false);
		forwardButton.setEnabled(false);

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links stay inside the popup.
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Shown at every page start, including links followed inside the popup, and hidden
				// again in onPageFinished.
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
				backButton.setEnabled(view.canGoBack());
				forwardButton.setEnabled(view.canGoForward());
			}
		});
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// WebChromeClient reports progress from 0 to 100, and the bar takes the value as
				// it comes.
				progressBar.setProgress(newProgress);
			}
		});

		// The site is the one chosen in the settings; with none configured the page stays blank.
		SharedPreferences prefs = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
		// A null result means no site object could be read from the stored string; the popup then
		// only hides the progress bar.
		Website site = (Website) Common.deserialize(prefs.getString(getString(R.string.key_default_website), ""));
		if (site != null) {
			// The full URL ends with the web service page, e.g. "https://host/pages/leasingkioskwebservice.aspx".
			String fullUrl = site.getFullUrl();
			webview.loadUrl(fullUrl.substring(0, fullUrl.lastIndexOf('/') + 1) + TERMS_PAGE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The sizes 900 and 700 dp, the largest of the popups, are converted for the screen
		// density.
		mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(), 900), Formatter.fromDipToPixel(getActivity(), 700));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mPopupController.hidePopup();
	}

	@Override
	public boolean onBackPressed() {
		// False lets MainActivity pop the back stack; the back key does not step back in the
		// WebView history, only the back button does.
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
			// The top entry is this popup's: "terms_conditions" on the fees tabs, "terms_and_conditions"
			// on the login screen.
			getFragmentManager().popBackStack();
			mPopupController.hidePopup();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
