/*
 * Plain JSON holder for an album: data carries an id, a title and a list of images, each with a
 * link and a type.
 */
package com.cysario.baconreader.reddit;

import java.util.List;

public class ImgurGalleryAlbum {
    public Data data;

    public static class Data {
        public String id;
        public String title;

        public List<Image> images;
    }

    public static class Image {
        public String link;
        public String type;
    }
}
