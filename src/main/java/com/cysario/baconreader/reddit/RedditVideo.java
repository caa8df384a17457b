package com.cysario.baconreader.reddit;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cysario.baconreader.Constants;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A video hosted on v.redd.it: the DASH playlist and the plain MP4 fallback.
 */
public class RedditVideo implements Parcelable {
	@JsonProperty("fallback_url") public String fallbackUrl;
	@JsonProperty("dash_url") private String dashUrl;

	public RedditVideo() {
	}

	/**
	 * True for links to the site's own video host.
	 */
	public static boolean isValid(String url) {
		return url != null && url.contains(Constants.REDDIT_VIDEO);
	}

	/**
	 * The DASH playlist when there is one, else the fallback MP4.
	 */
	public String getUrl() {
		return !TextUtils.isEmpty(dashUrl) ? dashUrl : fallbackUrl;
	}

	public RedditVideo(Parcel in) {
		fallbackUrl = in.readString();
		dashUrl = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(fallbackUrl);
		out.writeString(dashUrl);
	}

	public static final Parcelable.Creator<RedditVideo> CREATOR = new Parcelable.Creator<RedditVideo>() {
		public RedditVideo createFromParcel(Parcel in) {
			return new RedditVideo(in);
		}

		public RedditVideo[] newArray(int size) {
			return new RedditVideo[size];
		}
	};
}
