/*
 * Holds a post's award counts. Jackson fills them from the gid keys, and the class is passed
 * between components as a Parcelable.
 */
package com.cysario.baconreader.reddit;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A post's award counts by level: gid_1 silver, gid_2 gold, gid_3 platinum.
 */
public class RedditGildings implements Parcelable {
	@JsonProperty("gid_1") public int silver;
	@JsonProperty("gid_2") public int gold;
	@JsonProperty("gid_3") public int platinum;

	public RedditGildings() {
	}

	/**
	 * Reads silver, gold, then platinum, the order writeToParcel writes them. Changing one order
	 * without the other would swap the counts.
	 */
	public RedditGildings(Parcel in) {
		silver = in.readInt();
		gold = in.readInt();
		platinum = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(silver);
		out.writeInt(gold);
		out.writeInt(platinum);
	}

	public static final Parcelable.Creator<RedditGildings> CREATOR = new Parcelable.Creator<RedditGildings>() {
		public RedditGildings createFromParcel(Parcel in) {
			return new RedditGildings(in);
		}

		public RedditGildings[] newArray(int size) {
			return new RedditGildings[size];
		}
	};
}
