// Stand-in for the Unity Ads SDK 3 (not served by any registry): only the members this project calls.
package com.unity3d.services.core.webview;

/** No ad web app runs here: the current app holds no web view. */
public class WebViewApp {
    private static final WebViewApp currentApp = new WebViewApp();

    private WebView webView;

    public static WebViewApp getCurrentApp() { return currentApp; }

    public WebView getWebView() { return webView; }
}
