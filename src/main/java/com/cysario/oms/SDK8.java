package com.cysario.oms;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Calls made only on API 8 and later: plugins are switched on through the plugin state there
 * (older versions use setPluginsEnabled).
 */
class SDK8 {

	@SuppressWarnings("deprecation")
	static void enablePluginState(WebView webView) {
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	}
}
