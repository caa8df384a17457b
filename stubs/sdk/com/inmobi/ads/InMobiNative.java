// Stand-in for the InMobi SDK (not served by any registry): only the members this project calls.
package com.inmobi.ads;

public class InMobiNative {
    public String getAdTitle() { return null; }

    public String getAdDescription() { return null; }

    public String getAdCtaText() { return null; }

    public String getAdIconUrl() { return null; }

    public String getAdLandingPageUrl() { return null; }

    public AdMetaInfo getAdMetaInfo() { return null; }
}
