/*
 * Shows one link set as a vertical list with pull-to-refresh, building a LinksAdapter from the key
 * and card-mode flag stored in the argument bundle. Data is loaded three ways: a swipe down
 * replaces the list, scrolling down near the end asks for more, and onResume requeries. Each
 * finished load clears the loadMore guard and the refresh spinner, reports the first link to a
 * hosting activity that implements ListLoadListener, and passes the last visible link to
 * ContentMapper when it is enabled. The hasData flag keeps the first link from being reported
 * again until a refresh or reload clears it.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cysario.baconreader.adapters.LinksAdapter;
import com.cysario.baconreader.ads.baconads.ContentMapper;
import com.cysario.baconreader.data.LinksetKey;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.utils.Utils;

public class LinkListFragment extends Fragment implements ReloadingFragment {

	private static final String TAG = "LinkListFragment";

	/**
	 * The key is stored as its string form and rebuilt with LinksetKey.valueOf in onCreate, so the
	 * two must round-trip.
	 */
	private static final String ARG_LINKSETKEY = "linkset_key";
	private static final String ARG_CARDMODE = "card_mode";

	// data
	private LinksetKey linksetKey;
	private boolean cardMode;

	// link state
	private boolean hasData;

	// views
	private RecyclerView rvLinks;
	private LinksAdapter linksAdapter;
	private LinearLayoutManager layoutManager;
	private SwipeRefreshLayout swipeRefreshLayout;

	// loading
	private boolean loadMore = false; // Prevent multiple loadMore at once
	/**
	 * The adapter calls this after a load; this is the only place loadMore is cleared, so scroll
	 * loading stays blocked until a load completes.
	 */
	private LinksAdapter.OnLoadListener loadListener  = new LinksAdapter.OnLoadListener() {
		@Override
		public void onLoadComplete() {
			loadMore = false;
			if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
			handleFirstLink();
			updateLastVisiblePost();
		}
	};
	private SwipeRefreshLayout.OnRefreshListener swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Clearing hasData first lets the next completed load report the new first item to the
			// activity.
			hasData = false;
			if (linksAdapter != null) linksAdapter.loadReplace();
		}
	};

	// required interface
	public interface ListLoadListener {
		void onFirstLink(Link link);
	}

	// factory
	public static LinkListFragment newInstance(LinksetKey linksetKey, boolean cardMode) {
		LinkListFragment fragment = new LinkListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_LINKSETKEY, linksetKey.toString());
		args.putBoolean(ARG_CARDMODE, cardMode);
		fragment.setArguments(args);
		return fragment;
	}

	// public
	public LinkListFragment() {
		// Required empty public constructor
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining keeps the fields across configuration changes, but the views and adapter are
		// still rebuilt in onCreateView.
		setRetainInstance(true);

		// Fragments not created through newInstance have no arguments, and getArguments returns
		// null here.
		linksetKey = LinksetKey.valueOf(getArguments().getString(ARG_LINKSETKEY));
		cardMode = getArguments().getBoolean(ARG_CARDMODE);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_links_list, container, false);
		initialize(v);
		return v;
	}

	// private
	private void initialize(View v) {
		swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(swipeRefreshListener);
		swipeRefreshLayout.setProgressViewOffset(false, 0, Utils.dpToPx(120));

		rvLinks = (RecyclerView) v.findViewById(R.id.rv_links);
		rvLinks.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		rvLinks.setLayoutManager(layoutManager);
		linksAdapter = new LinksAdapter(getActivity(), linksetKey, cardMode);
		// The exclude flag is set before the adapter is attached and before any load starts.
		linksAdapter.setExcludeFlag(getFlagToExclude());
		rvLinks.setAdapter(linksAdapter);
		linksAdapter.setOnLoadListener(loadListener);
		// As an inner class, the listener also reads and sets this fragment's loadMore flag.
		rvLinks.addOnScrollListener(new ScrollListener(layoutManager, linksAdapter));
		rvLinks.setVerticalScrollBarEnabled(true);
	}

	public void setCardMode(boolean cardMode) {
		this.cardMode = cardMode;
		linksAdapter.setCardMode(cardMode);
	}

	private void handleFirstLink() {
		// If the adapter has no link at position 0, position 0 is still selected but hasData stays
		// false, so the next load tries again.
		if (!hasData && getActivity() instanceof ListLoadListener) {
			Link link = (Link) linksAdapter.getItem(0);
			linksAdapter.setSelection(0);
			if (link != null) {
				((ListLoadListener) getActivity()).onFirstLink(link);
				hasData = true;
			}
		}
	}

	private void handleLink(Link link) {
		// Reuses onFirstLink to tell the activity about any link, not just the first one.
		if (getActivity() instanceof ListLoadListener) {
			linksAdapter.setSelection(linksAdapter.getItemPosition(link));
			((ListLoadListener)getActivity()).onFirstLink(link);
		}
	}

	// interface ReloadingFragment
	@Override
	public void onReload() {
		// Clearing hasData means the first completed load after the reset is reported again.
		hasData = false;
		if (linksAdapter != null) linksAdapter.reset();
		if (rvLinks != null) rvLinks.scrollToPosition(0);
	}

	// public
	public void selectLink(Link link) {
		if (linksAdapter != null) linksAdapter.setSelection(link);
	}

	public void scrollToLink(final Link link) {
		if (rvLinks != null) {
			// Posting defers the position lookup until the view's pending work has run, so it
			// matches the adapter's current contents.
			rvLinks.post(()-> {
					int position = linksAdapter.getItemPosition(link);
					rvLinks.scrollToPosition(position);
					handleLink(link);
			});
		}
	}

	public Link removeAndGetNext(Link link) {
		// linksAdapter is not checked here, so this needs onCreateView to have run; the next link
		// is taken before requery changes the list.
		Link lnk = linksAdapter.removeAndGetNext(link);
		requery();
		return lnk;
	}

	public void requery() {
		if (linksAdapter != null) linksAdapter.requery();
		handleFirstLink();
	}

	public boolean hasFlipped() {
		return linksAdapter != null && linksAdapter.hasFlipped();
	}

	public void hideAllControls() {
		if (linksAdapter != null) {
			linksAdapter.hideAllControls();
		}
	}

	// lifecycle
	@Override public void onResume() {
		super.onResume();
		// requery may also report the first link if none has been reported yet.
		requery();
		if(linksAdapter != null) {
			linksAdapter.onResume();
		}
		updateLastVisiblePost();
	}

	@Override public void onDestroyView() {
		if (linksAdapter != null)
			linksAdapter.onDestroy();
		super.onDestroyView();
	}

	@Override public void onPause() {
		super.onPause();
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
			swipeRefreshLayout.clearAnimation();
		}
		if (linksAdapter != null)
			linksAdapter.onPause();

	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request code with RESULT_OK hides the controls and requeries; every result
		// still reaches super.
		if (requestCode == 10230 && resultCode == Activity.RESULT_OK) {
			if (linksAdapter != null) {
				linksAdapter.hideAllControls();
				linksAdapter.requery();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// ads
	private void updateLastVisiblePost() {
		if (linksAdapter == null || layoutManager == null)
			return;
		// This returns RecyclerView.NO_POSITION (-1) when nothing is laid out, and that value goes
		// to getItem unchanged.
		int lastVisibleItemPos = layoutManager.findLastVisibleItemPosition();
		Object visiblePost = linksAdapter.getItem(lastVisibleItemPos);
		if(visiblePost == null)
			return;

		if(!ContentMapper.INSTANCE.isEnabled()){
			return;
		}

		// Only Link items are passed on; any other item type in the adapter is ignored.
		if(visiblePost instanceof Link) {
			ContentMapper.INSTANCE.setBannerContentUrl((Link) visiblePost);
		}
	}

	// private
	private boolean getFlagToExclude() {
		String name;
		// A null key or redditId gives false; otherwise true only for the exact, case-sensitive
		// names "All" and "Popular".
		if (linksetKey == null || linksetKey.redditId == null) return false;
		name = linksetKey.redditId.getName();
		if (name.equals("All") || name.equals("Popular")) return true;
		return false;
	}

	public class ScrollListener extends RecyclerView.OnScrollListener {
		private RecyclerView.LayoutManager mLayoutManager;
		private LinksAdapter linksAdapter;
		private int lastVisibleItem;

		public ScrollListener(LinearLayoutManager layoutManager, LinksAdapter linksAdapter) {
			this.mLayoutManager = layoutManager;
			this.linksAdapter = linksAdapter;
		}

		@Override public void onScrolled(RecyclerView parent, int dx, int dy) {
			super.onScrolled(parent, dx, dy);
			// Upward and zero scrolls never trigger loading or update the last visible post.
			if (dy <= 0) return;
			int totalItemCount = mLayoutManager.getItemCount();
			if (mLayoutManager instanceof LinearLayoutManager) {
				lastVisibleItem = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
				updateLastVisiblePost();
			}
			// With 25 items, loading starts once the last visible index reaches 22, since 25 <= 22
			// + 3; without a LinearLayoutManager, lastVisibleItem keeps its previous value.
			if (totalItemCount <= (lastVisibleItem + 3) && linksAdapter != null && !loadMore) {
				loadMore = true;
				linksAdapter.loadindData();
			}
		}
	}
}
