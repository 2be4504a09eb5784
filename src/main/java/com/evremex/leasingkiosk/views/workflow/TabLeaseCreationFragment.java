/*
 * Drives the lease-signing step. Background tasks fetch the lease page images and any stored
 * signature and initials, then build one page fragment per image and show them in a ViewPager with
 * a row of numbered circle buttons. The signature token list held by the root fragment decides
 * which pages count as complete, which of the next and submit actions the menu shows, and the
 * checkmark in each page title. Submitting runs SaveLeaseDocSignatureTask and, only after it
 * succeeds, SaveLeaseDocTask, which marks the lease signed on the root fragment. All four tasks
 * share one progress dialog and one error dialog whose retry button re-runs the failed task.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dataclasses.LeaseDocToken;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;
import com.evremex.leasingkiosk.util.SimpleDialog;
import com.evremex.leasingkiosk.webservices.LeaseDocImageListWs;
import com.evremex.leasingkiosk.webservices.LeaseDocSignatureWs;
import com.evremex.leasingkiosk.webservices.SaveLeaseDocSignatureWs;
import com.evremex.leasingkiosk.webservices.SaveLeaseDocWs;
import com.evremex.leasingkiosk.webservices.WebServiceUtil;

import java.util.ArrayList;
import java.util.HashSet;

public class TabLeaseCreationFragment extends Fragment implements BackKeyListener {

	/**
	 * One dialog shared by all four task types. Whichever onPreExecute runs first creates it,
	 * later tasks reuse it with a new message, and onDetach drops it.
	 */
	private ProgressDialog 							mProgressDialog;
	private LeasePagerAdapter 						mLeasePagerAdapter;
	/**
	 * Drives LeasePagerAdapter.getCount. It stays 0 until the image list loads, so the pager shows
	 * no pages before then.
	 */
	private int										mLeasePageCount = 0;
	/**
	 * Index i holds the fragment for pager position i. It is filled only from the image list
	 * result and survives activity recreation because the instance is retained.
	 */
	private final ArrayList<TabLeaseCreationLeasePageFragment> mFragmentList = new ArrayList<TabLeaseCreationLeasePageFragment>();
	/**
	 * Holds the signature and initials data, the token list and the prospect code. It must be set
	 * before onActivityCreated, which dereferences it without a check.
	 */
	private WorkflowRootFragment					mRootFragment;
	private PopupController							mPopupController;
	
	public void setRootFragment(WorkflowRootFragment rootFragment) {
		mRootFragment = rootFragment;
	}
	
	public void setPopupController(PopupController controller) {
		mPopupController = controller;
	}
	
	/**
	 * Signature and initials live on the root fragment rather than here, so pages that read them
	 * through this fragment see the same values SaveLeaseDocSignatureTask later sends.
	 */
	String getSignatureData() {
		return mRootFragment.getSignatureData();
	}
	
	void setSignatureData(String data) {
		mRootFragment.setSignatureData(data);
	}
	
	String getInitialsData() {
		return mRootFragment.getInitialsData();
	}

	void setInitialsData(String data) {
		mRootFragment.setInitialsData(data);
	}
	
	/**
	 * Each page first refreshes its own tokens. Then the adapter refresh makes the pager ask for
	 * page titles again, so the checkmarks follow, and the buttons are updated last. Unlike
	 * onLeaseDocSignatureTokenListUpdateCompleted, this does not rebuild the options menu.
	 */
	void resetSignatureInitials() {
		for (TabLeaseCreationLeasePageFragment fragment : mFragmentList) {
			fragment.updateLeaseDocTokens();
		}
		mLeasePagerAdapter.notifyDataSetChanged();
		updatePageNavigation();
	}
	
	/**
	 * Same refresh as resetSignatureInitials, plus invalidateOptionsMenu so onPrepareOptionsMenu
	 * re-evaluates whether next or submit is shown.
	 */
	void onLeaseDocSignatureTokenListUpdateCompleted() {
		for (TabLeaseCreationLeasePageFragment fragment : mFragmentList) {
			fragment.updateLeaseDocTokens();
		}
		mLeasePagerAdapter.notifyDataSetChanged();
		updatePageNavigation();
		getActivity().invalidateOptionsMenu();
	}
	
	void onLeaseTokenSigned(LeaseDocToken token) {
		// The adapter is null until onActivityCreated has run once, hence the check here.
		if (mLeasePagerAdapter != null) {
			mLeasePagerAdapter.notifyDataSetChanged();
		}
		updatePageNavigation();
		getActivity().invalidateOptionsMenu();
	}
	
	/**
	 * Opens the popup container first, then puts an editable signature fragment into it. The
	 * back-stack entry lets the back key pop the popup again.
	 */
	void showSignaturePopup() {
		mPopupController.showPopup();
		PopupLeaseSignatureFragment fragment = new PopupLeaseSignatureFragment();
		fragment.setPopupController(mPopupController);
		fragment.setRootFragment(mRootFragment);
		fragment.setIsEditable(true);
		fragment.setIsInViewMode(false);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(R.id.popup_fragment_workflow_root, fragment, "lease_signature");
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.addToBackStack("lease_signature");
		ft.commit();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the adapter, page list and page count across activity
		// recreation. That is why onActivityCreated reloads images only when the list is empty.
		setRetainInstance(true);
        setHasOptionsMenu(true);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// The retained fragment outlives its activity; the dialog goes with the activity, and the
		// next task builds one for the new activity.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_workflow_tab_lease_creation, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ViewPager pager = (ViewPager) getView().findViewById(R.id.pager_fragment_workflow_tab_lease_creation);
		pager.setAdapter(null);
		if (mLeasePagerAdapter == null) {			
			// getChildFragmentManager exists on android.app.Fragment only from API 17. Older
			// platforms host the page fragments in the activity's manager instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				mLeasePagerAdapter = new LeasePagerAdapter(getChildFragmentManager());
			} else {
				mLeasePagerAdapter = new LeasePagerAdapter(getFragmentManager());
			}
		}
		pager.setAdapter(mLeasePagerAdapter);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				updatePageNavigation();
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		// Lets a freshly inflated pager pick up a page count retained from an earlier activity.
		mLeasePagerAdapter.notifyDataSetChanged();
		// Images are fetched only when no page fragments exist, that is on first creation or after
		// a load that never succeeded.
		if (mFragmentList.size() == 0) {
			new LeaseDocImageListTask().execute();
		}
		// Runs if either value is missing. When the image task also starts here, both use the one
		// dialog: the later onPreExecute replaces the message and whichever task finishes first
		// dismisses it.
		if (mRootFragment.getInitialsData().length() == 0 ||
			mRootFragment.getSignatureData().length() == 0) {			
			new LeaseDocSignatureTask().execute();
		}
		// A page count above 0 means the images were loaded earlier, so only the buttons need
		// rebuilding for the new view.
		if (mLeasePageCount > 0) {
			initPageNavigation();
		}
		// Marks the root's earlier steps as done and starts its token list task. This happens on
		// every activity creation, even when the pages are retained.
		mRootFragment.setApplicationInfoTaskCompleted(true);
		mRootFragment.setUnitAvailabilityTaskCompleted(true);
		mRootFragment.new LeaseDocSignatureTokenListTask().execute();
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.workflow_lease_creation, menu);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// An empty token list leaves allSigned true, so next is hidden. Submit also requires at
		// least one token, so neither action shows until tokens arrive.
		boolean allSigned = true;
		for (LeaseDocToken token : mRootFragment.getLeaseDocSignatureTokenList()) {
			if (!token.isSigned()) {
				allSigned = false;
				break;
			}
		}
		for (int i = 0; i < menu.size(); i++) {
			switch (menu.getItem(i).getItemId()) {
				case R.id.action_workflow_lease_creation_next:
					menu.getItem(i).setVisible(!allSigned);
					break;
				case R.id.action_workflow_lease_creation_submit:
					menu.getItem(i).setVisible(allSigned && mRootFragment.getLeaseDocSignatureTokenList().size() > 0);
					break;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_workflow_lease_creation_submit: {
				// Checks every token again at tap time and collects the page number of each
				// unsigned one for the message.
				boolean allSigned = true;
				ArrayList<Integer> incompletePageNum = new ArrayList<Integer>();
				for (LeaseDocToken token : mRootFragment.getLeaseDocSignatureTokenList()) {
					if (!token.isSigned()) {
						incompletePageNum.add(token.getPageNumber());
						allSigned = false;
					}
				}
				if (!allSigned) {
					// The set removes repeated pages, but the order then follows the set's
					// iteration, not the token order. For example, unsigned tokens on pages 2, 2,
					// 5, 7 and 9 give four distinct pages; the first three are joined as "2, 5, 7"
					// and "..." is added because 4 > 3.
					HashSet<Integer> set = new HashSet<Integer>(incompletePageNum);
					incompletePageNum.clear();
					incompletePageNum.addAll(set);
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < Math.min(3, incompletePageNum.size()); i++) {
						int pageNumber = incompletePageNum.get(i);
						if (sb.length() > 0) {
							sb.append(", ");
						}
						sb.append(pageNumber);
					}
					if (incompletePageNum.size() > 3) {
						sb.append("...");
					}
					Toast.makeText(
							getActivity(), 
							getString(R.string.msg_missing_signature_initials_on_page) + " " 
								+ sb.toString(), 
							Toast.LENGTH_SHORT)
					.show();					
				} else {
					// Starts the save chain; SaveLeaseDocTask follows only if this succeeds.
					new SaveLeaseDocSignatureTask().execute();
				}
				return true;
			}
			case R.id.action_workflow_lease_creation_next: {				
				// Takes the first unsigned token in list order, which need not be on the lowest
				// page.
				LeaseDocToken nextUnsignedToken = null;
				for (LeaseDocToken token : mRootFragment.getLeaseDocSignatureTokenList()) {
					if (!token.isSigned()) {
						nextUnsignedToken = token;
						break;
					}
				}
                if (nextUnsignedToken != null) {
                    if (getView() != null && mLeasePagerAdapter != null) {
                        ViewPager pager = (ViewPager) getView().findViewById(R.id.pager_fragment_workflow_tab_lease_creation);
                        if (pager != null) {
                            // Token page numbers start at 1 and pager items at 0, so a token on
                            // page 3 selects item 2.
                            pager.setCurrentItem(nextUnsignedToken.getPageNumber() - 1);
                        }
                        TabLeaseCreationLeasePageFragment pageFragment
                                = (TabLeaseCreationLeasePageFragment) mLeasePagerAdapter.getItem(nextUnsignedToken.getPageNumber() - 1);
                        if (pageFragment != null) {
                            pageFragment.setScrollOffset(nextUnsignedToken.getTop() + nextUnsignedToken.getHeight());
                        }
                    }
                }
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Removes all buttons before adding new ones, so calling this again after a reload or a new
	 * view does not duplicate them. Each button is a 45dp circle with a 10dp left margin, tagged
	 * with its zero-based page index for updatePageNavigation.
	 */
	private void initPageNavigation() {
		if (getView() == null ||
		    getView().findViewById(R.id.root_fragment_workflow_tab_lease_creation_navigation) == null) {
			return;
		}
		LinearLayout pageNavRoot = (LinearLayout) getView().findViewById(R.id.root_fragment_workflow_tab_lease_creation_navigation);
		pageNavRoot.removeAllViews();
		for (int i = 0; i < mLeasePageCount; i++) {
			// A final copy of the loop index so the click listener selects its own page.
			final int currentPage = i;
			LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
					Formatter.fromDipToPixel(getActivity(), 45), 
					Formatter.fromDipToPixel(getActivity(), 45));
			containerParams.leftMargin = Formatter.fromDipToPixel(getActivity(), 10);
			RelativeLayout pageButtonContainer = new RelativeLayout(getActivity());
			pageButtonContainer.setBackgroundResource(R.drawable.btn_circle);
			pageButtonContainer.setLayoutParams(containerParams);
			pageButtonContainer.setTag(i);
			pageButtonContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The click can arrive after the fragment's view is gone.
					if (getView() == null ||
					    getView().findViewById(R.id.pager_fragment_workflow_tab_lease_creation) == null) {
						return;
					}
					ViewPager pager = (ViewPager) getView().findViewById(R.id.pager_fragment_workflow_tab_lease_creation);
					pager.setCurrentItem(currentPage);
					updatePageNavigation();
				}
			});
			pageNavRoot.addView(pageButtonContainer);
			TextView pageNumLabel = new TextView(getActivity());
			pageNumLabel.setTextColor(Color.WHITE);
			pageNumLabel.setTextSize(20f);
			pageNumLabel.setText(Integer.toString(i + 1));
			pageButtonContainer.addView(pageNumLabel);
			((RelativeLayout.LayoutParams) pageNumLabel.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		}
		updatePageNavigation();
	}
	
	/**
	 * A button is disabled while its page has any unsigned token, and selected when it matches the
	 * pager's current item.
	 */
	private void updatePageNavigation() {
		if (getView() == null || 
		    getView().findViewById(R.id.root_fragment_workflow_tab_lease_creation_navigation) == null ||
		    getView().findViewById(R.id.pager_fragment_workflow_tab_lease_creation) == null) {
			return;
		}
		HashSet<Integer> incompletePages = new HashSet<Integer>();
		for (LeaseDocToken token : mRootFragment.getLeaseDocSignatureTokenList()) {
			if (!token.isSigned()) {
				incompletePages.add(token.getPageNumber());
			}
		}
		LinearLayout pageNavRoot = (LinearLayout) getView().findViewById(R.id.root_fragment_workflow_tab_lease_creation_navigation);
		ViewPager pager = (ViewPager) getView().findViewById(R.id.pager_fragment_workflow_tab_lease_creation);
		for (int i = 0; i < pageNavRoot.getChildCount(); i++) {
			// Only the circle containers carry page tags; any other child is skipped.
			if (pageNavRoot.getChildAt(i) instanceof RelativeLayout) {			
				RelativeLayout container = (RelativeLayout) pageNavRoot.getChildAt(i);
				// tags are zero-based page indexes, token page numbers start at 1
				int pageNum = (Integer) container.getTag();
				// For example, tag 1 is page 2, which is disabled if any token on page 2 is
				// unsigned.
				container.setEnabled(!incompletePages.contains(pageNum + 1));
				container.setSelected(pager.getCurrentItem() == i);
			}
		}
	}
	
	/**
	 * Loads the lease page images for the root's prospect code and turns them into page fragments.
	 */
	class LeaseDocImageListTask extends AsyncTask<Void, Void, Void> {

		private final LeaseDocImageListWs mWebService = new LeaseDocImageListWs();
		
		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {				
				mProgressDialog = new ProgressDialog(getActivity());
			}
			mProgressDialog.setMessage(getString(R.string.dialog_loading_leasing_doc));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			// Any failure stores its message and cancels the task. AsyncTask then calls
			// onCancelled instead of onPostExecute, and onCancelled shows the error.
			try {
				mWebService.setProspectCode(mRootFragment.getProspectCode());
				mWebService.leaseDocImageList(getActivity());
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				mProgressDialog.dismiss();
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					mFragmentList.clear();
					mLeasePageCount = mWebService.getImageList().size();
					for (int i = 0; i < mLeasePageCount; i++) {
						TabLeaseCreationLeasePageFragment fragment = new TabLeaseCreationLeasePageFragment();
						fragment.setLeaseDocImage(mWebService.getImageList().get(i));
						fragment.setRootFragment(mRootFragment);
						fragment.setParentFragment(TabLeaseCreationFragment.this);
						mFragmentList.add(i, fragment);
					}
					mLeasePagerAdapter.notifyDataSetChanged();
					initPageNavigation();
				} else {
					showErrorDialog(mWebService.getErrorCode(), 
							mWebService.getErrorMessage(),
							mWebService.getErrorLogId(),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// An AsyncTask instance runs only once, so each retry builds a
									// new task.
									new LeaseDocImageListTask().execute();
								}
							});
				}
			} catch (Exception e) {
				// Exceptions thrown while handling the result go to the same retry dialog, using
				// their message.
				mWebService.setErrorMessage(e.getMessage());
				showErrorDialog(mWebService.getErrorCode(), 
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								new LeaseDocImageListTask().execute();
							}
						});
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onCancelled() {
			try {
				mProgressDialog.dismiss();
				showErrorDialog(mWebService.getErrorCode(), 
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(),
						new DialogInterface.OnClickListener() {
					
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								new LeaseDocImageListTask().execute();
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Loads the signature and initials already stored for the prospect.
	 */
	private class LeaseDocSignatureTask extends AsyncTask<Void, Void, Void> {

		private final LeaseDocSignatureWs mWebService = new LeaseDocSignatureWs();
		
		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {				
				mProgressDialog = new ProgressDialog(getActivity());
			}
			mProgressDialog.setMessage(getString(R.string.dialog_loading_lease_signatures));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				mWebService.setProspectCode(mRootFragment.getProspectCode());
				mWebService.leaseDocSignature(getActivity());
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				mProgressDialog.dismiss();
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					try{
						// Both values must be non-empty. A partial result leaves the root's data
						// unchanged and shows no error.
						if (mWebService.getSignatureData().length() > 0 && mWebService.getInitialsData().length() > 0) {
							mRootFragment.setSignatureData(mWebService.getSignatureData());
							mRootFragment.setInitialsData(mWebService.getInitialsData());
						}
					} catch (OutOfMemoryError error) {
						error.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					showErrorDialog(mWebService.getErrorCode(), 
							mWebService.getErrorMessage(),
							mWebService.getErrorLogId(),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									new LeaseDocSignatureTask().execute();
								}
							});
				}
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				showErrorDialog(mWebService.getErrorCode(), 
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								new LeaseDocSignatureTask().execute();
							}
						});
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onCancelled() {
			try {
				mProgressDialog.dismiss();
				showErrorDialog(mWebService.getErrorCode(), 
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(),
						new DialogInterface.OnClickListener() {
					
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								new LeaseDocSignatureTask().execute();
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The pages come from mFragmentList rather than being created here. The state adapter saves
	 * and restores page state through the fragment manager chosen in onActivityCreated.
	 */
	private class LeasePagerAdapter extends FragmentStatePagerAdapter {
		
		public LeasePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			// Positions outside the loaded list return null. getCount is 0 until the list loads,
			// so the pager does not ask for them then.
			if (position >= 0 && position < mFragmentList.size()) {				
				fragment = mFragmentList.get(position);
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Set together with mFragmentList in LeaseDocImageListTask, so it matches the list
			// size after a successful load.
			return mLeasePageCount;
		}
		
		@Override
	    public CharSequence getPageTitle(int position) {
			SpannableStringBuilder sb = new SpannableStringBuilder("   Page " + (position + 1));
			boolean pageSigned = true;
			for (LeaseDocToken token : mRootFragment.getLeaseDocSignatureTokenList()) {
				if (token.getPageNumber() == position + 1 && !token.isSigned()) {
					pageSigned = false;
				}
			}
			Drawable checkmark = getResources().getDrawable(
					pageSigned ? R.drawable.checkmark_completed : R.drawable.checkmark_incomplete);
			checkmark.setBounds(
					0, 0,
					Formatter.fromDipToPixel(getActivity(), 20), 
					Formatter.fromDipToPixel(getActivity(), 20));
			ImageSpan span = new ImageSpan(checkmark, DynamicDrawableSpan.ALIGN_BASELINE);
			sb.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return sb;
	    }
	}
	
	/**
	 * Sends the collected signature and initials, and on success starts SaveLeaseDocTask.
	 */
	class SaveLeaseDocSignatureTask extends AsyncTask<Void, Void, Void> {

		private final SaveLeaseDocSignatureWs mWebService = new SaveLeaseDocSignatureWs();
		
		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {				
				mProgressDialog = new ProgressDialog(getActivity());
			}
			mProgressDialog.setMessage(getString(R.string.dialog_saving_signatures));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
			// Copies the data on the UI thread before the background work starts.
			mWebService.setSignatureData(mRootFragment.getSignatureData());
			mWebService.setInitialsData(mRootFragment.getInitialsData());
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				mWebService.setProspectCode(mRootFragment.getProspectCode());
				mWebService.saveLeaseDocSignature(getActivity());
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				mProgressDialog.dismiss();
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					// The next step reuses the dialog that was just dismissed and gives it a new
					// message.
					new SaveLeaseDocTask().execute();
				} else {
					showErrorDialog(mWebService.getErrorCode(), 
							mWebService.getErrorMessage(),
							mWebService.getErrorLogId(),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									new SaveLeaseDocSignatureTask().execute();
								}
							});
				}
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				showErrorDialog(mWebService.getErrorCode(), 
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								new SaveLeaseDocSignatureTask().execute();
							}
						});
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onCancelled() {
			try {
				mProgressDialog.dismiss();
				showErrorDialog(mWebService.getErrorCode(), 
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(),
						new DialogInterface.OnClickListener() {
					
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								new SaveLeaseDocSignatureTask().execute();
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Final save step. On success it marks the lease signed on the root fragment, refreshes the
	 * tabs and shows the saved banner.
	 */
	class SaveLeaseDocTask extends AsyncTask<Void, Void, Void> {

		private final SaveLeaseDocWs mWebService = new SaveLeaseDocWs();
		
		@Override
		protected void onPreExecute() {
			if (mProgressDialog == null) {				
				mProgressDialog = new ProgressDialog(getActivity());
			}
			mProgressDialog.setMessage(getString(R.string.dialog_saving_leasing_doc));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				mWebService.setProspectCode(mRootFragment.getProspectCode());
				mWebService.saveLeaseDoc(getActivity());
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				cancel(true);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				mProgressDialog.dismiss();
				if (mWebService.getErrorCode() == WebServiceUtil.WebServiceErrorCode.OK) {
					// Success
					mRootFragment.setIsLeaseDocSigned(true);
					mRootFragment.refreshTabs();
					mRootFragment.showMessageBanner(getString(R.string.caption_root_application_saved), 
							getString(R.string.caption_root_application_saved_msg));					
				} else {
					showErrorDialog(mWebService.getErrorCode(), 
							mWebService.getErrorMessage(),
							mWebService.getErrorLogId(),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									// The retry repeats only this step, not the signature save
									// before it.
									new SaveLeaseDocTask().execute();
								}
							});
				}
			} catch (Exception e) {
				mWebService.setErrorMessage(e.getMessage());
				showErrorDialog(mWebService.getErrorCode(), 
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(),
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								new SaveLeaseDocTask().execute();
							}
						});
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onCancelled() {
			try {
				mProgressDialog.dismiss();
				showErrorDialog(mWebService.getErrorCode(), 
						mWebService.getErrorMessage(),
						mWebService.getErrorLogId(),
						new DialogInterface.OnClickListener() {
					
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								new SaveLeaseDocTask().execute();
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A null or empty message is replaced by a generic failure text, and the log id is appended in
	 * parentheses; for example "Timeout" with id "A12" becomes "Timeout (A12)". Cancel just
	 * dismisses the dialog, while Retry runs the caller's listener. An IllegalStateException, such
	 * as getString on a detached fragment, is logged and nothing is shown.
	 */
	private void showErrorDialog(WebServiceUtil.WebServiceErrorCode errorCode, String errorMessage, String errorLogId, DialogInterface.OnClickListener retryListener) {
		try {
			if (errorMessage == null || errorMessage.length() == 0) {
				errorMessage = getString(R.string.dialog_web_service_failed);
			}
			errorMessage += " (" + errorLogId + ")";
			SimpleDialog.createWarningDialog(
					getActivity(), 
					WebServiceUtil.getErrorCodeString(getActivity(), errorCode),
					errorMessage, 
					getString(R.string.retry), 
					getString(R.string.cancel), 
					retryListener, 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

}
