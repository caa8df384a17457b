/*
 * Parcelable record for one gallery entry: a numeric id, a media id that keys into a post's media
 * metadata, an optional caption and an optional outbound URL.
 */
package com.cysario.baconreader.reddit_gallery;

import android.os.Parcel;
import android.os.Parcelable;

public class RedditGalleryItem implements Parcelable{

    public long id;
    /**
     * The viewer looks this up in the link's media metadata map and drops any entry that has no
     * match.
     */
    public String media_id;
    public String caption;
    public String outbound_url;

    public RedditGalleryItem() {

    }

    /**
     * Fields are read back in exactly the order writeToParcel writes them, a long and then three
     * strings; changing one side without the other misreads every later field.
     */
    public RedditGalleryItem(Parcel in) {
        id = in.readLong();
        media_id = in.readString();
        caption = in.readString();
        outbound_url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(media_id);
        dest.writeString(caption);
        dest.writeString(outbound_url);
    }

    @Override
    public String toString() {
        return "\n GalleryItem{" +
                "id=" + id +
                ", media_id='" + media_id + '\'' +
                ", caption='" + caption + '\'' +
                ", outbound_url='" + outbound_url + '\'' +
                '}';
    }

    public static final Creator<RedditGalleryItem> CREATOR = new Creator<RedditGalleryItem>() {
        @Override
        public RedditGalleryItem createFromParcel(Parcel in) {
            return new RedditGalleryItem(in);
        }

        @Override
        public RedditGalleryItem[] newArray(int size) {
            return new RedditGalleryItem[size];
        }
    };
}
