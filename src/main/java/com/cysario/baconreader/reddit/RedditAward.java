package com.cysario.baconreader.reddit;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One award given to a post or comment (an entry of all_awardings). The Parcel constructor reads
 * in the order writeToParcel writes: name, description, icon, count.
 */
public class RedditAward implements Parcelable {
	public String name;
	@JsonProperty("description") public String descriprion;
	@JsonProperty("icon_url") public String iconUrl;
	public int count;

	public RedditAward() {
	}

	public RedditAward(Parcel in) {
		name = in.readString();
		descriprion = in.readString();
		iconUrl = in.readString();
		count = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(descriprion);
		out.writeString(iconUrl);
		out.writeInt(count);
	}

	public static final Parcelable.Creator<RedditAward> CREATOR = new Parcelable.Creator<RedditAward>() {
		public RedditAward createFromParcel(Parcel in) {
			return new RedditAward(in);
		}

		public RedditAward[] newArray(int size) {
			return new RedditAward[size];
		}
	};
}
