package com.cysario.baconreader.reddit;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Media block of a post: a type, optional oEmbed details and an optional reddit video, each
 * carried through a Parcel. writeToParcel writes type, oembed and video in the order the Parcel
 * constructor reads them, and MediaOEmbed does the same with title, thumbnail url, width and
 * height. A missing oembed or video is written as null by writeParcelable and read back as null.
 */
public class Media implements Parcelable {
	public String type;
	public MediaOEmbed oembed;

	@JsonProperty("reddit_video")
	public RedditVideo redditVideo;

	// media given as a plain string is dropped
	@JsonCreator
	public static Media creator(String value) { return null; }

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type);
		out.writeParcelable(oembed, flags);
		out.writeParcelable(redditVideo, flags);
	}

	public int describeContents() { return 0; }

	public Media() {
    }

	/**
	 * Package-private because only CREATOR below is meant to build instances from a parcel.
	 */
	Media(Parcel in) {
		type = in.readString();
		oembed = in.readParcelable(MediaOEmbed.class.getClassLoader());
		redditVideo = in.readParcelable(RedditVideo.class.getClassLoader());
	}

	public static class MediaOEmbed implements Parcelable {
		public String title, thumbnail_url;
		public int thumbnail_width, thumbnail_height;

		public MediaOEmbed() { }
		
		public MediaOEmbed(Parcel in) {
			title = in.readString();
			thumbnail_url = in.readString();
			thumbnail_width = in.readInt();
			thumbnail_height = in.readInt();
		}

		public int describeContents() { return 0; }
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(title);
			out.writeString(thumbnail_url);
			out.writeInt(thumbnail_width);
			out.writeInt(thumbnail_height);
		}

		public static final Parcelable.Creator<MediaOEmbed> CREATOR = new Parcelable.Creator<MediaOEmbed>() {
			public MediaOEmbed createFromParcel(Parcel in) {
				return new MediaOEmbed(in);
			}
			public MediaOEmbed[] newArray(int size) { return new MediaOEmbed[size]; }
		};
	}

	public static final Parcelable.Creator<Media> CREATOR = new Parcelable.Creator<Media>() {
		public Media createFromParcel(Parcel in) {
			return new Media(in);
		}

		public Media[] newArray(int size) {
			return new Media[size];
		}
	};
}
