// Stand-in for the Unity Ads SDK 3 (not served by any registry): only the members this project calls.
package com.unity3d.services.core.webview;

import android.content.Context;

public class WebView extends android.webkit.WebView {
    WebView(Context context) {
        super(context);
    }
}
