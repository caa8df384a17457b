/*
 * Extends StateAdapter to draw Link and Comment items with LinkHolder and CommentHolder; every
 * other row goes back to StateAdapter's footer handling. Edits to links and comments come back
 * through the LinkHelper and CommentHelper listeners. These refresh the list or drop the item. For
 * links they also tell the activity when it implements OnLinkChangedListener. Two
 * FlipStateCallbacks are shared by all holders and are handed each holder after every bind.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.Link;

public abstract class PostsAdapter extends StateAdapter  {
	public static final String TAG = "PostsAdapter";
	
	/**
	 * Item types start at 3 so they follow StateAdapter's 0–2, and TYPE_COUNT of 5 covers both
	 * ranges.
	 */
	public static final int TYPE_FIRST = 3;
	public static final int TYPE_LINK = 3;
	public static final int TYPE_COMMENT = 4;
	public static final int TYPE_COUNT = 5;

	protected boolean allowViewSubreddit;
	protected LinkHelper linkHelper;
	protected CommentHelper commentHelper;
	
	private final Flippable.FlipStateCallback controlsCallback = new Flippable.FlipStateCallback(false);
	private final Flippable.FlipStateCallback selftextCallback = new Flippable.FlipStateCallback(true);
	
	public PostsAdapter(Activity activity) {
		super(activity);
		
		linkHelper = new LinkHelper(activity);
		linkHelper.addListener(linkHelperListener);
		
		commentHelper = new CommentHelper(activity);
		commentHelper.commentHelperListener = commentHelperListener;
	}
	
	@Override
	public final int getItemViewType(int position) {
		// The footer slot and any item that is neither a Link nor a Comment fall through to
		// StateAdapter. There an in-range item reports TYPE_ERROR.
		if (position >= 0 && position < items.size()) {
			if (items.get(position) instanceof Link)
				return TYPE_LINK;
			if (items.get(position) instanceof Comment)
				return TYPE_COMMENT;
		}
		
		return super.getItemViewType(position);
	}
	
	@Override
	public final int getViewTypeCount() {
		return TYPE_COUNT;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		int type = getItemViewType(position);
		
		// Types below TYPE_FIRST are StateAdapter's loading, empty or error rows.
		if (type < TYPE_FIRST || type >= TYPE_COUNT)
			return super.getView(position, view, parent);

		// ListView recycles only views of the same type, so a non-null view already carries the
		// matching holder.
		if (view == null) {
			switch (type) {
				case TYPE_LINK: 
					view = LinkHolder.inflateView(activity, parent);
					view.setTag(new LinkHolder(activity, view, linkHelper, allowViewSubreddit, selftextCallback, controlsCallback));
					break;
					
				case TYPE_COMMENT:
					view = CommentHolder.inflateView(activity, parent);
					view.setTag(new CommentHolder(activity, view, commentHelper, controlsCallback, commentListener));
					break;
			}
		}

		BaseHolder holder = (BaseHolder) view.getTag();

		switch (type) {
			case TYPE_LINK:
				Link link = (Link) getItem(position);
				((LinkHolder) holder).updateView(link);
				break;
			
			case TYPE_COMMENT:
				Comment comment = (Comment) getItem(position);
				((CommentHolder) holder).updateView(comment, 0, 0, false, false, null);
				break;
		}

		// Runs on every bind, not only on creation, so the callbacks also see holders that were
		// rebound to new items.
		controlsCallback.onHolderCreated(holder);
		selftextCallback.onHolderCreated(holder);
		
		return view;
	}

	private CommentHolder.CommentClickListener commentListener = new CommentHolder.CommentClickListener() {
		@Override
		public void onCommentClick(Comment comment, Object data) {
			commentHelper.onShowContext(comment);
		}
	};

	private LinkHelper.LinkHelperListener linkHelperListener = new LinkHelper.LinkHelperListener() {
		@Override
		public void onItemChanged(Link link) {
			// Collapses any open controls before the list is redrawn with the changed link.
			BaseHolder.hideAllControls(controlsCallback);
			PostsAdapter.this.notifyDataSetChanged();
			
			if (activity instanceof OnLinkChangedListener)
				((OnLinkChangedListener) activity).onLinkChanged(PostsAdapter.this, link);
		}
		
		@Override
		public void onItemRemoved(Link link) {
			// Removes by object equality and redraws; no holder state is touched.
			items.remove(link);
			PostsAdapter.this.notifyDataSetChanged();
		}
	};

	private CommentHelper.CommentHelperListener commentHelperListener = new CommentHelper.CommentHelperListener() {
		@Override
		public void onItemChanged(Comment comment) {
			PostsAdapter.this.notifyDataSetChanged();
		}
		
		@Override
		public void onItemRemoved(Comment comment) {
			items.remove(comment);
			PostsAdapter.this.notifyDataSetChanged();
		}
	};

	public interface OnLinkChangedListener {
		public void onLinkChanged(PostsAdapter adapter, Link link);
	}
}
