/*
 * Wraps a post's video preview so it can be parsed from JSON and passed in a Parcel, with the
 * nested RedditVideo parceled whole.
 */
package com.cysario.baconreader.reddit;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A post's preview block; only its video preview is kept.
 */
public class RedditPreview implements Parcelable {
	@JsonProperty("reddit_video_preview") public RedditVideo redditVideo;

	public RedditPreview() {
	}

	public RedditPreview(Parcel in) {
		// RedditVideo's class loader lets the nested parcelable be found. A null preview written
		// by writeParcelable reads back as null.
		redditVideo = in.readParcelable(RedditVideo.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(redditVideo, flags);
	}

	public static final Parcelable.Creator<RedditPreview> CREATOR = new Parcelable.Creator<RedditPreview>() {
		public RedditPreview createFromParcel(Parcel in) {
			return new RedditPreview(in);
		}

		public RedditPreview[] newArray(int size) {
			return new RedditPreview[size];
		}
	};
}
