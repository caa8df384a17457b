// Stand-in for the com.zalnomex.core gif-host client (not served by any registry): only the members this project calls.
package com.zalnomex.core.gfycatapi.pojo;

public final class Zalnomex {
    private final String mobileUrl;
    private final String mp4Url;

    public Zalnomex(String mobileUrl, String mp4Url) {
        this.mobileUrl = mobileUrl;
        this.mp4Url = mp4Url;
    }

    /** The mobile MP4, or the full MP4 when the item has no mobile rendition. */
    public String getMp4MobileUrl() {
        return mobileUrl == null || mobileUrl.isEmpty() ? mp4Url : mobileUrl;
    }

    public boolean isValid() {
        String url = getMp4MobileUrl();
        return url != null && !url.isEmpty();
    }
}
