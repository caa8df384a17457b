package com.cysario.baconreader.imgur_gallery;

import java.util.List;

/**
 * Receives the images ImagesRetriever found for an imgur gallery, album, subreddit or tag link
 * (reddit_gallery.GalleryCallback is the same contract for reddit's own galleries).
 */
public interface GalleryCallback {

    void onImageListReady(List<ImgurImage> imageList);

    void onImageListFailed();
}
