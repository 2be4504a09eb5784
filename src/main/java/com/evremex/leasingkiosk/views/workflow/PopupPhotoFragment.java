/*
 * Shows a popup with a swipeable pager of images and, when a property is set, a collapsible side
 * panel with the property's name, its description and the amenities read from AmenityTable. The
 * caller must call setPopupController and setPhotos, and setProperty if the panel is wanted,
 * before the view is created, because onCreateView and onActivityCreated read them. mPhotos and
 * mPhotosData are parallel lists indexed by page position. The adapter builds each page from them,
 * and FetchImageFromUrlTask writes a downloaded bitmap back into mPhotosData at its position. The
 * close menu action pops the FRAGMENT_NAME back-stack entry and hides the popup, and onDestroy
 * hides it again.
 */
package com.evremex.leasingkiosk.views.workflow;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dao.AmenityTable;
import com.evremex.leasingkiosk.database.dataclasses.Amenity;
import com.evremex.leasingkiosk.database.dataclasses.Image;
import com.evremex.leasingkiosk.database.dataclasses.Property;
import com.evremex.leasingkiosk.util.BackKeyListener;
import com.evremex.leasingkiosk.util.Common;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.util.PopupController;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Gives visual overview of the photos. Shows photo of data specified while
 * calling.
 */
public class PopupPhotoFragment extends Fragment implements BackKeyListener {

	/**
	 * Back-stack name that the close action pops inclusively.
	 */
	public static String		FRAGMENT_NAME		= "photo_fragment";
	/**
	 * Prefix joined with the page position to tag each page's root view; for example, page 3 is
	 * tagged "photo_tag3".
	 */
	public static String		IMAGE_VIEW_TAG		= "photo_tag";
	private Property			mProperty;
	private PhotoPagerAdapter	mPagerAdapter;
	/**
	 * Kept index-aligned with mPhotos: entry i holds photo i's data string, or the encoded bitmap
	 * once a URL fetch for page i finishes.
	 */
	private final ArrayList<String>	mPhotosData = new ArrayList<String>();
	private final ArrayList<Image>	mPhotos	= new ArrayList<Image>();
	private PopupController		mPopupController;

	public void setProperty(Property property) {
		mProperty = property;
	}

	/**
	 * Clearing before addAll makes a second call replace the photos rather than append to them.
	 * One mPhotosData entry is added per image, including empty ones, so the two lists keep the
	 * same length and positions.
	 */
	public void setPhotos(ArrayList<Image> photos) {
		mPhotos.clear();
		mPhotos.addAll(photos);
		mPhotosData.clear();
		for (Image image : mPhotos)
			mPhotosData.add(image.getData().length() > 0 ? image.getData() : "");
	}

	public void setPopupController(PopupController popupController) {
		mPopupController = popupController;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so the framework calls onCreateOptionsMenu and onPrepareOptionsMenu, which supply
		// the close action.
		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState) {

		// Adjust popup size
		int POPUP_WIDTH = 800;
		int POPUP_HEIGHT = 600;

		// The popup is resized to 800 x 600 dip converted to pixels. mPopupController must already
		// be set, or this throws.
		mPopupController.resizePopup(Formatter.fromDipToPixel(getActivity(),
			POPUP_WIDTH),
			Formatter.fromDipToPixel(getActivity(), POPUP_HEIGHT));

		final View view = inflater.inflate(R.layout.popup_photo, null);
		((PagerTabStrip) view.findViewById(R.id.pager_title_popup_photo))
			.setTabIndicatorColor(getResources().getColor(R.color.blue_light));

		// The info panel is made visible and filled only when a property was set; otherwise the
		// section keeps the visibility given in the layout.
		if (mProperty != null) {
			view.findViewById(R.id.section_popup_photo_additional_info)
				.setVisibility(View.VISIBLE);
			LinearLayout rootAdditionalInfo = (LinearLayout) view
				.findViewById(R.id.root_popup_photo_additional_info);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			// Five dip in pixels. The divider's top and bottom margins are three times this, which
			// is 15 dip.
			int PADDING = Formatter.fromDipToPixel(getActivity(), 5);

			TextView lblName = new TextView(getActivity());
			lblName.setText(mProperty.getName());
			lblName.setTextSize(20);
			lblName.setTextColor(Color.WHITE);
			lblName.setTypeface(null, Typeface.BOLD);
			lblName.setPadding(0, PADDING, PADDING, 0);
			lblName.setLayoutParams(layoutParams);

			rootAdditionalInfo.addView(lblName);

			TextView lblDescription = new TextView(getActivity());
			lblDescription.setText(mProperty.getDescription());
			lblDescription.setTextSize(18);
			lblDescription.setTextColor(Color.WHITE);
			lblDescription.setTypeface(null, Typeface.NORMAL);
			lblDescription.setPadding(0, PADDING, PADDING, 0);
			lblDescription.setLayoutParams(layoutParams);

			rootAdditionalInfo.addView(lblDescription);

			View hBar = new View(getActivity());
			hBar.setBackgroundColor(Color.WHITE);
			LinearLayout.LayoutParams lpBar = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				Formatter.fromDipToPixel(getActivity(), 1));
			lpBar.topMargin = PADDING * 3;
			lpBar.bottomMargin = PADDING * 3;
			hBar.setLayoutParams(lpBar);

			rootAdditionalInfo.addView(hBar);

			// The table is opened for a single query and closed right after it. The query runs
			// synchronously on the UI thread while the view is built.
			AmenityTable amenityTable = new AmenityTable(getActivity());
			amenityTable.open();
			final ArrayList<Amenity> amenities = amenityTable
				.getAmenitiesWithPropertyCode(mProperty.getCode());
			amenityTable.close();

			// The bold heading is added only when the property has at least one amenity. Each
			// amenity then gets its own line prefixed with " - ".
			if (amenities.size() > 0) {
				TextView lblAmenities = new TextView(getActivity());
				lblAmenities.setText(
					getString(R.string.caption_popup_photo_property_amenity));
				lblAmenities.setTextSize(18);
				lblAmenities.setTextColor(Color.WHITE);
				lblAmenities.setTypeface(null, Typeface.BOLD);
				lblAmenities.setPadding(PADDING, 0, PADDING, PADDING);
				lblAmenities.setLayoutParams(layoutParams);

				rootAdditionalInfo.addView(lblAmenities);

				for (Amenity amenity : amenities) {
					lblAmenities = new TextView(getActivity());
					lblAmenities.setText(" - " + amenity.getDescription());
					lblAmenities.setTextSize(16);
					lblAmenities.setTextColor(Color.WHITE);
					lblAmenities.setTypeface(null, Typeface.NORMAL);
					lblAmenities.setPadding(PADDING, 0, PADDING, 0);
					lblAmenities.setLayoutParams(layoutParams);

					rootAdditionalInfo.addView(lblAmenities);
				}
			}

			final ImageView btnAdditionalInfoClose = (ImageView) view
				.findViewById(R.id.btn_popup_photo_additional_info_close);
			// Each tap flips the scroll view between VISIBLE and GONE. The icon is chosen from the
			// state before the flip: hiding shows the "previous" icon, and showing again shows
			// "next".
			btnAdditionalInfoClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					View scrollViewContent = view.findViewById(R.id.scrollview_popup_photo_additional_info);
					btnAdditionalInfoClose
						.setImageResource(scrollViewContent.getVisibility() == View.VISIBLE ? R.drawable.ic_action_previous
							: R.drawable.ic_action_next);
					scrollViewContent.setVisibility(
						scrollViewContent.getVisibility() == View.VISIBLE ? View.GONE
							: View.VISIBLE);
				}
			});
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ViewPager pager = (ViewPager) getView().findViewById(R.id.pager_popup_photo);

		// On first creation a new adapter is made and the pager's adapter is cleared first. When
		// the adapter survives from an earlier view, notifyDataSetChanged is called, and because
		// getItemPosition returns POSITION_NONE every page is rebuilt.
		if (mPagerAdapter == null) {
			mPagerAdapter = new PhotoPagerAdapter();
			pager.setAdapter(null);
		} else
			mPagerAdapter.notifyDataSetChanged();

		pager.setAdapter(mPagerAdapter);

		// With zero or one photo, the "n of m" title strip is removed from the layout.
		if (mPhotos.size() < 2) {
			getView().findViewById(R.id.pager_title_popup_photo).setVisibility(
				View.GONE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides the popup however the fragment is destroyed, not only through the close action.
		mPopupController.hidePopup();
	}

	/**
	 * Creates page views on demand from mPhotos. Each page's root view is itself the key object,
	 * so isViewFromObject compares by identity.
	 */
	private class PhotoPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mPhotos.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			Image item = mPhotos.get(position);
			// Each page is a black RelativeLayout holding a full-size ImageView and a centred
			// ProgressBar that stays hidden until a download starts.
			RelativeLayout parent = new RelativeLayout(getActivity());
			parent.setTag(new StringBuilder(IMAGE_VIEW_TAG).append(position)
				.toString());
			parent.setBackgroundColor(Color.BLACK);
			ImageView imageView = new ImageView(getActivity());
			parent.addView(imageView, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

			ProgressBar progressBar = new ProgressBar(getActivity());

			progressBar.setVisibility(View.GONE);
			// addView gives the progress bar RelativeLayout.LayoutParams, which the following cast
			// and the centring rule depend on, so this call must come first.
			parent.addView(progressBar);
			((RelativeLayout.LayoutParams) progressBar
				.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			// Sources are tried in order: URL, then stored data, then the placeholder. The test
			// looks at the item's URL, not at mPhotosData, so a URL page is downloaded again each
			// time it is instantiated. Stored data is decoded to the fragment's measured size.
			if (item.getUrl().length() > 0)
				new FetchImageFromUrlTask(item.getUrl(), position,
					imageView, progressBar).execute();
			else if (item.getData().length() > 0)
				imageView.setImageBitmap(Common.decodeBitmap(
					getActivity(),
					mPhotosData.get(position),
					getView().getMeasuredWidth(),
					getView().getMeasuredHeight()));
			else {
				imageView.setImageResource(R.drawable.ic_unit_photo_placeholder);
			}
			container.addView(parent, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

			return parent;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page view that instantiateItem added and returned.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// Reports every page as gone, which forces notifyDataSetChanged to recreate all pages.
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions are shown from one; for example, position 0 of three photos reads "1 of
			// 3".
			return new StringBuilder().append(position + 1).append(" of ")
				.append(getCount()).toString();
		}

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
		// Leaves only the close action visible in the shared popup menu.
		for (int n = 0; n < menu.size(); n++) {
			switch (menu.getItem(n).getItemId()) {
			case R.id.action_popup_close:
				menu.getItem(n).setVisible(true);
				break;
			default:
				menu.getItem(n).setVisible(false);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_popup_close:
			// Pops the back stack up to and including the FRAGMENT_NAME entry, then hides the
			// popup container.
			getFragmentManager().popBackStack(FRAGMENT_NAME,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
			mPopupController.hidePopup();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	/**
	 * Downloads one page's bitmap off the UI thread and shows the page's progress bar while it
	 * runs.
	 */
	private class FetchImageFromUrlTask extends AsyncTask<Void, Void, Bitmap> {
		private final ImageView	mImageView;
		private final ProgressBar	mProgressBar;
		private final String		mUrl;
		private final int			mPosition;

		public FetchImageFromUrlTask(String url, int position,
			ImageView imageView, ProgressBar progressBar) {
			mUrl = url;
			mPosition = position;
			mImageView = imageView;
			mProgressBar = progressBar;
		}

		@Override
		protected void onPreExecute() {
			try {
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Bitmap doInBackground(Void... arg0) {
			Bitmap bitmap = null;
			try {
				// Any Exception or Error, such as a failed connection or running out of memory
				// while decoding, is printed and leaves the result null.
				InputStream in = new URL(mUrl).openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Error e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			try {
				// The bitmap is stored encoded at the page's position. If encodeBitmap throws, the
				// catch covers the whole block, so the image is not set and the progress bar stays
				// visible.
				mPhotosData.set(mPosition, Common.encodeBitmap(result));

				if (mImageView != null) {
					mImageView.setImageBitmap(result);
				}
				if (mProgressBar != null) {
					mProgressBar.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
