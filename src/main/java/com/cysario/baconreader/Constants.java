/*
 * Reddit hosts and URL prefixes. Some include the https scheme and others are bare hosts or host
 * paths, so compare each against text in the same form.
 */
package com.cysario.baconreader;

public class Constants {
    public static String REDDIT_DOMAIN = "https://www.reddit.com";
    public static String REDDIT_VIDEO_DOMAIN = "www.reddit.com/video";
    public static String REDDIT_GALLERY_DOMAIN = "https://www.reddit.com/gallery";
    public static String REDDIT_IMAGE = "i.redd.it";
    public static String REDDIT_PREVIEW = "preview.redd.it";
    public static String REDDIT_VIDEO = "v.redd.it";
}
