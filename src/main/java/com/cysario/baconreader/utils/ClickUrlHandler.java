package com.cysario.baconreader.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Decides where a link clicked inside the in-app browser goes: schemes the WebView renders itself
 * stay in it, everything else (intent:, market:, mailto:, tel:, app schemes) is handed to another
 * application.
 */
public class ClickUrlHandler {

	private static final String[] EMBEDDED_SCHEMES = {"http", "https", "about", "data", "javascript", "blob", "file"};

	public static boolean canOpenInEmbeddedBrowser(String url) {
		if (url == null) return false;
		String scheme = Uri.parse(url).getScheme();
		if (scheme == null) return false;
		for (String s : EMBEDDED_SCHEMES) {
			if (s.equalsIgnoreCase(scheme)) return true;
		}
		return false;
	}

	/**
	 * Starts an activity for url. An intent: url that no app handles falls back to its
	 * browser_fallback_url, else to fallbackUrl. Returns true if something was started.
	 */
	public static boolean tryOpenInExternalApplication(Context context, String url, String fallbackUrl) {
		if (context == null || url == null) return false;

		Intent intent;
		try {
			intent = url.startsWith("intent:")
					? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
					: new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		} catch (URISyntaxException e) {
			return openFallback(context, fallbackUrl);
		}
		// Only browsable targets may be reached from web content.
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException | SecurityException e) {
			String intentFallback = intent.getStringExtra("browser_fallback_url");
			return openFallback(context, intentFallback != null ? intentFallback : fallbackUrl);
		}
	}

	private static boolean openFallback(Context context, String fallbackUrl) {
		if (fallbackUrl == null) return false;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			return false;
		}
	}
}
