/*
 * Parcelable record for one preview rendition of a gallery image; the viewer reads only u, from
 * the first preview, as the image's preview.
 */
package com.cysario.baconreader.reddit_gallery;

import android.os.Parcel;
import android.os.Parcelable;

public class RedditImagePreview implements Parcelable {

    public String x;
    public String y;
    /**
     * Copied into RedditImage as the preview when it is not empty.
     */
    public String u;

    public RedditImagePreview() {

    }

    /**
     * Reads x, y and then u, matching the write order in writeToParcel; both sides must change
     * together.
     */
    public RedditImagePreview(Parcel in) {
        x = in.readString();
        y = in.readString();
        u = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(x);
        dest.writeString(y);
        dest.writeString(u);
    }

    @Override
    public String toString() {
        return "RedditImagePreview {" +
                "x='" + x + '\'' +
                ", y='" + y + '\'' +
                ", u='" + u + '\'' +
                '}';
    }

    public static final Creator<RedditImagePreview> CREATOR = new Creator<RedditImagePreview>() {
        @Override
        public RedditImagePreview createFromParcel(Parcel in) {
            return new RedditImagePreview(in);
        }

        @Override
        public RedditImagePreview[] newArray(int size) {
            return new RedditImagePreview[size];
        }
    };
}
