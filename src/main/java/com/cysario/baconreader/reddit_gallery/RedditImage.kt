/*
 * Holds the title, description, links and preview URL of one image inside a Reddit gallery, as a
 * GalleryImage subclass. It also offers static checks for whether a URL points at a Reddit
 * gallery. The has* flags are stored separately from their values and are never set by this class.
 */
package com.cysario.baconreader.reddit_gallery

import com.cysario.baconreader.gallery_viewer.GalleryImage
import com.cysario.baconreader.utils.Utils

class RedditImage : GalleryImage() {
    var hasTitle = false
    var title = ""
    var hasDescription = false
    var description = ""
    var link: String? = null
    var hasImageLink = false
    var imageLink = ""
    var imagePreview = ""

    /**
     * Swaps the "preview" part of the preview link for "i", so the full image host is used.
     */
    override fun thumbnail(thumbSmall: String?): String {
        // Every occurrence of preview in the URL is replaced, not only the host label, and
        // thumbSmall is ignored.
        return imagePreview.replace("preview", "i")
    }

    companion object {
        private const val REDDIT_GALLERY_URL = "https://www.reddit.com/gallery/"
        val REDDIT_IMAGE_URL = "https://i.redd.it/"

        @JvmStatic
        fun isGallery(url: String?): Boolean {
            return if (url == null) {
                false
            } else url.contains(REDDIT_GALLERY_URL)
        }

        /**
         * Unlike isGallery, this accepts any URL that Utils.isUrlOnDomain places on reddit.com and
         * that contains /gallery/ anywhere.
         */
        fun isImagePage(url: String): Boolean {
            if (!Utils.isUrlOnDomain(url, "reddit.com")) {
                return false
            } else if (url.contains("/gallery/")) {
                return true
            }
            return false
        }
    }
}
