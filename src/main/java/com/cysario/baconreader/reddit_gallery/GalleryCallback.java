/*
 * Callback pair that reports either a ready image list or a failure.
 */
package com.cysario.baconreader.reddit_gallery;

import java.util.List;

public interface GalleryCallback {

    void onImageListReady(List<RedditImage> redditGallery);

    void onImageListFailed();
}
