/*
 * Shows one post's detail screen: a header holding the post's media or self text and an action
 * card, with its comment thread listed below. The post comes from an activity-scoped view model by
 * adapter position, or else from JSON saved in instance state. Every header rebuild goes through
 * resetHeader, which picks the card-mode or list layout from preferences. Comments load only once
 * the fragment is both resumed and selected by its host, tracked by an activated flag. EventCenter
 * broadcasts and LinkHelper callbacks keep the held link current, and changes are forwarded to the
 * activity when it implements the listener interfaces declared here.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cysario.baconreader.BrowserActivity;
import com.cysario.baconreader.BrowserBase;
import com.cysario.baconreader.LinkDetailViewModel;
import com.cysario.baconreader.LinkProcessor;
import com.cysario.baconreader.PSWebView;
import com.cysario.baconreader.PostCommentActivity;
import com.cysario.baconreader.PostMediaHandler;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.R;
import com.cysario.baconreader.ReloadingFragment;
import com.cysario.baconreader.YListView;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.data.LinksetManager;
import com.cysario.baconreader.data.SpoilerManager;
import com.cysario.baconreader.data.SubredditManager;
import com.cysario.baconreader.data.ThreadKey;
import com.cysario.baconreader.imagecache.ImageLoader;
import com.cysario.baconreader.imageutils.ImgurHandler;
import com.cysario.baconreader.imgur_gallery.ImgurGalleryViewer;
import com.cysario.baconreader.parser.RedditSpanner;
import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.RedditVideo;
import com.cysario.baconreader.reddit_gallery.RedditGalleryViewer;
import com.cysario.baconreader.reddit_gallery.RedditImage;
import com.cysario.baconreader.utils.EventCenter;
import com.cysario.baconreader.utils.ExtensionHelperKt;
import com.cysario.baconreader.utils.JacksonMapper;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

import org.codehaus.jackson.type.TypeReference;

public class DetailLinkFragment extends Fragment implements ReloadingFragment, View.OnClickListener {

	private static final String TAG = "DetailLinkFragment";
	private static final boolean DEBUG = false;
	private static final String ARG_LINK = "link";
	private static final String ARG_THREADKEY = "thread_key";
	private static final String ARG_ALLOWTHUMBNAIL = "allow_thumbnail";
	private static final String ARG_ALLOWVIEWSUB = "allow_viewsub";
	private static final String ARG_TABLETDETAILUI = "tabletdetailui";

	/**
	 * Set from the "key.position" argument and used as the lookup index into the shared view
	 * model; -1 means no argument was given.
	 */
	private int adapterPosition = -1;
	private PostMediaHandler mediaHandler;
	private boolean isMediaResolved = false, selfTextDisplayed = false;
	private YListView listView;
	private SwipeRefreshLayout swipeLayout;
	private CommentsAdapter adapter;
	private View header;
	private LinkHelper linkHelper;
	private LinkCardHelper cardHelper;
	private TextView collapseButton, sortTitle;
	private Link link;
	private ThreadKey threadKey;
	private PopupMenu sortPopup;
	private ImageView thumbnailView, thumbnailCorners;
	private FrameLayout thumbnailContainer;
	/**
	 * activated is true only between activate and deactivate, so the comment thread is opened once
	 * per activation rather than on every resume or selection.
	 */
	private boolean allowAnimation, selected, activated, resumed;
	private boolean tabletDetailUI;
	private boolean allowThumbnail;
	private LongSparseArray<String> sorts = new LongSparseArray();
	private boolean shouldReactToDragStop;
	/**
	 * Starts from the user's collapse-all preference, but onCreate forces it to false when the
	 * thread key has parent levels.
	 */
	private boolean isCollapsed = Preferences.getCollapseAllComments();
	private int pageScrollState;
	private int indexSet = 0;
	private LinkDetailViewModel linkDetailViewModel = null;

	/**
	 * The link itself is not put into the arguments; only its position is stored, and onCreate
	 * reads the link back from the view model by that position.
	 */
	public static DetailLinkFragment newInstance(int position, ThreadKey threadKey, boolean allowThumbnail,
	    boolean allowViewSub, boolean tabletDetailUI) {
		DetailLinkFragment f = new DetailLinkFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("key.position", position);
		bundle.putString(ARG_THREADKEY, threadKey.toString());
		bundle.putBoolean(ARG_ALLOWTHUMBNAIL, allowThumbnail);
		bundle.putBoolean(ARG_ALLOWVIEWSUB, allowViewSub);
		bundle.putBoolean(ARG_TABLETDETAILUI, tabletDetailUI);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Scoping the view model to the activity gives every detail fragment of that activity the
		// same instance, which is what makes the position lookup work.
		this.linkDetailViewModel = new ViewModelProvider(
			requireActivity(),
			new ViewModelProvider.AndroidViewModelFactory(requireActivity().getApplication())
		).get(LinkDetailViewModel.class);

		ExtensionHelperKt.log("ldmodel", "DetailLinkFragment -> linkDetailViewModel= " + linkDetailViewModel.toString(), false);

		Bundle bundle = this.getArguments();
		if (bundle != null) {
			adapterPosition = bundle.getInt("key.position", -1);
			threadKey = ThreadKey.valueOf(bundle.getString(ARG_THREADKEY));
			allowThumbnail = bundle.getBoolean(ARG_ALLOWTHUMBNAIL);
			tabletDetailUI = bundle.getBoolean(ARG_TABLETDETAILUI);
		}
		if (this.linkDetailViewModel != null) {
			this.link = this.linkDetailViewModel.getLink(adapterPosition);
		}
		// If the view model has no link for this position, the JSON written by onSaveInstanceState
		// is used; a parse failure is swallowed and leaves link null for the check below.
		if (this.link == null && savedInstanceState != null) {
			try {
				this.link = JacksonMapper.parseJson(savedInstanceState.getString(ARG_LINK), new TypeReference<Link>() {
				});

			} catch (Throwable t) {
			}
		}
		// Both values are required by nearly every later method, so creation fails early instead
		// of failing in onCreateView.
		if (link == null || threadKey == null) {
			throw new IllegalArgumentException("null arguments");
		}

		linkHelper = new DetailLinkHelper(getActivity());
		linkHelper.addListener(linkHelperUpdated);

		// A key with parent levels points into a comment's context, so the thread is always opened
		// expanded there.
		if (threadKey.parents > 0) {
			isCollapsed = false;
		}

		// Each receiver registered here is removed in onDestroy; headerEventReceiver serves three
		// keys and simply rebuilds the header.
		try {
			EventCenter.registerReceiver("LINK_DELETED", linkDeletedReceiver);
			EventCenter.registerReceiver("LINK_CHANGED", linkChangedReceiver);
			EventCenter.registerReceiver("TOGGLE_TITLE", headerEventReceiver);
			EventCenter.registerReceiver("DETAIL_FULLSCREEN", headerEventReceiver);
			EventCenter.registerReceiver("DETAIL_CARDMODE", headerEventReceiver);
		} catch (Exception e) {
			Log.d(TAG, "Exception while registering receivers: " + e);
			e.printStackTrace();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		if (link != null) {
			try {
				out.putString(ARG_LINK, JacksonMapper.writeJson(link));
			} catch (Throwable t) {
			}
		}
	}

	public Link getLink() {
		return link;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_listview_details, container, false);
		populateSorts();
		swipeLayout = view.findViewById(R.id.swipeLayout);
		swipeLayout.setOnRefreshListener(swipeRefresh);

		adapter = new CommentsAdapter(getActivity());
		adapter.setOnLoadListener(loadListener);

		listView = view.findViewById(R.id.listView);
		listView.setSwipeRefreshHack(true);

		resetHeader();

		listView.setAdapter(adapter);
		listView.setOnScrollListener(scrollListener);

		// The callback may arrive after the activity has gone, hence the guard; once spoiler rules
		// resolve, the self text is redrawn and comments are re-queried unless a load is already
		// running.
		SpoilerManager.resolve(getActivity(), link.subreddit, new SpoilerManager.SpoilerManagerListener() {
			@Override
			public void onResolved(String subreddit) {
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				updateSelftext();
				if (!adapter.isLoading())
					adapter.requery();
			}
		});

		return view;
	}

	/**
	 * Rebuilds the list header from scratch: the old header view is removed, and the old media
	 * handler is hidden and destroyed before a new layout is inflated, so two media players never
	 * hold the same header.
	 */
	private void resetHeader() {
		isMediaResolved = false;
		selfTextDisplayed = false;
		if (this.header != null) {
			listView.removeHeaderView(this.header);
		}

		if (mediaHandler != null) {
			mediaHandler.hide();
			mediaHandler.onDestroy();
			mediaHandler = null;
		}

		// Card mode uses the detail_card layout, media handler type 0 and no pull-to-refresh. The
		// list layout uses type 1, or type 2 on the tablet UI, and enables pull-to-refresh.
		if (isCardMode()) {
			try {
				this.header = LayoutInflater.from(getActivity()).inflate(R.layout.detail_card, listView, false);
				listView.addHeaderView(this.header, new Object(), false);
			} catch (Exception e) {
				// If the card layout cannot be inflated, the whole activity is closed and the rest
				// of the setup is skipped.
				getActivity().finish();
				return;
			}
			PortraitPageLayout page = (PortraitPageLayout) header.findViewById(R.id.page);
			page.setFullscreen(Preferences.getFullscreenModeDetails());

			if (!Preferences.getShowDetailTitle()) {
				header.findViewById(R.id.title).setVisibility(View.GONE);
				header.findViewById(R.id.subtext).setVisibility(View.GONE);
			}
			if (link.is_self != null && link.is_self) {
				header.findViewById(R.id.selftextList).setVisibility(View.VISIBLE);
				updateSelftext();
			} else {
				header.findViewById(R.id.postMedia).setVisibility(View.VISIBLE);
				mediaHandler = new PostMediaHandler(getActivity(), link, 0, header,
				    postMediaListener);
				mediaHandler.setShowWebPages(true);
				mediaHandler.setBlockContent(true);
				mediaHandler.setAllowAnimation(allowAnimation);

				if (!isMediaResolved) {
					mediaHandler.start();
				}
				// Marks the header as already showing content, so that updateSelftext in list mode
				// does not also show quick self text for link posts.
				selfTextDisplayed = true;
			}
			swipeLayout.setEnabled(false);
		} else {
			this.header = LayoutInflater.from(getActivity()).inflate(R.layout.detail_link, listView, false);
			listView.addHeaderView(this.header, new Object(), false);

			if (Preferences.getShowDetailTitle()) {
				thumbnailContainer = header.findViewById(R.id.thumbnail_container);
			ImageView thumbnailAlbum = header.findViewById(R.id.thumbnail_album);
				thumbnailView = header.findViewById(R.id.thumbnail);
			thumbnailCorners = header.findViewById(R.id.thumbnail_corners);

			if (allowThumbnail && Preferences.getLoadThumbnails() && Utils.canShowThumbnail(link)) {
					thumbnailContainer.setVisibility(View.VISIBLE);
				thumbnailAlbum.setVisibility(link.isGallery ||
				    ImgurHandler.isCollection(link.url) ? View.VISIBLE : View.GONE);
				thumbnailView.setImageBitmap(null);
					LinkProcessor.loadThumbnail(getActivity(), link, thumbnailView);
				thumbnailCorners.setVisibility(View.VISIBLE);
			}
			} else {
				header.findViewById(R.id.headerContent).setVisibility(View.GONE);
			}

			TextView quickSelfText = header.findViewById(R.id.quickSelfText);
			ThemeHelper.applyRobotoRegular(quickSelfText);
			ThemeHelper.applyFontSize(quickSelfText);

			if (link.is_self != null && link.is_self) {
				if (!TextUtils.isEmpty(link.selftext)) {
					updateSelftext();
				}
			} else {
				View postMedia = header.findViewById(R.id.postMedia);
				View spacer = header.findViewById(R.id.spacer);
				// Gallery URLs are kept out of the inline media here unless the tablet UI is
				// active.
				boolean block = RedditImage.Companion.isGallery(link.url) || ImgurGalleryViewer.isHandled(link.url);
				if (tabletDetailUI || (Preferences.getShowImagesInCommentsScreen() && !block)) {
					postMedia.setVisibility(View.VISIBLE);
					quickSelfText.setVisibility(View.GONE);

					int type = 1;
					if (tabletDetailUI) {
						type = 2;
					}
					mediaHandler = new PostMediaHandler(getActivity(), link, type, header, postMediaListener);
					mediaHandler.setShowWebPages(false);
					mediaHandler.setBlockContent(true);
					mediaHandler.setAllowAnimation(allowAnimation);

					if (!isMediaResolved) {
						mediaHandler.start();
					}
					selfTextDisplayed = true;
				} else {
					postMedia.setVisibility(View.GONE);
					if (!Preferences.getShowDetailTitle() && spacer != null)
						spacer.setVisibility(View.GONE);
					updateSelftext();
				}
			}
			swipeLayout.setEnabled(true);
		}

		// Card style 2 is used in card mode and 1 otherwise, matching the layout inflated above.
		int cardStyle = 1;
		if (isCardMode())
			cardStyle = 2;
		cardHelper = new LinkCardHelper(getActivity(), header, linkHelper, cardStyle);
		cardHelper.updateView(link);

		sortTitle = header.findViewById(R.id.sortTitle);
		sortTitle.setOnClickListener(this);
		updateSortTitle();
		sortPopup = new PopupMenu(getActivity(), header.findViewById(R.id.sortPopupAnchor));
		sortPopup.inflate(R.menu.sort_comments);
		sortPopup.setOnMenuItemClickListener(sortPopupClick);

		collapseButton = header.findViewById(R.id.collapseButton);
		collapseButton.setOnClickListener(this);
		collapseBtnUi();
	}

	/**
	 * Tablet detail UI always overrides the card-mode preference.
	 */
	private boolean isCardMode() {
		return !this.tabletDetailUI && Preferences.getCardMode();
	}

	/**
	 * In card mode, self text goes into its own list with a touch listener that lets that list
	 * scroll inside the outer one. In list mode, quick self text is shown only when the HTML is
	 * non-empty and the post is a self post, the title is hidden, or no media has been displayed.
	 */
	private void updateSelftext() {
		if (isCardMode()) {
			SelftextAdapter adapter = new SelftextAdapter(getActivity(), link.selftext_html, link.subreddit);

		ListView selftextList = header.findViewById(R.id.selftextList);
			if (selftextList != null) {
				selftextList.setAdapter(adapter);
				selftextList.setOnTouchListener(secondListTouch);
			}
		} else {
			TextView quickSelfText = header.findViewById(R.id.quickSelfText);
			if (quickSelfText != null && !TextUtils.isEmpty(link.selftext_html)
			        && (Boolean.TRUE.equals(link.is_self) || !Preferences.getShowDetailTitle() || !selfTextDisplayed)) {
				quickSelfText.setVisibility(View.VISIBLE);
				quickSelfText.setText(new RedditSpanner(link.selftext_html, link.subreddit).getSpannable());
			}
		}
	}

	private void collapseBtnUi() {

		// The icon shows the action a tap will take: expand when collapsed, collapse otherwise.
		int collapseExpandResId = ThemeHelper.getResourceId(isCollapsed ? R.attr.ic_expand : R.attr.ic_collapse);

		collapseButton.setText(isCollapsed ? "EXPAND ALL" : "COLLAPSE ALL");
		collapseButton.setCompoundDrawablesWithIntrinsicBounds(collapseExpandResId, 0, 0, 0);

	}

	/**
	 * Searches from the last key down to index 1; when nothing matches, including a null sort, i
	 * stops at 0. For example, a null threadKey.sort fails every equals call, so the title at
	 * index 0 is shown.
	 */
	private void updateSortTitle() {
		int i = RedditApi.COMMENT_SORT_KEYS.length - 1;
		while (i > 0 && !RedditApi.COMMENT_SORT_KEYS[i].equals(threadKey.sort)) {
			i--;
		}
		String title = RedditApi.COMMENT_SORT_TITLES[i];
		sortTitle.setText(title);
	}

	/**
	 * On a return to an already activated fragment, the views and comments are refreshed;
	 * otherwise activate is tried, and it opens the thread only if the fragment is also selected.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (mediaHandler != null) {
			mediaHandler.onResume();
		}

		resumed = true;
		if (activated) {
			cardHelper.updateView(link);
			updateSelftext();
			adapter.requery();
		} else {
			activate();
		}
	}

	/**
	 * Repeated selection is ignored. The media handler is resumed here only when the fragment is
	 * already activated, because activate itself does not resume media.
	 */
	public void onSelected() {
		if (selected) {
			return;
		}

		allowAnimation = true;
		shouldReactToDragStop = false;

		if (mediaHandler != null) {
			mediaHandler.setAllowAnimation(true);
		}

		if (activated && mediaHandler != null) {
			mediaHandler.onResume();
		}

		selected = true;
		activate();
	}

	public void onDeselected() {
		allowAnimation = false;
		shouldReactToDragStop = false;

		if (mediaHandler != null) {
			mediaHandler.setAllowAnimation(false);
		}
		selected = false;
		deactivate();
	}

	/**
	 * Needs both resumed and selected. It opens the thread with the current collapse state and
	 * records the post as visited and read, once per activation.
	 */
	private void activate() {
		if (resumed && selected) {
			if (activated) {
				return;
			}
			activated = true;
			adapter.openThread(link, threadKey, isCollapsed);

			LinksetManager.visit(link.name);
			LinksetManager.setPostRead(link.id, getActivity());
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mediaHandler != null) {
			mediaHandler.onPause();
		}

		resumed = false;
		deactivate();
	}

	/**
	 * Deactivates only when the fragment is neither resumed nor selected; for example, a paused
	 * fragment that is still selected keeps its activated state.
	 */
	private void deactivate() {
		if (!resumed && !selected && activated) {
			activated = false;
			if (mediaHandler != null) {
				mediaHandler.onPause();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mediaHandler != null) {
			mediaHandler.onDestroy();
			mediaHandler = null;
		}

		if (this.adapter != null) {
			this.adapter.onDestroy();
		}

		try {
			EventCenter.unregisterReceiver(linkDeletedReceiver);
			EventCenter.unregisterReceiver(linkChangedReceiver);
			EventCenter.unregisterReceiver(headerEventReceiver);
		} catch (Exception e) {
			Log.d(TAG, "Exception while unregistering receivers: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes the card only when the given link has the same id as the one held; the held link
	 * is what gets redrawn.
	 */
	public void onLinkListUpdatedLink(Link link) {
		if (this.link.id.equals(link.id)) {
			if (cardHelper != null) {
				cardHelper.updateView(this.link);
			}
		}
	}

	// Menu item ids of R.menu.sort_comments mapped to their sort keys
	private void populateSorts() {
		sorts.put(2131362512L, "best");
		sorts.put(2131362520L, "top");
		sorts.put(2131362516L, "new");
		sorts.put(2131362513L, "controversial");
		sorts.put(2131362517L, "old");
		sorts.put(2131362518L, "qa");
	}

	public interface DetailLinkCommentListener {
		void onCommentScrolled(int visibleItemCount, int scrollState);
	}

	public interface DetailLinkListener {
		void onLinkChanged(DetailLinkFragment fragment, Link link);

		void onLinkRemoved(DetailLinkFragment fragment, Link link);
	}

	private ImageLoader.OnResolvedListener thumbnailResolved = new ImageLoader.OnResolvedListener() {
		@Override
		public void onResolved(String key, final String source, Bitmap bitmap) {
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			thumbnailContainer.setVisibility(View.VISIBLE);
			thumbnailView.setImageDrawable(new BitmapDrawable(getActivity().getResources(), bitmap));
		}

		@Override
		public void onError(String url) {
			if (getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			thumbnailContainer.setVisibility(View.GONE);
		}
	};

	private SwipeRefreshLayout.OnRefreshListener swipeRefresh = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			adapter.loadReplace();
		}
	};

	/**
	 * The refresh spinner is always stopped. The adapter's link replaces the held one only when it
	 * has the same id, so a load for another post cannot overwrite it.
	 */
	private StateAdapter.OnLoadListener loadListener = new StateAdapter.OnLoadListener() {
		@Override
		public void onLoadComplete() {
			swipeLayout.setRefreshing(false);

			Link newLink = adapter.getLink();
			if (newLink == null || !newLink.id.equals(link.id)) {
				return;
			}
			link = newLink;
			if (cardHelper != null) {
				cardHelper.updateView(link);
			}
			if (isCardMode()) {
				FlurryHelper.logEvent("slideshow_load_comments");
			}
		}
	};

	PostMediaHandler.PostMediaListener postMediaListener = new PostMediaHandler.PostMediaListener() {
		@Override
		public void onImgurGalleryCreated(ImgurGalleryViewer imgurGalleryViewer) {
			imgurGalleryViewer.setDescriptionTouchListener(contentScrollable);
		}

		@Override
		public void onGalleryCreated(RedditGalleryViewer redditGalleryViewer) {
			redditGalleryViewer.setDescriptionTouchListener(contentScrollable);
		}

		@Override
		public BrowserBase createBrowser(RelativeLayout rl, ProgressBar pb) {
			if (getActivity() == null || getActivity().isFinishing()) {
				return null;
			}
			BrowserBase browser = new BrowserBase(getActivity(), rl, pb, false);
			browser.setOnScrollChanged(new PSWebView.OnScrollChangedListener() {
				@Override
				public void onTop() {
					swipeLayout.setEnabled(!isCardMode());
				}

				@Override
				public void onScroll() {
					swipeLayout.setEnabled(false);
				}
			});
			browser.setWebViewOnTouch(contentScrollable);
			return browser;
		}

		@Override
		public void onResolvedContentType(boolean isVideo) {
			// Recorded so that a later header rebuild can tell whether media was resolved.
			isMediaResolved = true;
		}
	};

	/**
	 * Changes seen by the link helper refresh the card and, when the activity implements
	 * DetailLinkListener, are passed on to it.
	 */
	LinkHelper.LinkHelperListener linkHelperUpdated = new LinkHelper.LinkHelperListener() {
		@Override
		public void onItemChanged(Link link) {
			if (cardHelper != null) {
				cardHelper.updateView(link);
			}
			if (getActivity() instanceof DetailLinkListener) {
				((DetailLinkListener) getActivity()).onLinkChanged(DetailLinkFragment.this, link);
			}
		}

		@Override
		public void onItemRemoved(Link link) {
			if (getActivity() instanceof DetailLinkListener) {
				((DetailLinkListener) getActivity()).onLinkRemoved(DetailLinkFragment.this, link);
			}
		}
	};

	private PopupMenu.OnMenuItemClickListener sortPopupClick = new PopupMenu.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// "best" is stored as a null sort, so the thread key carries no sort for the default
			// order; all other key fields are kept.
			String sort = sorts.get(item.getItemId());
			if ("best".equals(sort)) {
				sort = null;
			}

			threadKey = new ThreadKey(threadKey.linkId, sort, threadKey.commentId, threadKey.parents, threadKey.limit);

			updateSortTitle();
			adapter.openThread(link, threadKey);
			return true;
		}
	};

	/**
	 * Stops the parent from taking touches that start on embedded content, then hands back only
	 * horizontal drags. For example, a down event at (0,0) and a move to (30,10) gives 30 > 10, so
	 * the parent may intercept; a move to (5,40) keeps the gesture in the view. It returns false,
	 * so the view still handles the event.
	 */
	private View.OnTouchListener contentScrollable = new View.OnTouchListener() {
		float downXValue = 0L;
		float downYValue = 0L;

		@Override
		public boolean onTouch(View view, MotionEvent event) {

			view.getParent().requestDisallowInterceptTouchEvent(true);

			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Get the x and y on ACTION_DOWN
					downXValue = event.getX();
					downYValue = event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					float currentX = event.getX();
					float currentY = event.getY();

					boolean horizontalMove = Math.abs(downXValue - currentX) > Math.abs(downYValue - currentY);

					// Let the parent intercept only horizontal moves
					view.getParent().requestDisallowInterceptTouchEvent(!horizontalMove);

					break;
			}
			return false;
		}
	};

	/**
	 * onScroll does not receive the scroll state, so the last value from onScrollStateChanged is
	 * cached and passed along with the visible item count.
	 */
	public AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		int scrollState;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			this.scrollState = scrollState;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (getActivity() instanceof DetailLinkCommentListener) {
				((DetailLinkCommentListener) getActivity()).onCommentScrolled(visibleItemCount, scrollState);
			}
		}
	};

	/**
	 * For the held post, the text fields are replaced with a fixed placeholder. The header is
	 * rebuilt only while resumed; otherwise the new link is picked up by a later rebuild.
	 */
	private EventCenter.EventReceiver linkDeletedReceiver = new EventCenter.EventReceiver() {
		@Override
		public void onNotification(String key, Object data) {
			Link deleted = (Link) data;
			if (link == null || !link.id.equals(deleted.id)) {
				return;
			}
			deleted.selftext = "deleted";
			deleted.selftext_html = "&lt;!-- SC_OFF --&gt;&lt;div class=\"md\"&gt;&lt;p&gt;[removed]&lt;/p&gt;\n&lt;/div&gt;&lt;!-- SC_ON --&gt;";
			link = deleted;
			if (resumed) {
				resetHeader();
			}
		}
	};

	private EventCenter.EventReceiver linkChangedReceiver = new EventCenter.EventReceiver() {
		@Override
		public void onNotification(String key, Object data) {
			Link change = (Link) data;
			if (link == null || !link.id.equals(change.id)) {
				return;
			}
			link = change;
			cardHelper.updateView(link);
		}
	};

	private EventCenter.EventReceiver headerEventReceiver = new EventCenter.EventReceiver() {
		@Override
		public void onNotification(String key, Object data) {
			if (resumed) {
				resetHeader();
			}
		}
	};

	/**
	 * Measures items until their summed height exceeds the list height. For example, with a 500px
	 * list and 200px items it stops after three items at 600px. If the content fits, nothing is
	 * done; otherwise the parent and pull-to-refresh are held off from down until up or cancel.
	 */
	private View.OnTouchListener secondListTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			ListView lv = (ListView) view;
			int totalHeight = 0;
			int desiredWidth = View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.AT_MOST);
			for (int i = 0; i < lv.getAdapter().getCount() && totalHeight < lv.getHeight(); i++) {
				View listItem = lv.getAdapter().getView(i, null, lv);
				listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
				totalHeight += listItem.getMeasuredHeight();
			};
			if (totalHeight <= lv.getHeight()) {
				return false;
			}

			switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					view.getParent().requestDisallowInterceptTouchEvent(false);
					swipeLayout.setEnabled(!isCardMode());
					break;
				case MotionEvent.ACTION_DOWN:
					view.getParent().requestDisallowInterceptTouchEvent(true);
					swipeLayout.setEnabled(false);
					break;
			}
			return false;
		}
	};

	/**
	 * Scrolls to the top, shows the spinner and then runs the same reload as a pull-to-refresh.
	 */
	@Override
	public void onReload() {
		listView.setSelection(0);
		swipeLayout.setRefreshing(true);
		swipeRefresh.onRefresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.collapseButton: {
				isCollapsed = !isCollapsed;

				String collapseExpand = isCollapsed ? "EXPAND ALL" : "COLLAPSE ALL";
				collapseButton.setText(collapseExpand);

				collapseBtnUi();
				// The adapter applies the new collapse state to every comment already shown.
				adapter.setAllCollapsed(isCollapsed);
				break;
			}
			case R.id.sortTitle:
				sortPopup.show();
				break;
		}
	}

	public void onReply() {
		onReply(link);
	}

	/**
	 * An archived post always shows the archived message, even to a moderator; a locked post
	 * blocks only non-moderators. Only when neither applies is the comment editor opened with the
	 * link and current thread key.
	 */
	public void onReply(Link link) {
		Integer replyAlertMessage = null;
		boolean isMod = SubredditManager.isSubredditModerated(link.subreddit);
		if (link.archived) {
			replyAlertMessage = R.string.label_reply_archived_post;
		} else if (link.locked && !isMod) {
			replyAlertMessage = R.string.label_reply_locked_post;
		}

		if (replyAlertMessage != null) {
			new AlertDialog.Builder(getActivity()).setTitle(R.string.label_reply_archived_post_title)
			    .setMessage(replyAlertMessage).setPositiveButton(android.R.string.ok, null).show();
		} else {
			FlurryHelper.logEvent("Enter_Submit_Comment_screen");
			Intent intent = new Intent(getActivity(), PostCommentActivity.class);
			intent.putExtra("EXTRA_LINK", link);
			intent.putExtra("EXTRA_THREADKEY", threadKey.toString());
			startActivity(intent);
		}
	}

	/**
	 * Replies to a comment skip the archived and locked checks.
	 */
	public void onReply(Comment comment) {
		Intent intent = new Intent(getActivity(), PostCommentActivity.class);
		intent.putExtra("EXTRA_COMMENT", comment);
		intent.putExtra("EXTRA_THREADKEY", threadKey.toString());
		startActivity(intent);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// flair change
			case 10230: {
				if (resultCode == Activity.RESULT_OK) {
					link.link_flair_text = data.getStringExtra("EXTRA_FLAIR");
					cardHelper.updateView(link);
				}
				break;
			}
			// returned from the browser
			case 10200: {
				// Request code 10200 is the one used by DetailLinkHelper.onOpen. The stored link
				// is pushed through both the change receiver and the helper listener, so the card
				// and the activity both see it; the empty key is not read by that receiver.
				Link updated = LinksetManager.getLink(link);
				linkChangedReceiver.onNotification("", updated);
				linkHelperUpdated.onItemChanged(updated);
				break;
			}
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		if (header != null) {
			header.invalidate();
		}

		if (mediaHandler != null) {
			mediaHandler.onConfigurationChanged(config);
		}
	}

	public void onPageScrollStateChanged(int state) {
	}

	public void hideAllControls() {
		if (adapter != null) {
			adapter.hideAllControls();
		}
	}

	public boolean hasFlipped() {
		if (adapter != null) {
			return adapter.hasFlipped();
		}
		return false;
	}

	/**
	 * True only when both the post and its crosspost have a domain starting with "self."; for
	 * example, "self.a" crossposting "self.b" gives true, and onOpen then does nothing further.
	 */
	private boolean handleCrosspost() {
		boolean crosspost = false;
		if (link.domain != null && link.domain.startsWith("self.") && link.isCrosspostAvailable()) {
			Link x = link.getCrosspost();
			if (x.domain != null && x.domain.startsWith("self.")) {
				crosspost = true;
			}
		}
		return crosspost;
	}

	private class DetailLinkHelper extends LinkHelper {

		DetailLinkHelper(Activity activity) {
			super(activity);
		}

		/**
		 * Checked in order: a thread focused on one comment is reopened as the full thread, with
		 * the comment id cleared and parents and limit set to 0. Otherwise a valid video URL opens
		 * the browser activity, and a non-self link goes to the internal browser or to onLink. A
		 * self post with no focused comment does nothing.
		 */
		@Override
		public void onOpen(Link link) {
			if (threadKey.commentId != null) {
				threadKey = new ThreadKey(threadKey.linkId, threadKey.sort, null, 0, 0);
				adapter.openThread(DetailLinkFragment.this.link, threadKey);
			} else if (RedditVideo.isValid(DetailLinkFragment.this.link.url)) {
				Intent intent = new Intent(DetailLinkFragment.this.getActivity(), BrowserActivity.class);
				intent.putExtra("link", DetailLinkFragment.this.link);
				DetailLinkFragment.this.getActivity().startActivity(intent);
			} else if (DetailLinkFragment.this.link.is_self != null && !DetailLinkFragment.this.link.is_self) {
				if (Preferences.getInternalBrowser()) {
					if (DetailLinkFragment.this.handleCrosspost()) {
						return;
					}
					LinkProcessor processor = new LinkProcessor(DetailLinkFragment.this.getActivity(), DetailLinkFragment.this.link.url);
					Intent intent = processor.getIntent();
					if (intent != null) {
						if (DetailLinkFragment.this.link.getCrosspost() != null) {
							intent.putExtra("link", DetailLinkFragment.this.link.getCrosspost());
						} else if (DetailLinkFragment.this.link.isGallery) {
							intent.putExtra("link", DetailLinkFragment.this.link);
						}
						// Started from the activity with code 10200, so this fragment's
						// onActivityResult is reached only if the activity passes the result on.
						DetailLinkFragment.this.getActivity().startActivityForResult(intent, 10200);
					}
				} else {
					onLink(link);
				}
			}
		}
	}
}
