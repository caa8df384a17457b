/*
 * Supplies rows for a list of reddit links, as plain rows or as cards, with ad banner rows mixed
 * in while the ad helper reports ads available. Loads go through LinksetManager; each completed
 * load replaces the items, inserts banners and reports success or error to StateAdapter. Link
 * actions come back through the LinkHelper listener, which hides open controls, refreshes or
 * removes the link and tells the hosting activity when it implements LinksAdapterListener. Screen
 * lifecycle calls reach the ad helper only while ads are available.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.cysario.baconreader.R;
import com.cysario.baconreader.ads.AdBanner;
import com.cysario.baconreader.ads.AdFactory;
import com.cysario.baconreader.ads.AdHelper;
import com.cysario.baconreader.ads.AdHelperListView;
import com.cysario.baconreader.ads.OnBillingReadyListener;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.LinksetKey;
import com.cysario.baconreader.data.LinksetManager;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;

public class LinksBaseAdapter extends StateAdapter {
	public interface LinksAdapterListener {
		public void onLinkChanged(LinksBaseAdapter adapter, Link link);
		public void onLinkRemoved(LinksBaseAdapter adapter, Link removedLink, Link next);
	}

	/**
	 * getView hands any type below TYPE_FIRST or at or above TYPE_COUNT back to StateAdapter, so
	 * 3, 4 and 5 are the types built here.
	 */
	public static final int TYPE_LINK = 3;
	public static final int TYPE_CARD = 4;
	public static final int TYPE_BANNER = TYPE_CARD + 1;
	public static final int TYPE_FIRST = TYPE_LINK;
	public static final int TYPE_COUNT = TYPE_BANNER + 1;

	/**
	 * One instance of each is given to every holder and told of every holder bound in getView;
	 * hasFlipped and hideAllControls work through controlsCallback.
	 */
	protected final Flippable.FlipStateCallback controlsCallback = new Flippable.FlipStateCallback(false);
	protected final Flippable.FlipStateCallback selftextCallback = new Flippable.FlipStateCallback(true);
	protected LinkHelper linkHelper;
	protected boolean allowViewSubreddit;
	protected LinksetKey linksetKey;
	/**
	 * Row to highlight; setSelection(Link) stores -1 for a link not in the list, which matches no
	 * row.
	 */
	private int selected = 0;
	private boolean cardMode;	

	private AdHelper adHelper;	
	
	public LinksBaseAdapter(Activity activity, LinksetKey key, boolean cardMode) {
		super(activity);
		this.cardMode = cardMode;
		
		OnBillingReadyListener onBillingReadyListener = new OnBillingReadyListener() {
		    @Override
		    public void onReady(boolean isAvaliable) {
		        if(isAvaliable) {
		            fetchItems();
		            notifyDataSetChanged();
		        }
		    }
		};
		
		onSwitchAds(Utils.showTabletDesign(activity));
		
		linkHelper = new DetailLinkHelper(activity);
		linkHelper.addListener(linkHelperListener);

		if(key == null)
			throw new IllegalArgumentException("linksetKey can not be null");

		linksetKey = key;
		hasMore = true;
	}

	public void onChangeOrientation() {
		onSwitchAds(Utils.showTabletDesign(activity));
	}
	
	private void onSwitchAds(boolean enable) {
	}
	
	public void setCardMode(boolean value) {
		cardMode = value;
		notifyDataSetChanged();
	}
	
	/**
	 * Finds the link by id, scanning from the end, and returns the nearest link after it, else the
	 * nearest before it, skipping non-link rows. Example: with [A, ad, B] and B removed, nothing
	 * follows index 2, so the backward scan passes the ad and returns A. An absent id removes
	 * nothing and gives null; removing the only link also gives null.
	 */
	public Link removeAndGetNext(Link link) {
		Link result = null;
		int index = -1;
		for(int c = items.size() - 1; c >= 0; c--) {
			if(!(items.get(c) instanceof Link))
				continue;

			if(((Link)items.get(c)).id.equals(link.id)) {
				index = c;
				break;
			}
		}

		if(index != -1) {
			// Prefer the next link after the removed one, otherwise the previous one
			int c;
			for(c = index + 1; c < items.size(); c++) {
				if(items.get(c) instanceof Link)
					break;
			}
			if(c >= items.size()) {
				for(c = index - 1; c >= 0; c--) {
					if(items.get(c) instanceof Link)
						break;
				}
			}
			if(c >= 0 && c < items.size())
				result = (Link)items.get(c);
			items.remove(index);
		}
		return result;
	}

	public final int getViewTypeCount() { return TYPE_COUNT; }
	
	public final int getItemViewType(int position) {
		if (position < 0 || position >= items.size())
			return super.getItemViewType(position);

		Object o = items.get(position);

		if (o instanceof Link)
			return cardMode ? TYPE_CARD : TYPE_LINK;
		else if (isAdAvailable() && adHelper.isBannerViewType(items, position))
			return TYPE_BANNER;
		else
			return super.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;
		int type = getItemViewType(position);
		if (type < TYPE_FIRST || type >= TYPE_COUNT)
			result = super.getView(position, convertView, parent);
		else if (type == TYPE_BANNER) {
			// The subreddit title is set as a targeting value each time this banner row is bound.
			AdBanner ad =  ((AdHelperListView)adHelper).getAdBanner(items, position);
			if(ad != null) {
				ad.addParam(AdFactory.PARAM_SUBREDDIT, linksetKey.redditId.getTitle());
			}
			
			result = ((AdHelperListView)adHelper).getAdBannerView(items, position, convertView, parent);
			
		} else {
			// A recycled view keeps its holder in the tag, so only a null convertView inflates a
			// new row; the binding below runs either way.
			result = convertView;
			switch (type) {
			case TYPE_LINK: {
				if (convertView == null) {
					result = LinkHolder.inflateView(activity, parent);
					LinkHolder holder = new LinkHolder(activity, result, linkHelper, allowViewSubreddit, 
							selftextCallback, controlsCallback);
					result.setTag(holder);
				}
				break;
			}
			case TYPE_CARD: {
				if (convertView == null) {
					result = LinkCardHolder.inflateView(activity, parent);
					LinkCardHolder holder = new LinkCardHolder(activity, result, linkHelper, allowViewSubreddit, 
							selftextCallback);
					result.setTag(holder);
				}
				break;
			}
			
			}

			if (type == TYPE_LINK || type == TYPE_CARD) {
				LinkBaseHolder holder = (LinkBaseHolder)result.getTag();
				holder.setSelected(selected == position);
				holder.updateView(getItem(position));
				selftextCallback.onHolderCreated(holder);
				controlsCallback.onHolderCreated(holder);
			}
		}
		return result;
	}

	@Override
	public void onLoadMore() {
		// An empty list starts a fresh load; otherwise the page after the current items is asked
		// for.
		doLoadMore(items.size() == 0 ? LinksetManager.LOAD_INIT : LinksetManager.LOAD_AFTER);
	}
	
	public void loadReplace() {
		LinksetManager.resetHideRead(activity);
		doLoadMore(LinksetManager.LOAD_REPLACE);
	}

	private void doLoadMore(int loadMode) {
		LinksetManager.loadLinkset(activity, activity, 
				linksetKey, loadMode, 
				new Tasks.OnCompleteListener<LinksetManager.LinksetResult>() {
			public void onComplete(LinksetManager.LinksetResult lsres) {
				// Each result replaces the whole list, dropping earlier banner rows, and
				// fetchItems then inserts banners into the new list.
				items.clear();
				items.addAll(lsres.items);
	
				fetchItems();
				
				if (items.size() == 0 && linksetKey.redditId.toString().equalsIgnoreCase("friends"))
					emptyDetails = activity.getString(R.string.you_have_no_friends);
				else
					emptyDetails = null;

				// True only when the first item's subreddit differs from the linkset's name,
				// ignoring case; holders read it when getView creates them.
				if (items.size() > 0) {
					Link link = (Link)items.get(0);
					allowViewSubreddit = !linksetKey.redditId.getName().equalsIgnoreCase(link.subreddit);
				} else
					allowViewSubreddit = false;
						
				hasMore = lsres.more;
				loadSuccess();
			}

			public void onCancel(String details) {
				// Details containing 403 become a private-subreddit message; all other details
				// pass through unchanged.
				if (details != null && details.contains("403"))
					details = "This subreddit is private";
				loadError(details);
			}
		});
	}

	public void requery() {
		LinksetManager.fetchFilteredLinks(activity, linksetKey, items);
			
		fetchItems();
		
		notifyDataSetChanged();
	}

	@Override
	public void reset() {
		LinksetManager.clearLinkset(linksetKey);
		LinksetManager.resetHideRead(activity);
		super.reset();
	}

	public void onPause() {
		if(isAdAvailable()) {
			adHelper.onPause();		
		}
	}

	public void onDestroy() {
		LinksetManager.releaseLinkset(activity);
		
		if(isAdAvailable()) {
			adHelper.onDestroy();
		}
		
	}

	public void onStart() {
		if(isAdAvailable()) {
			adHelper.onStart();
		}
	}

	public void onStop() {
		if(isAdAvailable()) {
			adHelper.onStop();
		}
	}

	public void onResume() {
		if(isAdAvailable()) {
			adHelper.onResume();
		}
	}	
	
	/**
	 * Banners are added only with ads available and a non-empty list; onStart is then forwarded,
	 * so each load or requery also starts the ad helper.
	 */
	private void fetchItems() {
		if(isAdAvailable()) {
			int count = getCount();
			if (count > 0) {

				int[] positions = adHelper.getPositions();
		        if (positions != null) {
		            for (int position : positions) {
		            	addBanner(position);
		            }
		        }
						
			}
		}	
		
		this.onStart();
	}

	/**
	 * Inserts only where the helper reports a slot and the list already reaches past it, and each
	 * insertion shifts later rows. With 20 links and positions 6 and 13, ads land at 6 and at 13
	 * of the grown list; with 10 links the list has 11 rows after the first insertion, so 13 is
	 * skipped.
	 */
	private void addBanner(int position) {
		
		if(isAdAvailable()) {
			
			if(adHelper.hasAdPosition(position)) {
				if(items.size() > position)
				{
					items.add(position, adHelper.getAdItem(position));
				}	
			}
		}		
	}

	
	private boolean isAdAvailable() {
		boolean result = false;
		
		if(adHelper != null) 
			result = adHelper.isAvailable();
	
		return result; 
	}
	
	public int getSelection() {
		return selected;
	}
	
	public void setSelection(int position) {
		selected = position;
		notifyDataSetChanged();
	}
	
	public void setSelection(Link link) {
		setSelection(getItemPosition(link));
	}

	public int getItemPosition(Link link) {
		return items.indexOf(link);
	}

	public boolean hasFlipped() {
		return controlsCallback.hasFlipped();
	}

	public void hideAllControls() {
		BaseHolder.hideAllControls(controlsCallback);
		notifyDataSetChanged();
	}

	/**
	 * Both callbacks close open controls, tell the activity, then redraw; a removed link is taken
	 * out first so the activity is given the neighbour to show next.
	 */
	LinkHelper.LinkHelperListener linkHelperListener = new LinkHelper.LinkHelperListener() {
		public void onItemChanged(Link link) {
			BaseHolder.hideAllControls(controlsCallback);

			if (activity instanceof LinksAdapterListener)
				((LinksAdapterListener)activity).onLinkChanged(LinksBaseAdapter.this, link);

			notifyDataSetChanged();
		}
		
		public void onItemRemoved(Link link) {
			BaseHolder.hideAllControls(controlsCallback);
			Link next = removeAndGetNext(link);
			if (activity instanceof LinksAdapterListener)
				((LinksAdapterListener)activity).onLinkRemoved(LinksBaseAdapter.this, link, next);

			notifyDataSetChanged();
		}
	};
	
	/**
	 * Opening a link is treated as opening its comments, and both mark that link as the selected
	 * row.
	 */
	private class DetailLinkHelper extends LinkHelper {
		public DetailLinkHelper(Activity activity) {
			super(activity);
		}

		public void onOpen(Link link) {
			onComments(link);
		}

		public void onComments(Link link) {
			super.onComments(link);

			LinksBaseAdapter.this.setSelection(link);
		}
	}

	/**
	 * Builds a new listener per call that keeps the latest visible range and, once scrolling goes
	 * idle, tells the helper which visible positions are ad slots.
	 */
	public AbsListView.OnScrollListener getOnScrollListener() {

		final AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {

			private int firstVisibleItem;
			private int visibleItemCount;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				this.firstVisibleItem = firstVisibleItem;
				this.visibleItemCount = visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if(scrollState == SCROLL_STATE_IDLE)
					onCompleteScroll();
			}

			private void onCompleteScroll() {

				if(isAdAvailable()) {
				
					// The loop below covers firstVisibleItem up to, not including,
					// firstVisibleItem + visibleItemCount; first 5 with count 4 checks positions 5
					// to 8.
					ArrayList<Integer> visibleAds = new ArrayList<Integer>();
					
					// Determine which ads are visible
					for(int i = this.firstVisibleItem; i < (this.firstVisibleItem + this.visibleItemCount); i++) {

						if(adHelper.hasAdPosition(i)) {
							visibleAds.add(i);
						}
					}
					
					((AdHelperListView)adHelper).visibilityManager(visibleAds);
				}				
			}
		};

		return listener;
	}	
}
