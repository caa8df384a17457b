// Stand-in for the com.zalnomex.core gif-host client (not served by any registry): only the members this project calls.
package com.zalnomex.core;

public final class GfyCore {
    static ZalnomexApplicationInfo applicationInfo;
    private static final FeedManager feedManager = new FeedManager();

    private GfyCore() {}

    public static FeedManager getFeedManager() { return feedManager; }
}
