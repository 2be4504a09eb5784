/*
 * Stand-in written for this project: the support-v13 library (android.support.v13.app) is not
 * served to this build, so this is a small working replacement of its FragmentStatePagerAdapter
 * for android.app.Fragment pages. Pages that leave the pager are removed from the FragmentManager
 * and only their saved state is kept; it is handed back when the page is created again.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

	private final FragmentManager mFragmentManager;
	private final ArrayList<Fragment.SavedState> mSavedState = new ArrayList<Fragment.SavedState>();
	private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
	private FragmentTransaction mCurTransaction;
	private Fragment mCurrentPrimaryItem;

	public FragmentStatePagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	/** The fragment shown at the position. */
	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (position < mFragments.size() && mFragments.get(position) != null)
			return mFragments.get(position);

		Fragment fragment = getItem(position);
		// In this stub a null from getItem makes instantiateItem return null. The support library
		// adapter has no such check and fails on the null fragment.
		if (fragment == null)
			return null;
		if (position < mSavedState.size() && mSavedState.get(position) != null)
			fragment.setInitialSavedState(mSavedState.get(position));
		while (mFragments.size() <= position)
			mFragments.add(null);
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		mFragments.set(position, fragment);
		if (mCurTransaction == null)
			mCurTransaction = mFragmentManager.beginTransaction();
		mCurTransaction.add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment == null)
			return;
		while (mSavedState.size() <= position)
			mSavedState.add(null);
		mSavedState.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
		if (position < mFragments.size())
			mFragments.set(position, null);
		if (mCurTransaction == null)
			mCurTransaction = mFragmentManager.beginTransaction();
		mCurTransaction.remove(fragment);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment == mCurrentPrimaryItem)
			return;
		if (mCurrentPrimaryItem != null) {
			mCurrentPrimaryItem.setMenuVisibility(false);
			mCurrentPrimaryItem.setUserVisibleHint(false);
		}
		if (fragment != null) {
			fragment.setMenuVisibility(true);
			fragment.setUserVisibleHint(true);
		}
		mCurrentPrimaryItem = fragment;
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mCurTransaction != null) {
			mCurTransaction.commitAllowingStateLoss();
			mCurTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return object != null && ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		// This stub always returns a Bundle, even when no states or pages exist, unlike the
		// support library, which returns null when there is nothing to save.
		Bundle state = new Bundle();
		state.putParcelableArray("states", mSavedState.toArray(new Fragment.SavedState[mSavedState.size()]));
		for (int i = 0; i < mFragments.size(); i++) {
			Fragment fragment = mFragments.get(i);
			if (fragment != null && fragment.isAdded())
				mFragmentManager.putFragment(state, "f" + i, fragment);
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (state == null)
			return;
		Bundle bundle = (Bundle) state;
		bundle.setClassLoader(loader);
		mSavedState.clear();
		mFragments.clear();
		Parcelable[] states = bundle.getParcelableArray("states");
		if (states != null) {
			for (Parcelable saved : states)
				mSavedState.add((Fragment.SavedState) saved);
		}
		for (String key : bundle.keySet()) {
			if (!key.startsWith("f"))
				continue;
			Fragment fragment = mFragmentManager.getFragment(bundle, key);
			if (fragment == null)
				continue;
			int index = Integer.parseInt(key.substring(1));
			while (mFragments.size() <= index)
				mFragments.add(null);
			fragment.setMenuVisibility(false);
			mFragments.set(index, fragment);
		}
	}
}
