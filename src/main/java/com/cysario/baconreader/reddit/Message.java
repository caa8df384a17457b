package com.cysario.baconreader.reddit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A private message (t4), and the base of Comment. The site sends "replies" either as a Listing or
 * as an empty string; both become the list of reply things. Replies are not parceled.
 */
public class Message extends ThingData implements Parcelable {
	public String author, dest, subject, body, body_html, subreddit, context, parent_id, first_message;
	public long created_utc;

	@JsonProperty("new")
	public Boolean new_message;

	public List<Thing> replies;

	public Message() {
	}

	@JsonProperty("replies")
	public void setReplies(Listing listing) {
		replies = new ArrayList<Thing>();
		if (listing != null && listing.data instanceof Listing.ListingData && ((Listing.ListingData) listing.data).children != null) {
			replies.addAll(((Listing.ListingData) listing.data).children);
		}
	}

	/**
	 * The data of the replies that are instances of clazz, in order. Never null.
	 */
	@SuppressWarnings("unchecked")
	public <T> List<T> getReplies(Class<T> clazz) {
		List<T> items = new ArrayList<T>();
		if (replies == null) return items;
		for (Thing thing : replies) {
			if (thing != null && thing.data != null && clazz.isAssignableFrom(thing.data.getClass())) {
				items.add((T) thing.data);
			}
		}
		return items;
	}

	public boolean getNew() {
		return new_message != null && new_message;
	}

	public void setNew(boolean value) {
		new_message = value;
	}

	/**
	 * Reads must follow the order of writeToParcel.
	 */
	public Message(Parcel in) {
		id = in.readString();
		name = in.readString();
		author = in.readString();
		dest = in.readString();
		subject = in.readString();
		body = in.readString();
		body_html = in.readString();
		subreddit = in.readString();
		context = in.readString();
		parent_id = in.readString();
		first_message = in.readString();
		created_utc = in.readLong();
		new_message = (Boolean) in.readValue(null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
		out.writeString(author);
		out.writeString(dest);
		out.writeString(subject);
		out.writeString(body);
		out.writeString(body_html);
		out.writeString(subreddit);
		out.writeString(context);
		out.writeString(parent_id);
		out.writeString(first_message);
		out.writeLong(created_utc);
		out.writeValue(new_message);
	}

	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};
}
