/*
 * Parcelable holder for a gallery's ordered item list, filled from the JSON "items" array by
 * Jackson and passed between Android components through a Parcel.
 */
package com.cysario.baconreader.reddit_gallery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class RedditGalleryData implements Parcelable {

    @JsonProperty("items")
    public List<RedditGalleryItem> galleryItems = new ArrayList<>();

    public RedditGalleryData() {

    }

    /**
     * Reads the list back in the same typed-list form that writeToParcel writes; the new list
     * replaces the default one so the read starts from an empty list.
     */
    public RedditGalleryData(Parcel in) {
        galleryItems = new ArrayList<>();
        in.readTypedList(galleryItems, RedditGalleryItem.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.galleryItems);
    }

    @Override
    public String toString() {
        return "[galleryItems=" + galleryItems + "]";
    }

    public static final Creator<RedditGalleryData> CREATOR = new Creator<RedditGalleryData>() {
        @Override
        public RedditGalleryData createFromParcel(Parcel in) {
            return new RedditGalleryData(in);
        }

        @Override
        public RedditGalleryData[] newArray(int size) {
            return new RedditGalleryData[size];
        }
    };
}
