package com.cysario.oms;

import android.webkit.WebChromeClient;

/**
 * Calls made only on API 7 and later (WebChromeClient custom views), kept apart from the dialog.
 */
class SDK7 {

	static void onHideCustomView(WebChromeClient client) {
		client.onHideCustomView();
	}
}
