/*
 * Shows a payment page in a resized popup. After the activity is created, a background task
 * fetches the page's HTML from the payment web service using the parent fragment's prospect code,
 * and then loads it into a WebView. When a page finishes loading, injected JavaScript reads a
 * response field from it and passes it to a Java bridge, which stores it and closes the popup. On
 * destruction, the stored response is handed to the parent's updatePaymentStatus, or an empty
 * string if none arrived. Service and loading errors are shown in an information dialog that
 * includes the error log id.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.util.SimpleDialog;
import com.evremex.leasingkiosk.webservices.CreditCardPaymentServiceWs;
import com.evremex.leasingkiosk.webservices.WebServiceUtil;

public class PopupCreditCardPaymentFragment extends Fragment implements
		BackKeyListener {

	private PopupController mPopupController;

	private TabApplicationFeesCreditCardFragment mParentFragment;

	/**
	 * Starts empty, so closing the popup before the page responds still reports a non-null string
	 * to the parent.
	 */
	private String mCreditCardPaymentResponse = "";

	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}

	public void setParentFragment(TabApplicationFeesCreditCardFragment fragment) {
		mParentFragment = fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The same 1100 dp value is used for width and height, so the popup is square.
		int desireSize = Formatter.fromDipToPixel(getActivity(), 1100);
		mPopupController.resizePopup(desireSize, desireSize);

		View view = inflater.inflate(R.layout.popup_credit_card_payment, null);

		final WebView webview = (WebView) view
				.findViewById(R.id.web_popup_credit_card_payment);

		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach this object as window.paymentResponse, and the script injected in
		// onPageFinished depends on that name.
		webview.addJavascriptInterface(new PaymentResponseJavaScriptInterface(),
				"paymentResponse");
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true with no other handling drops every navigation the page starts, so
				// the WebView stays on the HTML loaded by the task.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after each finished load. If the page lacks an element with this id,
				// reading .value fails in JavaScript and processResponse is never called.
				webview.loadUrl("javascript:window.paymentResponse.processResponse(document.getElementById('LeasingKioskCreditCardPaymentServiceResponseMessage').value);");
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The task starts here, after onCreateView, because onPostExecute finds the WebView
		// through getView().
		super.onActivityCreated(savedInstanceState);

		(new CreditCardPaymentServiceTask()).execute();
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
		// Hides every menu item except the close action.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getItemId() != R.id.action_popup_close) {
				menu.getItem(i).setVisible(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case R.id.action_popup_close:
			// Popping the "credit_card_payment" entry inclusively removes this fragment, so
			// onDestroy then reports whatever response was stored.
			getFragmentManager().popBackStack("credit_card_payment",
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

		mPopupController.hidePopup();
		// Sends the captured response, or "" if none arrived, to the parent. The parent must have
		// been set through setParentFragment.
		mParentFragment.updatePaymentStatus(mCreditCardPaymentResponse);
	}

	private class CreditCardPaymentServiceTask extends
			AsyncTask<Void, Void, Void> {
		private final CreditCardPaymentServiceWs mWebService = new CreditCardPaymentServiceWs();

		/**
		 * Created together with the task object on the UI thread in onActivityCreated, so the
		 * activity is available here.
		 */
		ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

		@Override
		protected void onPreExecute() {
			// show progress dialog
			mProgressDialog
					.setMessage(getString(R.string.dialog_loading_payment_information));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();

			// The prospect code is read on the UI thread before the background request starts.
			mWebService.setProspectCode(mParentFragment.getProspectCode());
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				mWebService.creditCardPaymentService(getActivity());
			} catch (Exception e) {
				// The error text is kept on the service object and the task is cancelled, so
				// AsyncTask calls onCancelled to show the error instead of onPostExecute.
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				mProgressDialog.dismiss();

				// Only an OK code loads the returned HTML, with a null base URL. Loading it
				// triggers onPageFinished and, from there, the response script.
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					WebView webview = (WebView) getView().findViewById(
							R.id.web_popup_credit_card_payment);
					webview.loadDataWithBaseURL(null, mWebService.getHtml(), "text/html", "UTF-8", null);
				} else {
					showErrorDialog(mWebService.getErrorCode(),
							mWebService.getErrorMessage(),
							mWebService.getErrorLogId(), null);
				}
			} catch (Exception e) {
				// The exception's message replaces the service's message, while the error code and
				// log id stay as the service left them.
				mWebService.setErrorMessage(e.getMessage());
				showErrorDialog(mWebService.getErrorCode(),
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(), null);
				e.printStackTrace();
			}
		}

		@Override
		protected void onCancelled() {
			try {
				mProgressDialog.dismiss();

				// Shows the message stored by doInBackground when the request threw.
				showErrorDialog(mWebService.getErrorCode(),
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(), null);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private class PaymentResponseJavaScriptInterface {
		@JavascriptInterface
		public void processResponse(String response) {
			// The response is kept so that onDestroy reports it once the popup is closed. The page
			// calls in on a background thread, so the popup is closed on the UI thread.
			mCreditCardPaymentResponse = response;

			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getFragmentManager().popBackStack("credit_card_payment",
							FragmentManager.POP_BACK_STACK_INCLUSIVE);

					mPopupController.hidePopup();
				}
			});
		}
	}

	/**
	 * A null or empty message is replaced by a generic failure text, and the log id is appended in
	 * parentheses. For example, "Card declined" with log id "A1" becomes "Card declined (A1)".
	 * Every call in this class passes a null retryListener, so the information dialog is the
	 * branch used.
	 */
	private void showErrorDialog(WebServiceUtil.WebServiceErrorCode errorCode,
			String errorMessage, String errorLogId,
			DialogInterface.OnClickListener retryListener) {
		try {
			if (errorMessage == null || errorMessage.length() == 0) {
				errorMessage = getString(R.string.dialog_web_service_failed);
			}

			errorMessage += " (" + errorLogId + ")";

			if (retryListener != null) {
				SimpleDialog
						.createWarningDialog(
								getActivity(),
								WebServiceUtil.getErrorCodeString(
										getActivity(), errorCode),
								errorMessage,
								getString(R.string.retry),
								getString(R.string.cancel),
								retryListener,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
			} else {
				SimpleDialog.createInformationDialog(getActivity(),
						WebServiceUtil.getErrorCodeString(getActivity(),
								errorCode), errorMessage);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
}
