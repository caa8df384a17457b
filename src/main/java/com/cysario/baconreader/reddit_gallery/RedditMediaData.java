/*
 * Parcelable metadata for one media entry of a gallery, looked up by media id. The viewer builds
 * the image URL from id and from the text after the slash in m, and takes the first entry of p as
 * the preview.
 */
package com.cysario.baconreader.reddit_gallery;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class RedditMediaData implements Parcelable {

    public String status;
    public String id;
    public String e;
    /**
     * getRedditMediaUrl splits this on "/" and uses the second part as the file extension, so
     * "image/png" gives "png".
     */
    public String m;
    public List<RedditImagePreview> p;

    public RedditMediaData() {
    }

    /**
     * The order is id, status, e, m and then the preview list, mirroring writeToParcel rather than
     * the declaration order, in which status comes first. p always receives a new list here.
     */
    public RedditMediaData(Parcel in) {
        id = in.readString();
        status = in.readString();
        e = in.readString();
        m = in.readString();
        p = new ArrayList<>();
        in.readTypedList(p, RedditImagePreview.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(status);
        dest.writeString(e);
        dest.writeString(m);
        dest.writeTypedList(p);
    }

    @Override
    public String toString() {
        return "  MediaData {" +
                "id='" + id +
                '\'' +
                "status='" + status +
                '\'' +
                ", e='" + e +
                '\'' +
                ", m='" + m +
                '\'' +
                ", p='" + p +
                '\'' +
                '}' + "\n";
    }

    public static final Creator<RedditMediaData> CREATOR = new Creator<RedditMediaData>() {
        @Override
        public RedditMediaData createFromParcel(Parcel in) {
            return new RedditMediaData(in);
        }

        @Override
        public RedditMediaData[] newArray(int size) {
            return new RedditMediaData[size];
        }
    };


}
