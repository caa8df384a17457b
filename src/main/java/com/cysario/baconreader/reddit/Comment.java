/*
 * Holds one comment's JSON fields on top of those inherited from Message, and moves it between
 * Android components through a Parcel. The Parcel constructor first lets the parent read its part,
 * then reads this class's fields in exactly the order writeToParcel writes them after the parent's
 * write, so both lists must be edited together. Fields not in those lists, such as permalink,
 * stickied or distinguished, are not carried across and come back as field defaults.
 */
package com.cysario.baconreader.reddit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Comment extends Message implements Parcelable {
	public int 			controversiality, ups, downs, num_reports, depth;
	public boolean      stickied, score_hidden, author_is_blocked, removed;
	public String 		approved_by, author_flair_text, distinguished, link_id,
						link_title, link_url, edited, subreddit_id, permalink;
	public Boolean 		likes, saved;

	public int score;

	@JsonProperty("all_awardings")
	public List<RedditAward> awardList = null;

	@JsonProperty("send_replies")
	public boolean sendReplies = true;

	public boolean isDistinguished() {
		return this.distinguished != null;
	}

	public Comment() {
		this.stickied = false;
		this.distinguished = null;
		this.depth = 0;
		this.awardList = null;
	}

	public Comment(Parcel in) {
		super(in);
		

		ups = in.readInt();
		downs = in.readInt();
		// Nullable Boolean fields go through readValue and writeValue, so null survives the round
		// trip where readInt could not carry it.
		likes = (Boolean) in.readValue(null);
		approved_by = in.readString();
		author_flair_text = in.readString();
		controversiality = in.readInt();
		edited = in.readString();
		link_id = in.readString();
		num_reports = in.readInt();
		saved = (Boolean) in.readValue(null);
		score = in.readInt();
		// score_hidden and removed are primitive, so writeValue boxes a real value and the cast
		// result never needs to unbox a null.
		score_hidden = (Boolean) in.readValue(null);
		subreddit_id = in.readString();
		depth = in.readInt();
		removed = (Boolean)in.readValue(null);
		// readList fills an existing list rather than returning one, so an empty list must be in
		// place first.
		awardList = new ArrayList<RedditAward>();
		in.readList(awardList, RedditAward.class.getClassLoader());
	}
	public String shortLinkId() {
		// Strips a prefix ending in an underscore at index 2, e.g. "t3_abc" gives "abc"; null,
		// shorter ids or ids without that underscore come back unchanged.
		if (link_id != null && link_id.length() >= 4 && link_id.charAt(2) == '_') { return link_id.substring(3); }
		return link_id;
	}
	
	public boolean isValid() {
		// Adds a non-null author to the parent's check; Listing.getChildren drops any comment that
		// fails it.
		return super.isValid() && author != null;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		out.writeInt(ups);
		out.writeInt(downs);
		out.writeValue(likes);
		out.writeString(approved_by);
		out.writeString(author_flair_text);
		out.writeInt(controversiality);
		out.writeString(edited);
		out.writeString(link_id);
		out.writeInt(num_reports);
		out.writeValue(saved);
		out.writeInt(score);
		out.writeValue(score_hidden);
		out.writeString(subreddit_id);
		out.writeInt(depth);
		out.writeValue(removed);
		out.writeList(awardList);
	}
	
	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel in) {
			return new Comment(in);
		}

		public Comment[] newArray(int size) {
			return new Comment[size];
		}		
	};
}
