/*
 * Keeps a process-wide, in-memory cache of comment threads keyed by ThreadKey, each stored as a
 * flat depth-first list of comments and "more" placeholders. Callers open a thread through
 * loadThread or loadMore, which record the caller in a weak map and start a RedditApi request. The
 * request listener merges the response in the background through addToThread and flattenReplies,
 * and createData turns the flat list into ThreadItems with nesting levels and collapse counts. A
 * thread stays cached only while some registered caller maps to its key, so it is pruned on the
 * next open or release after its callers are released or collected. LINK_CHANGED events replace
 * the cached link.
 */
package com.cysario.baconreader.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.Listing;
import com.cysario.baconreader.reddit.More;
import com.cysario.baconreader.reddit.MoreChildrenResponse;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.ThingData;
import com.cysario.baconreader.utils.EventCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;

public class ThreadManager {
	private static final String TAG = "ThreadManager";
	private static final boolean DEBUG = true;
	
	public static final int LOAD_INIT = 0;
	public static final int LOAD_REPLACE = 1;
	
	/**
	 * Keyed by ThreadKey, so keys that differ only in limit share one entry.
	 */
	private static Map<ThreadKey, Thread> threads = new HashMap<ThreadKey, Thread>();
	/**
	 * Weak keys let a caller that is garbage collected without calling releaseThread stop pinning
	 * its thread. Each caller holds one key, so opening another key moves the caller off the old
	 * one.
	 */
	private static WeakHashMap<Object, ThreadKey> callers = new WeakHashMap<Object, ThreadKey>();
	
	private static EventCenter.EventReceiver linkChangedReceiver = new EventCenter.EventReceiver() {
		@Override
		public void onNotification(String name, Object sender) {
			ThreadManager.updateLink((Link)sender);
		}
	};
	
	static {
		try {
			EventCenter.registerReceiver("LINK_CHANGED", linkChangedReceiver);
		}
		catch (Exception e) {
			Log.d(TAG, "Exception while registering receiver: "+e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates an empty thread if needed, then binds the caller to the key before pruning, so the
	 * thread just opened survives the prune.
	 */
	private synchronized static Thread openThread(Object caller, ThreadKey key) {
		Thread thread = threads.get(key);
		if (thread == null) {
			thread = new Thread();
			threads.put(key, thread);
			if (DEBUG && key != null)
				Log.d(TAG, "created ["+key.toString()+"]"+debugThreads());
		}
		callers.put(caller, key);
		removeUnusedThreads();
		return thread;
	}
	
	public synchronized static void releaseThread(Object caller) {
		callers.remove(caller);
		if (DEBUG) {
			Log.d(TAG, "caller " + caller.getClass().getSimpleName() + " removed," + debugThreads());
			Log.d(TAG, debugCallers());
		}
		removeUnusedThreads();
	}
	
	private static String debugCallers() {
		List<String> strings = new ArrayList<String>();
		for (Map.Entry<Object, ThreadKey> e : callers.entrySet())
			strings.add("["+(e.getKey().getClass().getSimpleName())+": "+e.getValue()+"]");
		return " callers: " + (strings.size() == 0 ? "none" : TextUtils.join(" ", strings));
	}
	
	private static String debugThreads() {
		List<String> strings = new ArrayList<String>();
		for (ThreadKey k : threads.keySet())
			if (k != null)
				strings.add("["+k.toString()+"]");
		return " in mem: " + (strings.size() == 0 ? "none" : TextUtils.join(" ", strings));
	}
	
	/**
	 * Drops every cached thread whose key no caller maps to; containsValue scans the whole caller
	 * map for each thread.
	 */
	private static void removeUnusedThreads() {
		Iterator<Map.Entry<ThreadKey, Thread>> i = threads.entrySet().iterator();
		while (i.hasNext()) {
			ThreadKey k = i.next().getKey();
			if (!callers.containsValue(k)) {
				i.remove();
				if (DEBUG && k != null)
					Log.d(TAG, "removed ["+k.toString()+"]");
			}
		}
	}
	
	public synchronized static void toggleCollapsed(ThreadKey key, String name) {
		Thread thread = threads.get(key);
		if (thread == null)
			return;
		if (thread.collapsedIds.contains(name))
			thread.collapsedIds.remove(name);
		else 
			thread.collapsedIds.add(name);
	}
	
	/**
	 * Marks or unmarks only comments; More placeholders are not added to collapsedIds here.
	 */
	public static synchronized void setAllCollapsed(ThreadKey key, boolean collapsed) {
		Thread thread = threads.get(key);
		if (thread == null)
			return;
		
		for (ThingData td : thread.replies)
			if (td instanceof Comment) {
				if (collapsed)
					thread.collapsedIds.add(td.id);
				else
					thread.collapsedIds.remove(td.id);
			}
	}
	
	/**
	 * Removes the entry even while callers still map to the key; a later open recreates it empty.
	 */
	public synchronized static void removeThread(ThreadKey key) {
		threads.remove(key);
		if (DEBUG)
			Log.d(TAG, "removing ["+key.toString()+"]"+debugThreads());
	}
	
	/**
	 * With LOAD_INIT and a cached link the listener gets memory data at once. Otherwise, and
	 * always for LOAD_REPLACE, comments are requested; with a null key nothing is requested and
	 * the listener is not called.
	 */
	public synchronized static void loadThread(Context context, Object caller, ThreadKey key, int loadPlan, final Tasks.OnCompleteListener<CommentData> listener) {
		Thread thread = openThread(caller, key);
		if (loadPlan == LOAD_INIT && thread.link != null) {
			if (DEBUG)
				Log.d(TAG, "returning data from memory");
			listener.onComplete(createData(thread));
			return;
		}
		if (key != null)
			RedditApi.getComments(context, key.linkId, key.commentId, key.parents, key.sort, key.limit, new CommentsListener(key, loadPlan, listener));
	}
	
	public synchronized static void loadMore(Context context, Object caller, ThreadKey key, More item, Tasks.OnCompleteListener<CommentData> listener) {
		Thread thread = openThread(caller, key);
		// State 1 marks the More as loading, so createData reports it in MoreItem.state until the
		// listener clears it.
		thread.states.put(item.id, 1);
		RedditApi.getMoreChildren(context, key.linkId, key.sort, item.children, new MoreChildrenListener(key, item.id, listener));
	}
	
	/**
	 * Returns null when the thread was released while the request ran, which the listeners report
	 * as "unexpected response".
	 */
	private synchronized static CommentData addToThread(ThreadKey key, String moreId, int loadPlan, Link link, List<ThingData> replies) {
		Thread thread = threads.get(key);
		if (thread == null)
			return null;
		if (link != null)
			thread.link = link;
		if (loadPlan == LOAD_REPLACE)
			thread.replies.clear();
		// By default new items are appended at the end.
		int index = thread.replies.size();
		if (moreId != null) {
			for (index = 0; index < thread.replies.size(); index++) {
				if (thread.replies.get(index) instanceof More && thread.replies.get(index).id.equals(moreId))
					break;
			}
			// When the More with that id is found, its slot is taken by the new children; if not,
			// index equals size and they are appended.
			if (index < thread.replies.size())
				thread.replies.remove(index);
		}
		flattenReplies(thread.replies, index, replies);
		return createData(thread);
	}
	
	public synchronized static CommentData fetchThread(ThreadKey key) {
		Thread thread = threads.get(key);
		if (thread == null)
			return null;
		return createData(thread);
	}
	
	public synchronized static Link fetchLink(ThreadKey key) {
		Thread thread = threads.get(key);
		if (thread == null)
			return null;
		return thread.link;
	}
	
	/**
	 * Inserts replies depth-first at flatPos and returns how many items it inserted. For comment A
	 * with one reply B followed by More M, it puts A, B and M at flatPos, flatPos+1 and flatPos+2
	 * and returns 3. Skipping a blocked comment also skips its whole subtree.
	 */
	private static int flattenReplies(List<ThingData> flathreads, int flatPos, List<ThingData> replies) {
		if (replies == null)
			return 0;
		Iterator<ThingData> iter = replies.iterator();
		int offset = flatPos;
		while (iter.hasNext()) {
			ThingData data = iter.next();
			if (data instanceof Comment) {
				Comment comment = (Comment)data;
				// remove blocked users comments
				if (comment.author_is_blocked && Preferences.getHideBlockedUserComments())
					continue;
				flathreads.add(offset++, data);
				// The recursive count moves offset past the nested replies, so the next sibling
				// lands after them.
				offset += flattenReplies(flathreads, offset, comment.getReplies(ThingData.class));
			}
			else if (data instanceof More) {
				flathreads.add(offset++, data);
			}
		}
		return offset - flatPos;
	}
	
	/**
	 * Depth comes from parent ids alone. For A (parent t3_x), B (parent A) and C (parent t3_x): A
	 * seeds the stack at depth 0, B's parent equals the previous item's name so depth becomes 1,
	 * and C pops back until the top is t3_x, giving depth 0.
	 */
	private static CommentData createData(Thread thread) {
		CommentData data = new CommentData();
		data.link = thread.link;
		data.items = new ArrayList<ThreadItem>();
		
		Stack<String> parentCounter = new Stack<String>();
		ArrayMap<String, Integer> collapseCounter = new ArrayMap<String, Integer>();
		String lastParent = null;
		int depth = 0;
		
		ThreadItem c = null;
		for (ThingData data2 : thread.replies) {
			String parent = getParentId(data2);
			if (parentCounter.size() == 0)
				parentCounter.add(parent);
			else {
				if (lastParent != null && lastParent.equals(parent)) {
					depth++;
					parentCounter.push(lastParent);
				}
				else {
					// Unwinding stops at the root entry, so an item whose parent is not on the
					// stack falls back to depth 0.
					while (parentCounter.size() > 1 && !parentCounter.lastElement().equals(parent)) {
						depth--;
						parentCounter.pop();
					}
				}
			}
			// The next item is a child of this one exactly when its parent id equals this name.
			lastParent = data2.name;
			// stop absorbing once we leave the collapsed item's subtree
			if (c != null && depth <= c.level)
				c = null;
			if (c == null) {
				ThreadItem current = null;
				// current holds a new data item. load it
				if (data2 instanceof Comment) {
					ThreadItem.CommentItem item = new ThreadItem.CommentItem();
					current = item;
					item.comment = (Comment)data2;
				}
				else if (data2 instanceof More) {
					ThreadItem.MoreItem item = new ThreadItem.MoreItem();
					current = item;
					item.more = (More)data2;
					Integer n = thread.states.get(data2.id);
					item.state = n == null ? 0 : n;
				}
				// add it to the data
				if (current != null) {
					current.level = depth;
					data.items.add(current);
					// hide the contents if its collapsed
					if (thread.collapsedIds.contains(data2.id)) {
						current.collapsed = 1;
						c = current;
					}
				}
			}
			else if (data2 instanceof More) {
				// A hidden More adds the number of comments it stands for.
				c.collapsed += ((More)data2).count;
			}
			else {
				// Counts are kept per parent id across the whole pass, starting at 2 for the first
				// hidden reply under a parent. collapsed grows by one for each hidden reply.
				int n = (collapseCounter.containsKey(parent) ? collapseCounter.get(parent) : 1);
				collapseCounter.put(parent, ++n);
				c.collapsed++;
			}
		}
		return data;
	}
	
	private static String getParentId(ThingData data) {
		if (data instanceof Comment)
			return ((Comment)data).parent_id;
		else if (data instanceof More)
			return ((More)data).parent_id;
		return null;
	}
	
	/**
	 * Replies whose parent id starts with "t3_" go to index 0. Other replies go directly after
	 * their parent with depth one greater, and a reply whose parent is not cached is dropped.
	 */
	public synchronized static void insertReply(ThreadKey key, Comment comment) {
		Thread thread = threads.get(key);
		if (thread == null) {
			if (DEBUG)
				Log.w(TAG, "insertReply - no thread ["+key.toString()+"]");
			return;
		}
		// direct reply
		int index = -1;
		if (comment.parent_id.startsWith("t3_"))
			index = -1;
		// look for parent
		else {
			for (index = 0; index < thread.replies.size(); index++) {
				if (thread.replies.get(index) instanceof Comment 
						&& ((Comment)thread.replies.get(index)).name.equals(comment.parent_id)) {
					comment.depth = ((Comment)thread.replies.get(index)).depth + 1;
					break;
				}
			}
			// not found
			if (index == thread.replies.size())
				index = -1;
			if (index == -1)
				return;
		}
		// With index -1 this inserts at the front of the list.
		thread.replies.add(index+1, comment);
	}
	
	public synchronized static void removeReply(ThreadKey key, String id) {
		Thread thread = threads.get(key);
		if (thread == null) {
			if (DEBUG)
				Log.w(TAG, "removeReply - no thread ["+key.toString()+"]");
			return;
		}
		int index;
		// Scans from the end, so only the last item with that name is removed.
		for (index = thread.replies.size() - 1; index >= 0 && !thread.replies.get(index).name.equals(id); index--);
		if (index >= 0)
			thread.replies.remove(index);
	}
	
	/**
	 * Replaces every cached copy with a matching name in all threads, so each open view sees the
	 * edit.
	 */
	public synchronized static void updateComment(Comment comment) {
		for (Thread t : threads.values()) {
			int index;
			for (index = t.replies.size() - 1; index >= 0 && !t.replies.get(index).name.equals(comment.name); index--);
			if (index >= 0)
				t.replies.set(index, comment);
		}
	}
	
	/**
	 * Called by the LINK_CHANGED receiver, with the event sender as the new link.
	 */
	private synchronized static void updateLink(Link link) {
		for (Thread t : threads.values())
			if (t.link != null && t.link.name.equals(link.name)) {
				if (DEBUG)
					Log.d(TAG, "link updated: "+link.name);
				t.link = link;
			}
	}
	
	private static class CommentsListener extends Tasks.OnCompleteListener<List<Listing>> {
		private final ThreadKey key;
		private final int loadPlan;
		private final Tasks.OnCompleteListener<CommentData> listener;
		private volatile CommentData data;
		
		public CommentsListener(ThreadKey key, int loadPlan, Tasks.OnCompleteListener<CommentData> listener) {
			this.key = key;
			this.loadPlan = loadPlan;
			this.listener = listener;
		}

		@Override
		public void processInBackground(List<Listing> result) {
			// Anything other than exactly two listings, or a first listing without exactly one
			// link, leaves data null, and onComplete then cancels.
			if (result.size() != 2) return;
			List<Link> links = result.get(0).getChildren(Link.class);
			if (links.size() != 1) return;
			Link link = links.get(0);
			List<ThingData> replies = result.get(1).getChildren(ThingData.class);
			LinksetManager.update(link);
			// data is volatile because it is written here and read later by onComplete.
			data = addToThread(key, null, loadPlan, link, replies);
		}
		
		@Override
		public void onComplete(List<Listing> result) {
			if (data == null)
				listener.onCancel("unexpected response");
			else 
				listener.onComplete(data);
		}
		
		@Override
		public void onCancel(String reason) {
			listener.onCancel(reason);
		}
		
	};
	
	private static class MoreChildrenListener extends Tasks.OnCompleteListener<MoreChildrenResponse> {
		private final ThreadKey key;
		private final String moreId;
		private final Tasks.OnCompleteListener<CommentData> listener;
		private volatile CommentData data;
		
		public MoreChildrenListener(ThreadKey key, String moreId, Tasks.OnCompleteListener<CommentData> listener) {
			this.key = key;
			this.moreId = moreId;
			this.listener = listener;
		}
		
		@Override
		public void processInBackground(MoreChildrenResponse result) {
			List<ThingData> things = result.getChildren();
			// LOAD_INIT and a null link keep the existing replies and the cached link, so only the
			// More is replaced.
			data = addToThread(key, moreId, LOAD_INIT, null, things);
		}
		
		@Override
		public void onComplete(MoreChildrenResponse result) {
			// Clears the loading state whether or not the merge succeeded.
			Thread thread = threads.get(key);
			if (thread != null)
				thread.states.remove(moreId);
			if (data == null)
				listener.onCancel("unexpected response");
			else
				listener.onComplete(data);
		}
		
		@Override
		public void onCancel(String reason) {
			Thread thread = threads.get(key);
			if (thread != null)
				thread.states.remove(moreId);
			listener.onCancel(reason);
		}
	}
	
	/**
	 * replies is the flat depth-first list, collapsedIds holds the ids of collapsed items, and
	 * states maps More ids to a load state.
	 */
	private static class Thread {
		public Link link;
		public List<ThingData> replies = new ArrayList<ThingData>();
		private Set<String> collapsedIds = new HashSet<String>();
		public Map<String, Integer> states = new HashMap<String, Integer>();
	}
	
	/**
	 * Snapshot built by createData from a thread's link and flat replies.
	 */
	public static class CommentData {
		public Link link;
		public List<ThreadItem> items;
	}
}
