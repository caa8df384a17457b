/*
 * Drives a ViewPager through the PagerAdapter calls. startUpdate checks the container,
 * instantiateItem and destroyItem queue adds and removes on one shared transaction, setPrimaryItem
 * moves the menu and visibility to the current page, and finishUpdate commits. Three maps share
 * the state: live pages by their creation position, the tag of each live tagged page, and the
 * saved state of each destroyed tagged page. saveState and restoreState carry the tag states and
 * the live fragments across a recreation.
 */
package com.cysario.baconreader.adapters;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Pager adapter that, like a fragment state pager, keeps only the pages near the current one
 * alive, but saves a removed page's state under its tag (getTag) instead of its position. When
 * the items move (pages inserted before it, or the list rebuilt on notify), a page still gets its
 * own state back. Pages without a tag keep no state.
 */
public abstract class MyFragmentStatePagerAdapter extends PagerAdapter {
	private static final String STATE_TAGS = "tags";
	/**
	 * Prefix of the keys of live fragments in the saved Bundle, followed by the position: the page
	 * at 3 goes under "f3", and restoreState parses the 3 back out.
	 */
	private static final String STATE_FRAGMENT = "f";

	private final FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	private final Map<Integer, Fragment> fragments = new HashMap<>();
	private final Map<Fragment, String> fragmentTags = new HashMap<>();
	/**
	 * Outlives the fragments: an entry is overwritten when a page with the same tag is destroyed
	 * again, and restoreState is the only place that drops entries.
	 */
	private final HashMap<String, Fragment.SavedState> savedStates = new HashMap<>();
	private Fragment primary;

	public MyFragmentStatePagerAdapter(FragmentManager fm) {
		this.fragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	/**
	 * The key under which the page at position keeps its state; null keeps none.
	 */
	public String getTag(int position) {
		return null;
	}

	@Override
	public void startUpdate(ViewGroup container) {
		if (container.getId() == View.NO_ID) {
			throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
		}
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = fragments.get(position);
		if (fragment != null) {
			return fragment;
		}

		// Opened lazily by the first add or remove of an update pass and committed once in
		// finishUpdate, so a pass over several pages costs one commit.
		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}

		fragment = getItem(position);
		String tag = getTag(position);
		if (tag != null) {
			Fragment.SavedState state = savedStates.get(tag);
			if (state != null) {
				// This has to come before the add below, since a fragment only takes an initial
				// saved state while it is not yet added.
				fragment.setInitialSavedState(state);
			}
			fragmentTags.put(fragment, tag);
		}
		// New pages start hidden and without a menu; setPrimaryItem turns both on for the current
		// page only.
		fragment.setMenuVisibility(false);
		fragment.setUserVisibleHint(false);
		fragments.put(position, fragment);
		transaction.add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;

		if (transaction == null) {
			transaction = fragmentManager.beginTransaction();
		}

		String tag = fragmentTags.remove(fragment);
		// A page created in this pass whose add is not yet committed is not added, so it has no
		// state to save and its tag is simply dropped.
		if (tag != null && fragment.isAdded()) {
			savedStates.put(tag, fragmentManager.saveFragmentInstanceState(fragment));
		}
		// The page may have moved since it was created, so it is looked up by identity.
		Integer key = null;
		for (Map.Entry<Integer, Fragment> entry : fragments.entrySet()) {
			if (entry.getValue() == fragment) {
				key = entry.getKey();
				break;
			}
		}
		if (key != null) {
			fragments.remove(key);
		}
		if (fragment == primary) {
			primary = null;
		}
		transaction.remove(fragment);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != primary) {
			if (primary != null) {
				primary.setMenuVisibility(false);
				primary.setUserVisibleHint(false);
			}
			if (fragment != null) {
				fragment.setMenuVisibility(true);
				fragment.setUserVisibleHint(true);
			}
			primary = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			// Runs the adds and removes at once, so the new page views exist when the pager lays
			// out, and does not throw if the activity state is already saved.
			transaction.commitNowAllowingStateLoss();
			transaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}

	@Override
	public Parcelable saveState() {
		Bundle state = new Bundle();
		Bundle tags = new Bundle();
		for (Map.Entry<String, Fragment.SavedState> entry : savedStates.entrySet()) {
			tags.putParcelable(entry.getKey(), entry.getValue());
		}
		state.putBundle(STATE_TAGS, tags);
		for (Map.Entry<Integer, Fragment> entry : fragments.entrySet()) {
			Fragment fragment = entry.getValue();
			// putFragment only stores a reference to a fragment the manager holds, so pages still
			// waiting on an uncommitted add are left out.
			if (fragment.isAdded()) {
				fragmentManager.putFragment(state, STATE_FRAGMENT + entry.getKey(), fragment);
			}
		}
		return state;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		if (!(state instanceof Bundle)) {
			return;
		}
		Bundle bundle = (Bundle) state;
		bundle.setClassLoader(loader);
		savedStates.clear();
		fragments.clear();
		fragmentTags.clear();
		Bundle tags = bundle.getBundle(STATE_TAGS);
		if (tags != null) {
			tags.setClassLoader(loader);
			for (String tag : tags.keySet()) {
				Fragment.SavedState saved = tags.getParcelable(tag);
				if (saved != null) {
					savedStates.put(tag, saved);
				}
			}
		}
		for (String key : bundle.keySet()) {
			if (key.startsWith(STATE_FRAGMENT)) {
				Fragment fragment = fragmentManager.getFragment(bundle, key);
				if (fragment != null) {
					int position = Integer.parseInt(key.substring(STATE_FRAGMENT.length()));
					fragment.setMenuVisibility(false);
					fragments.put(position, fragment);
					String tag = getTag(position);
					if (tag != null) {
						fragmentTags.put(fragment, tag);
					}
				}
			}
		}
	}
}
