/*
 * Adapter for one comment thread. On top of StateAdapter it adds two row types, comments and
 * "more" rows, built by CommentHolder and MoreHolder. openThread must be called first to set the
 * link and ThreadKey. Loads go through ThreadManager, and ThreadCallback.onComplete copies the
 * flattened thread into the inherited items list via processData. A trailing MoreItem with
 * children is taken out of the list and kept in lastMore, so the next onLoadMore fetches that
 * batch instead of the whole thread. Tapping a comment, collapsing all, or expanding a branch
 * first changes ThreadManager's state, then reloads or redraws.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.cysario.baconreader.DetailActivity;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.ThreadItem;
import com.cysario.baconreader.data.ThreadKey;
import com.cysario.baconreader.data.ThreadManager;
import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.More;

public class CommentsAdapter extends StateAdapter {
    
    /**
     * Types from TYPE_FIRST up to TYPE_COUNT - 1 are drawn here; getView hands any other type to
     * StateAdapter.
     */
    public static final int TYPE_FIRST = 3;
    public static final int TYPE_COMMENT = 4;
    public static final int TYPE_MORE = 5;
    
    public static final int TYPE_COUNT = 6;

    private Link link;
    private ThreadKey threadKey;
    private CommentHelper commentHelper;
    /**
     * One callback is shared by every CommentHolder this adapter creates, so hideAllControls and
     * hasFlipped act across all rows.
     */
    private final Flippable.FlipStateCallback controlsCallback = new Flippable.FlipStateCallback(false);
    /**
     * When true, the first successful load is followed by collapsing every comment (see
     * loadSuccess).
     */
    private boolean collapsed = false;
    /**
     * Children of the trailing "more" entry still to be fetched; null means the next load fetches
     * the whole thread.
     */
    private More lastMore;
    
    public CommentsAdapter(Activity context) {
        super(context);
        this.commentHelper = new CommentHelper(context);
        commentHelper.commentHelperListener = commentHelperListener;
    }
    
    public void openThread(Link link, ThreadKey threadKey, boolean collapsed) {
        this.collapsed = collapsed;
        openThread(link, threadKey);
    }

    public void openThread(Link link, ThreadKey threadKey) {
        if (threadKey == null) {
            throw new IllegalArgumentException("threadKey == null");
        }
     
        this.link = link;
        this.threadKey = threadKey;
        // Clearing initialized lets loadSuccess apply the collapsed setting again for the new
        // thread.
        this.initialized = false;
        this.commentHelper.parentLink = link;
        
        reset();
    }
    
    public Link getLink() {
        return link;
    }

    @Override
    public final int getItemViewType(int position) {
        // Out-of-range positions and other item kinds fall through to StateAdapter's types.
        boolean hasNext = position >= 0 && position < items.size();
        if (hasNext) {
            if (items.get(position) instanceof ThreadItem.CommentItem) {
                return TYPE_COMMENT;
            } else if (items.get(position) instanceof ThreadItem.MoreItem) {
                return TYPE_MORE;
            }
        }
        
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type < TYPE_FIRST || type >= TYPE_COUNT) {
            return super.getView(position, v, parent);
        }

        // Only new views get a holder; a recycled view keeps its holder in the tag.
        if (v == null) {
            if (type == TYPE_COMMENT) {
                v = CommentHolder.inflateView(activity, parent);
                v.setTag(new CommentHolder(activity, v, commentHelper, controlsCallback, commentListener));
                
            } else if (type == TYPE_MORE) {
                v = MoreHolder.inflateView(activity, parent);
                v.setTag(new MoreHolder(activity, v, moreListener));                
            }
        }
        
        if (type == TYPE_COMMENT) {
            CommentHolder holder = (CommentHolder) v.getTag();
            ThreadItem.CommentItem item = (ThreadItem.CommentItem) getItem(position);
            // A null author is never the submitter. link must already be set by openThread or by a
            // load.
            boolean isSubmitter = item.comment.author != null ? item.comment.author.equals(link.author) : false;
            // Highlights the comment that the thread key targets; equals returns false when
            // commentId is null.
            boolean isHighlighted = item.comment.id.equals(threadKey.commentId);
            holder.updateView(item.comment, item.level, item.collapsed, isSubmitter, isHighlighted, item);
            controlsCallback.onHolderCreated(holder);
            
        } else if (type == TYPE_MORE) {
            MoreHolder holder = (MoreHolder) v.getTag();
            holder.updateView((ThreadItem.MoreItem) getItem(position));
        }
        
        return v;
    }

    @Override
    public void reset() {
        super.reset();
        // With lastMore cleared, the next load fetches the whole thread again.
        lastMore = null;
    }

    @Override
    public void loadReplace() {
        // Sets loading directly instead of going through startLoad's guard, so it runs even while
        // another load is in flight.
        loading = true;
        ThreadManager.loadThread(activity, this, threadKey, 1, new ThreadCallback(null));
    }
    
    private void startLoad() {
        // Ignores calls while a load is running, so repeated taps do not start parallel loads.
        if (loading) return;
        loading = true;
        onLoadMore();
    }
    
    @Override
    protected void onLoadMore() {
        // With no pending batch the whole thread is loaded; otherwise lastMore's children are
        // fetched.
        if (lastMore == null) {
            ThreadManager.loadThread(activity, this, threadKey, 0, new ThreadCallback(null));
        } else {
            ThreadManager.loadMore(activity, this, threadKey, lastMore, new ThreadCallback(null));
        }
    }
    
    @Override
    protected void loadSuccess() {
        // On the first success with collapsed set, the list is not shown yet. Instead
        // setAllCollapsed starts a second load. Because initialized is now true, that second
        // load's success takes the normal path.
        if (initialized || !collapsed) {
            super.loadSuccess();
        } else {
            initialized = true;
            // loading must be cleared first, or startLoad inside setAllCollapsed would return
            // without loading.
            loading = false;
            setAllCollapsed(collapsed);
        } 
    }
    
    private void processData(ThreadManager.CommentData data) {
        // ThreadManager returns the whole flattened thread each time, so the list is replaced, not
        // appended to.
        items.clear();
        items.addAll(data.items);
        
        // A trailing MoreItem with, say, 2 children is removed from the rows and becomes lastMore,
        // and hasMore turns true. One with no children stays as a visible row, and hasMore is
        // false.
        if (items.size() > 0 && items.get(items.size() - 1) instanceof ThreadItem.MoreItem
                 && ((ThreadItem.MoreItem) items.get(items.size() - 1)).more != null
                 && ((ThreadItem.MoreItem) items.get(items.size() - 1)).more.children != null
                 && ((ThreadItem.MoreItem) items.get(items.size() - 1)).more.children.size() > 0) {
            lastMore = ((ThreadItem.MoreItem) items.remove(items.size() - 1)).more;
        } else {
            lastMore = null;
        }

        hasMore = lastMore != null;
    }
    
    public void setAllCollapsed(boolean collapsed) {
        this.collapsed = collapsed;

        // After the collapse state changes, lastMore is cleared so the reload rebuilds the full
        // thread instead of fetching a batch.
        ThreadManager.setAllCollapsed(threadKey, collapsed);
        lastMore = null;
        startLoad();
    }

    @Override
    public void requery() {
        // Redraws from ThreadManager's cached thread without loading. Nothing changes if the
        // thread is not cached.
        if (threadKey == null) {
            return;
        }
        
        ThreadManager.CommentData data = ThreadManager.fetchThread(threadKey);
        if (data != null) {
            processData(data);
            notifyDataSetChanged();
        }
    }
    
    public void hideAllControls() {
        BaseHolder.hideAllControls(controlsCallback);
        notifyDataSetChanged();
    }
    
    public boolean hasFlipped() {
        return controlsCallback.hasFlipped();
    }

    public void onDestroy() {
        if (threadKey != null) {
            // Drops this thread's cached state from ThreadManager.
            ThreadManager.removeThread(threadKey);
        }
    }

    @Override
    public final int getViewTypeCount() {
        return TYPE_COUNT;
    }

    /** Callback for thread loading. */
    private class ThreadCallback extends Tasks.OnCompleteListener<ThreadManager.CommentData> {
        
        /**
         * The "more" row being expanded in place, or null for full-thread loads.
         */
        private final ThreadItem.MoreItem branch;
        
        public ThreadCallback(ThreadItem.MoreItem branch) {
            this.branch = branch;
        }

        @Override
        public void onComplete(ThreadManager.CommentData data) {
            // A load that returns a link replaces the current one; otherwise the old link is kept.
            if (data.link != null) {
                link = data.link;
            }
            
            processData(data);

            // The items were already replaced in processData. A branch load only resets its row's
            // state and redraws, without going through loadSuccess.
            if (branch != null) {
                branch.state = 0;
                notifyDataSetChanged();
            } else {
                loadSuccess();
            }
        }

        @Override
        public void onCancel(String errorMessage) {
            // A failed branch load resets only its row. A failed full load is reported through
            // loadError.
            if (branch != null) {
                branch.state = 0;
                notifyDataSetChanged();
            } else {
                loadError(errorMessage);
            }
        }
    }
    
    /** Listener for comments. "Controls" means the control bar on one side of 
     * the post or comment as opposed to a comment reply. */
    private CommentHolder.CommentClickListener commentListener = new CommentHolder.CommentClickListener() {
        // comment was tapped.
        @Override
        public void onCommentClick(Comment comment, Object data) {
            // data is the CommentItem that getView passed to updateView.
            ThreadItem.CommentItem item = (ThreadItem.CommentItem) data;
            ThreadManager.toggleCollapsed(threadKey, item.comment.id);
            // Clears the pending batch so the reload rebuilds the full thread with the new
            // collapse state.
            lastMore = null;
            startLoad();
        }
    };
    
    /** Comment action helper gets change and deletion callbacks from this. */
    private CommentHelper.CommentHelperListener commentHelperListener = new CommentHelper.CommentHelperListener() {
        @Override
        public void onItemChanged(Comment comment) {
            hideAllControls();
        }

        @Override
        public void onItemRemoved(Comment comment) {
            ThreadItem.CommentItem search = new ThreadItem.CommentItem();
            search.comment = comment;

            // items.remove uses equals, so the row is removed only if CommentItem treats a new
            // item wrapping the same comment as equal.
            items.remove(search);

            // ThreadManager's copy is updated too, by comment name.
            ThreadManager.removeReply(threadKey, comment.name);
            notifyDataSetChanged();
        }
    };

    private MoreHolder.MoreClickListener moreListener = new MoreHolder.MoreClickListener() {
        @Override
        public void onMoreClick(ThreadItem.MoreItem item, boolean openDetail) {
            if (openDetail) {
                // Opens the thread in DetailActivity, focused on the parent of the missing
                // replies.
                Intent intent = new Intent(activity, DetailActivity.class);
                intent.putExtra("link", link);
                intent.putExtra("comment_id", item.more.parent_id);
                activity.startActivity(intent);

            } else {
                // State 1 means a load for this row is already running. Further taps are ignored
                // until ThreadCallback sets the state back to 0.
                if (item.state == 1) return;
                
                item.state = 1;
                notifyDataSetChanged();
                
                ThreadManager.loadMore(activity, CommentsAdapter.this, threadKey, item.more, new ThreadCallback(item));
            }
        }
    };

}
