/*
 * Backs a view pager of link detail pages, filled either with a whole linkset that LinksetManager
 * loads page by page or with one link that ThreadManager resolves. The page count comes from items
 * plus the hasMore and error flags, with one trailing page that shows loading or the error. When
 * the pager builds that trailing page, a load is posted, and its result replaces items and
 * notifies the pager. The OnLoadListener hears when a single link resolves, when the first linkset
 * page arrives and when a later page arrives. setPrimaryItem tracks the current DetailLinkFragment
 * and calls onSelected and onDeselected on it as the page changes.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.ads.baconads.AdHelper;
import com.cysario.baconreader.ads.baconads.NativeAdFragment;
import com.cysario.baconreader.ads.baconads.NativeIntAdHandler;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.LinksetKey;
import com.cysario.baconreader.data.LinksetManager;
import com.cysario.baconreader.data.ThreadKey;
import com.cysario.baconreader.data.ThreadManager;
import com.cysario.baconreader.reddit.Link;

import java.util.ArrayList;
import java.util.List;

public class DetailLinksetAdapter extends MyFragmentStatePagerAdapter {
	private static final String TAG = "DetailAdapter";
	
	public interface OnLoadListener {
		void onSingleLinkResolved(Link link);
		void onLoadComplete();
		void onLoadMoreComplete(Link linkActive);
	}
	
	/**
	 * Links in pager order, one page each; being public, other code can read and change it
	 * directly.
	 */
	public final List<Link> items = new ArrayList<Link>();
	
	private final Activity activity;
	private LinksetKey linksetKey;
	private String selectedCommentId;
	private int parents;
	private DetailLinkFragment selected;
	private OnLoadListener listener;
	private boolean hasMore;
	private String error;
	private boolean loading;
	/**
	 * True only while the first linkset page is being notified, so setPrimaryItem does not select
	 * a page mid-rebuild; onComplete then selects once itself.
	 */
	private boolean noSelect;
	private NativeIntAdHandler nativeIntAdHandler;

	public DetailLinksetAdapter(FragmentActivity host) {
		super(host.getSupportFragmentManager());
		this.activity = host;
	}
	
	public void setOnLoadListener(OnLoadListener loadListener) {
		this.listener = loadListener;
	}
	
	public void openLinkset(LinksetKey linksetKey) {
		this.linksetKey = linksetKey;
		selectedCommentId = null;
		items.clear();
		error = null;
		hasMore = true;
		loading = true;
		onLoadMore();
		
		// If the load finished synchronously, onComplete has already cleared loading and notified,
		// so this second notify is skipped.
		if (loading) {
			notifyDataSetChanged();
		}
	}
	
	public void openSingleLink(final Link link, String linkId, String commentId, int parents) {
		// Without a linkset, onLoadMore would throw, so each path here either sets hasMore false
		// through addSingleLink or keeps loading true until the thread callback sets an error or
		// adds the link.
		this.linksetKey = null;
		this.selectedCommentId = commentId;
		this.parents = parents;
		error = null;
		items.clear();
		
		if (link != null) {
			addSingleLink(link);
			if (listener != null) {
				listener.onSingleLinkResolved(link);
			}
			return;
		}
		
		hasMore = true;
		loading = true;
		
		ThreadKey key = new ThreadKey(linkId, Preferences.getDefaultCommentSort(), commentId, parents, 0);
		ThreadManager.loadThread(activity, this, key, 0, new Tasks.OnCompleteListener<ThreadManager.CommentData>() {
			@Override
			public void onComplete(ThreadManager.CommentData data) {
				loading = false;
				addSingleLink(data.link);
				if (listener != null) {
					listener.onSingleLinkResolved(data.link);
				}
			}

			@Override
			public void onCancel(String message) {
				loading = false;
				error = message;
				notifyDataSetChanged();
			}
		});
		
		if (loading) {
			notifyDataSetChanged();
		}
	}
	
	private void addSingleLink(Link link) {
		items.add(link);
		hasMore = false;
		notifyDataSetChanged();
	}

	public void removeLink(Link link) {
		items.remove(link);
		notifyDataSetChanged();
	}
	
	@Override
	public int getItemPosition(Object arg0) {
		// Every page is rebuilt on each notify, because items can be replaced, shrunk or shifted
		// by ads and removals.
		return POSITION_NONE;
	}
	
	@Override
	public int getCount() {
		int size = items.size();
		// For example, 3 links with hasMore true give 4 pages, and the last one shows loading or
		// the error.
		return hasMore || error != null ? size + 1 : size;
	}

	@Override
	public Fragment getItem(int position) {
		if (position >= 0 && position < items.size()) {
            Fragment fragment = getNativeAdFragment(position);
            if (fragment != null) return fragment;

			Link link = getValidLink(position);
			if (link == null) return DetailLoadingFragment.newInstance();
			ThreadKey key = new ThreadKey(link.id, Preferences.getDefaultCommentSort(), selectedCommentId, parents, 0);
			// Text type applies when there is no linkset or when the link's subreddit differs from
			// the linkset's name, ignoring case.
			boolean isTextType = linksetKey == null || !linksetKey.redditId.getName().equalsIgnoreCase(link.subreddit);
			return DetailLinkFragment.newInstance(position, key, true, isTextType, false);
		} else if (position == items.size() && hasMore && error == null) {
			(new Handler()).post(new Runnable() {
				@Override
				public void run() {
					loadMore();
				}
			});
			return DetailLoadingFragment.newInstance();
		} else {
			// Reached only for the trailing page when error is set, since getCount adds that page
			// only for hasMore or an error.
			return DetailErrorFragment.newInstance(error);
		}
	}
	
	@Override
	public String getTag(int position) {
		Link link = getLink(position);
		return link == null ? null : link.id;
	}
	
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		if (object instanceof DetailLinkFragment) {
			// The identity check keeps repeated calls for the same page from firing onSelected
			// again.
			if (object != selected) {
				if (selected != null) {
					selected.onDeselected();
				}
				if (!noSelect) {
					((DetailLinkFragment) object).onSelected();
				}
				this.selected = (DetailLinkFragment) object;
			}
		}
	}
	
	public DetailLinkFragment getSelectedFragment() {
		return selected;
	}
	
	public Link getLink(int position) {
		return (position >= 0 && position < items.size()) ? items.get(position) : null;
	}
	
	/**
	 * Returns -1 when no link matches; links with a null id never match.
	 */
	public int getPosition(String id) {
		for (int i = 0; i < items.size(); ++i) {
			String linkId = items.get(i).id;
			if (linkId != null && linkId.equals(id)) {
				return i;
			}
		}
		return -1;
	}

	private void loadMore() {
		// Skips the load while one is running, when nothing more is left, or after an error, so
		// repeated posts from getItem start at most one load.
		if (!loading && hasMore && error == null) {
			loading = true;
			onLoadMore();
		}
	}

	protected void onLoadMore() {
		if (linksetKey == null) {
			throw new IllegalArgumentException("called loadMore without linkset");
		}
		// An empty list asks for the first page; otherwise it asks for the page after the current
		// links.
		final int loadPlan = items.size() == 0 ? LinksetManager.LOAD_INIT : LinksetManager.LOAD_AFTER;
		LinksetManager.loadLinkset(activity, activity, linksetKey, loadPlan, new Tasks.OnCompleteListener<LinksetManager.LinksetResult>() {
			@Override
			public void onComplete(LinksetManager.LinksetResult result) {
				// The result replaces items outright, so result.items is taken as the whole
				// linkset so far, not only the new page.
				items.clear();
				for (Object item : result.items) {
					items.add((Link) item);
				}
				hasMore = result.more;
				loading = false;
				
				if (loadPlan == LinksetManager.LOAD_INIT) {
					noSelect = true;
					notifyDataSetChanged();
					if (listener != null) {
						listener.onLoadComplete();
					}
					noSelect = false;
					if (selected != null) {
						selected.onSelected();
					}
				}
				else {
					notifyDataSetChanged();
					if (listener != null && selected != null) {
						listener.onLoadMoreComplete(selected.getLink());
					}
				}
			}

			@Override
			public void onCancel(String message) {
				// A null message still becomes non-null here, which is what makes getCount and
				// getItem show the error page.
				error = message != null ? message : "error";
				loading = false;
				notifyDataSetChanged();
			}
		});
	}
	
	public void onDestroy() {
		LinksetManager.releaseLinkset(activity);
	}

    public void setNativeIntAdHandler(NativeIntAdHandler nativeIntAdHandler) {
        this.nativeIntAdHandler = nativeIntAdHandler;
    }

    public Link getValidLink(int position) {
        final Link link = getLink(position);

        // A link with no id shows as loading and is dropped after this page pass, together with
        // the notify, so the pager never sees the count change untold.
        if (link != null && link.id == null) {
            (new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    // By identity: any two links without an id are equal.
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i) == link) {
                            items.remove(i);
                            notifyDataSetChanged();
                            return;
                        }
                    }
                }
            });
            return null;
        }
        return link;
    }

    private Fragment getNativeAdFragment(int position) {
        // No ad page is returned when ads are off or no ad handler is set.
        if (!AdHelper.showAds(activity)) return null;

        if (nativeIntAdHandler != null) {
            NativeAdFragment fragment = nativeIntAdHandler.renderNativeAd(position);
            if (fragment != null) {
                // An ad page replaces the link, so that link's fragment is deselected if it is the current one.
                if (selected != null && selected.getLink() == getLink(position)) {
                    selected.onDeselected();
                    selected = null;
                }
                return fragment;
            }
        }
        return null;
    }
}
