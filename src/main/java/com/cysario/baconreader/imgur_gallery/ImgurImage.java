/*
 * Holds one Imgur media item whose fields are filled from JSON by Jackson's property annotations.
 * A null title or description reads as empty text, and the presence of an mp4 value marks the item
 * as a video and makes getLink return that value instead of link. thumbnail builds a PNG address
 * on Imgur's image host from the id and a size suffix.
 */
package com.cysario.baconreader.imgur_gallery;

import com.cysario.baconreader.gallery_viewer.GalleryImage;
import com.cysario.baconreader.imageutils.ImgurHandler;

import org.codehaus.jackson.annotate.JsonProperty;

public class ImgurImage extends GalleryImage {

    @JsonProperty("link")
    public String link;

    @JsonProperty("type")
    public String type;

    @JsonProperty("title")
    public String title;

    @JsonProperty("description")
    public String description;

    @JsonProperty("id")
    public String id;

    @JsonProperty("is_album")
    public boolean isAlbum;

    @JsonProperty("mp4")
    public String mp4;

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    @Override
    public boolean hasTitle() {
        return getTitle().length() > 0;
    }

    public boolean hasDescription() {
        return getDescription().length() > 0;
    }

    public ImgurImage() {}

    public ImgurImage(String link) {
        this.link = link;
    }

    @Override
    public boolean isGif() {
        return ImgurHandler.isGif(link);
    }

    @Override
    public boolean isVideo() {
        // Any non-null mp4 value, even an empty one, makes the item a video, and displayMedia then
        // plays it instead of loading a still.
        return mp4 != null;
    }

    public String getLink() {
        return mp4 == null ? link : mp4;
    }

    @Override
    public String thumbnail(String size) {
        // The size suffix goes straight after the id; for example, id "abc" with size "s" gives
        // the file name "abcs.png".
        return String.format("https://i.imgur.com/%s%s.png", id, size);
    }


    @Override
    public String toString() {
        return "ImgurImage{" +
                ", link='" + link + '\'' +
                ", isGif='" + isGif() + '\'' +
                ", isVideo='" + isVideo() + '\'' +
                ", getLink()='" + getLink() + '\'' +
                ", mp4='" + mp4 + '\'' +
                '}';
    }

}
