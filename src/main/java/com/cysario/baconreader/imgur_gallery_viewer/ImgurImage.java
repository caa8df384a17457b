/*
 * Holds one Imgur item that Jackson parses from JSON fields. It adds null-safe text accessors,
 * picks between the video and image link, and builds thumbnail URLs from the id plus a size
 * suffix.
 */
package com.cysario.baconreader.imgur_gallery_viewer;

import com.cysario.baconreader.imageutils.ImgurHandler;

import org.codehaus.jackson.annotate.JsonProperty;

public class ImgurImage {

    @JsonProperty("id") public String id;
    @JsonProperty("is_album") public boolean isAlbum;
    @JsonProperty("link") public String link;
    @JsonProperty("type") public String type;
    @JsonProperty("mp4") public String mp4;

    @JsonProperty("title") public String title;
    @JsonProperty("description") public String description;

    /**
     * A null title comes back as an empty string, so hasTitle is false for both null and empty
     * titles.
     */
    public String getTitle() {
        return title == null ? "" : title;
    }
    public String getDescription() {
        return description == null ? "" : description;
    }

    public boolean hasTitle() { return getTitle().length() > 0; }
    public boolean hasDescription() { return getDescription().length() > 0; }

    public ImgurImage() {
    }

    public ImgurImage(String link) {
        this.link = link;
    }

    public static final String THUMB_SMALL_SQUARE = "s";
    public static final String THUMB_BIG_SQUARE = "b";
    public static final String THUMB_SMALL = "t";
    public static final String THUMB_MEDIUM = "m";
    public static final String THUMB_LARGE = "l";
    public static final String THUMB_HUGE = "h";

    public boolean isGif() {
        return ImgurHandler.isGif(link);
    }

    public boolean isVideo() {
        return mp4 != null;
    }

    /**
     * Prefers the mp4 link when one is present, so video items play as video; otherwise returns
     * the plain link.
     */
    public String getLink() {
        return mp4 != null ? mp4 : link;
    }

    public String thumbnail(String type) {
        return String.format("http://i.imgur.com/%s%s.png" , id, type);
    }

    @Override public String toString() {
        return "ImgurImage{" +
                ", link='" + link + '\'' +
                ", isGif='" + isGif() + '\'' +
                ", isVideo='" + isVideo() + '\'' +
                ", getLink()='" + getLink() + '\'' +
                ", mp4='" + mp4 + '\'' +
                '}';
    }
}
