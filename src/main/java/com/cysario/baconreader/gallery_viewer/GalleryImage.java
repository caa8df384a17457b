/*
 * Base model for one gallery entry. The defaults report no title, no GIF and no video; subclasses
 * supply real values and thumbnail URLs for a mode given by one of the THUMB constants.
 */
package com.cysario.baconreader.gallery_viewer;

public class GalleryImage {
    public static final String THUMB_BIG_SQUARE = "b";
    public static final String THUMB_SMALL_SQUARE = "s";
    public static final String THUMB_SMALL = "t";
    public static final String THUMB_MEDIUM = "m";
    public static final String THUMB_LARGE = "l";
    public static final String THUMB_HUGE = "h";

    public String title = "";

    public boolean hasTitle() {
        return false;
    }

    public boolean isGif() {
        return false;
    }

    public boolean isVideo() {
        return false;
    }

    public String thumbnail(String mode) {
        return "";
    }
}
