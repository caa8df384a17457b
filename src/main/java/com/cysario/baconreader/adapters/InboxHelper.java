package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cysario.baconreader.ComposeMessageActivity;
import com.cysario.baconreader.LinkProcessor;
import com.cysario.baconreader.ProfileActivity;
import com.cysario.baconreader.R;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.Message;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.UserThing;
import com.cysario.baconreader.utils.Utils;

public class InboxHelper {
	public static final int BLOCK_USER_ACTION = 0;
	public static final int UNBLOCK_USER_ACTION = 1;
	public static final int REPLY_ACTION = 2;
	public static final int MARK_READ_ACTION = 3;
	public static final int MARK_UNREAD_ACTION = 4;
	public static final int SHOW_CONTEXT_ACTION = 5;
	public static final int OPEN_PROFILE_ACTION = 6;
	private Activity activity;
	protected OnInboxMessageActionListener actionListener;

	public InboxHelper(Activity activity) {
		this.activity = activity;
		// Called from the constructor, so a subclass's init runs before its own field
		// initializers. Subclasses set actionListener here.
		init();
	}

	public void onOpen(View v, final Message message) {
		final InboxMenuAdapter adapter = new InboxMenuAdapter(v.getContext(),
				android.R.layout.simple_list_item_1);

		adapter.add(new InboxMenuItem(REPLY_ACTION, R.string.menu_reply_title));
		adapter.add(new InboxMenuItem(MARK_READ_ACTION,
				R.string.menu_mark_read_title));
		adapter.add(new InboxMenuItem(MARK_UNREAD_ACTION,
				R.string.menu_mark_unread_title));
		adapter.add(new InboxMenuItem(SHOW_CONTEXT_ACTION,
				R.string.menu_show_context_title));
		adapter.add(new InboxMenuItem(OPEN_PROFILE_ACTION,
				R.string.menu_open_profile_title));
		adapter.add(new InboxMenuItem(BLOCK_USER_ACTION,
				R.string.menu_block_user_title));
		adapter.add(new InboxMenuItem(UNBLOCK_USER_ACTION,
				R.string.menu_unblock_user_title));

		boolean isComment = message instanceof Comment;
		// Comments and messages with no author offer neither block nor unblock.
		if (isComment || message.author == null) {
			removeMenuItem(adapter, BLOCK_USER_ACTION);
			removeMenuItem(adapter, UNBLOCK_USER_ACTION);
		} 
		else {
			// A message with this subject offers only unblock.
			if("[message from blocked user]".equals(message.subject)) {
				removeMenuItem(adapter, BLOCK_USER_ACTION);
			}
			else {
				// Users cannot block themselves.
				if (message.author.equals(SessionManager.getUsername())) {
					removeMenuItem(adapter, BLOCK_USER_ACTION);
				}
				removeMenuItem(adapter, UNBLOCK_USER_ACTION);
			}
		}	
			
		// Only the opposite of the current read state is offered, so setPostStatus, which toggles,
		// serves both items.
		if (message.new_message) {
			removeMenuItem(adapter, MARK_UNREAD_ACTION);
		} else {
			removeMenuItem(adapter, MARK_READ_ACTION);
		}	

		// Context is only available for comments.
		if (!isComment) {
			removeMenuItem(adapter, SHOW_CONTEXT_ACTION);
		}

		// Without an author there is no one to reply to or show a profile for.
		if (message.author == null) {
			removeMenuItem(adapter, REPLY_ACTION);
			removeMenuItem(adapter, OPEN_PROFILE_ACTION);
		}
		
		AlertDialog dialog = Utils.getAlertBuilder(v.getContext())
				.setCancelable(true)
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						InboxMenuItem actionItem = adapter.getItem(item);
						switch (actionItem.type) {
							case BLOCK_USER_ACTION:
								blockUser(message);
								break;
							case UNBLOCK_USER_ACTION:
								unblockUser(message);
								break;
						
							case REPLY_ACTION:
								replyMessage(message);
								break;
						
							case MARK_READ_ACTION:
								setPostStatus(message);
								if(actionListener != null) actionListener.onAction(MARK_READ_ACTION);
								break;
						
							case MARK_UNREAD_ACTION:
								setPostStatus(message);
								if(actionListener != null) actionListener.onAction(MARK_UNREAD_ACTION);
								break;

							case SHOW_CONTEXT_ACTION:
								String context = message.context;
								String url = LinkProcessor.getRedditUrl(context);
								LinkProcessor processor = new LinkProcessor(activity, url);
								Intent intent = processor.getIntent();
								if (intent != null) {
									activity.startActivityForResult(intent, 10200);
								}
								break;

							case OPEN_PROFILE_ACTION:
								Intent intentProfile = new Intent(activity, ProfileActivity.class);
								intentProfile.putExtra("user", message.author);
								activity.startActivity(intentProfile);
								break;
						}
					}
				}).create();

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	// items are equal by action type, so a placeholder with the same type removes the entry
	private void removeMenuItem(ArrayAdapter<InboxMenuItem> adapter, int type) {
		adapter.remove(new InboxMenuItem(type, 0));
	}

	public void replyMessage(Message message) {
		Intent intent = new Intent(activity, ComposeMessageActivity.class);
		intent.putExtra("message", message);
		activity.startActivity(intent);
	}
	
	public void blockUser(final Message message) {
		Utils.getAlertBuilder(activity)
		.setTitle("Are you sure you want to block this user?")
		.setNegativeButton("No", null)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The toast shows as soon as the block request is sent.
				Toast.makeText(activity, message.author + " is blocked", Toast.LENGTH_SHORT).show();
				
				RedditApi.block(activity, message.name, null);
			}
		})
		.show();
	}
	
	public void unblockUser(final Message message) {
		RedditApi.getUserAbout(activity, message.author, new Tasks.OnCompleteListener<UserThing>(){
		
			@Override
			public void onComplete(UserThing data) {
				// Account ids are sent as fullnames with the "t2_" prefix.
				RedditApi.removeRelationship(activity, "t2_" + SessionManager.getUserId(), "t2_" + data.data.id, "enemy", new Tasks.OnCompleteListener<Void>(){
	
					@Override
					public void onComplete(Void data) {
						Toast.makeText(activity, message.author + " is unblocked", Toast.LENGTH_SHORT).show();
						// On success, the host reloads so the message list reflects the unblock.
						actionListener.onReload();
					}

					@Override
					public void onCancel(String message) {
						Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
					}
				});
			}
		
			@Override
			public void onCancel(String message) {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	public void setPostStatus(Message message) {
		
		// Sends the request that flips the state, then flips the local flag at once without
		// waiting for the result.
		if(message.getNew()) {
			RedditApi.readMessage(activity, message.name);
		}
		else {
			RedditApi.unreadMessage(activity, message.name);
		}
		message.setNew(!message.getNew());		
	}

	public void init() {}
	
	public void onExpandCollapse(Message message) {}

	/**
	 * Menu entry made of an action type and a string resource; equality uses the type alone.
	 */
	private class InboxMenuItem {
		public int type;
		public int name;

		public InboxMenuItem(int type, int name) {
			this.type = type;
			this.name = name;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The outer helper is part of the hash, so only items from the same InboxHelper
			// compare equal.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + type;
			return result;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other)
				return true;
			if (other == null)
				return false;
			if (getClass() != other.getClass())
				return false;
			InboxMenuItem casted = (InboxMenuItem) other;
			if (!getOuterType().equals(casted.getOuterType()))
				return false;
			if (type != casted.type)
				return false;
			return true;
		}

		private InboxHelper getOuterType() {
			return InboxHelper.this;
		}
	}

	private class InboxMenuAdapter extends ArrayAdapter<InboxMenuItem> {
		public InboxMenuAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView tv = (TextView) view.findViewById(android.R.id.text1);

			InboxMenuItem item = getItem(position);
			tv.setText(item.name);
			return view;
		}
	}
	
	public interface OnReplyMessageListener {
		void onReply(Message reply);
	}

	public interface OnInboxMessageActionListener {
		void onReload();

		void onAction(int type);
	}

}
