/*
 * Shows one type of inbox messages in a list, loading them from RedditApi in pages of LIMIT that
 * the after cursor links together. The base adapter's items, hasMore, loadSuccess and loadError
 * drive the list and its extra rows, and this class renders message rows with InboxHolder.
 * Expanding a message through inboxHelper puts its replies into items right after it, and the
 * replies map records which messages are expanded.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.cysario.baconreader.ReloadingFragment;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.MessageManager;
import com.cysario.baconreader.reddit.Listing;
import com.cysario.baconreader.reddit.Message;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.Thing;
import com.cysario.baconreader.reddit.ThingData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InboxAdapter extends StateAdapter {
	public static final int LIMIT = 100;
	/**
	 * Message rows use type 3; positions outside items keep the base adapter's type, and
	 * getViewTypeCount reports 4.
	 */
	private static final int TYPE_FIRST = 3;
	private static final int TYPE_MESSAGE = 3;
	private static final int TYPE_COUNT = 4;

	protected String type;
	private String after = null;
	/**
	 * Maps each expanded message to the reply data inserted after it; a key being present marks
	 * the message as open.
	 */
	private Map<Message, List<ThingData>> replies = new HashMap<Message, List<ThingData>>();
	private final ReloadingFragment hostPage;
	private InboxHelper inboxHelper = new InboxHelper(activity) {
		
		@Override
		public void init() {
			actionListener = new OnInboxMessageActionListener() {
				@Override
				public void onAction(int type) {
					notifyDataSetChanged();
				}
				
				@Override
				public void onReload() {
					hostPage.onReload();
				}
			};
		}
		
        @Override
        public void onExpandCollapse(Message message) {
            List<ThingData> replyData;
            if(replies.containsKey(message)){
                replyData = replies.get(message);
                // Collapsing removes those reply entries from items and marks the message closed.
                InboxAdapter.this.items.removeAll(replyData);
                replies.remove(message);
            }
            else{
                replyData = new ArrayList<ThingData>();
                for(Thing r : message.replies){
                    replyData.add(r.data);
                }
                InboxAdapter.this.replies.put(message, replyData);

                // re-insert every expanded message's replies right after it
                for(Message mess : replies.keySet()){
                    int position = items.indexOf(mess);
                    InboxAdapter.this.items.removeAll(replies.get(mess));
                    InboxAdapter.this.items.addAll(position + 1, (Collection) replies.get(mess));
                }
            }
            InboxAdapter.this.notifyDataSetChanged();
        }
		
	};

	public InboxAdapter(Activity activity, ReloadingFragment hostPage) {
		super(activity);
		this.hostPage = hostPage;
	}
	
	public void openType(String type) {
		this.type = type;
		reset();
	}
	
	@Override
	public int getItemViewType(int position) {
		return (position < 0 || position >= items.size()) ? super.getItemViewType(position) : TYPE_MESSAGE;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		if (viewType >= TYPE_FIRST && viewType < TYPE_COUNT) {
			if (convertView == null) {
				convertView = InboxHolder.inflateView(activity, parent);
				convertView.setTag(new InboxHolder(convertView, inboxHelper));
			}
			Message message = (Message) getItem(position);
			InboxHolder holder = (InboxHolder) convertView.getTag();
			holder.setMessage(message);
			holder.setMessageType(type);
            // The holder shows the open state taken from the replies map.
            holder.setOpenThread(replies.containsKey(message));
			holder.updateView();
			return convertView;
		}
		else {
			return super.getView(position, convertView, parent);
		}
	}
	
	@Override
	public void onLoadMore() {
		RedditApi.getMessages(activity, type, null, after, LIMIT, new Tasks.OnCompleteListener<Listing>() {
			@Override
			public void onComplete(Listing data) {
				List updatedItems = data.getChildren(Message.class);
				after = data.getAfter();
				items.addAll(updatedItems);

				// Only the "inbox" type passes the new messages on to MessageManager.
				if(type.equals("inbox")) MessageManager.receiveInbox(updatedItems, true);

				// A null after cursor means the last page has arrived.
				hasMore = after != null;
				loadSuccess();
			}

			@Override
			public void onCancel(String message) {
				loadError(message);
			}
		});
	}
	
	@Override
	public void requery() {
		notifyDataSetChanged();
	}
	
	@Override
	public void loadReplace() {
		// Clears the cursor, items and expanded state first, so the reload starts from the first
		// page with every message collapsed.
		hasMore = true;
		after = null;
		items.clear();
        replies.clear();
		onLoadMore();
	}
}
