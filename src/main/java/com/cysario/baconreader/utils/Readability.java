package com.cysario.baconreader.utils;

import android.net.Uri;

/**
 * Readability mode shows only the article's main text of a page. The page is loaded through a
 * text-view service that extracts that text from the page's HTML; the "readability form" of a
 * URL is the service URL carrying the page URL in its "u" parameter.
 */
public class Readability {

	private static final String SERVICE_HOST = "readability.example";
	private static final String SERVICE_URL = "https://" + SERVICE_HOST + "/text?u=";

	public static boolean isReadabilityUrl(String url) {
		if (url == null) return false;
		Uri uri = Uri.parse(url);
		return SERVICE_HOST.equalsIgnoreCase(uri.getHost()) && "/text".equals(uri.getPath())
				&& uri.getQueryParameter("u") != null;
	}

	/**
	 * Only web pages can be converted; reddit pages, media files and readability URLs themselves
	 * are left alone.
	 */
	public static boolean handlesUrl(String url) {
		if (url == null || !Utils.isValidScheme(url) || isReadabilityUrl(url)) return false;
		String host = Uri.parse(url).getHost();
		if (host == null || host.endsWith("reddit.com") || host.equals("redd.it")) return false;
		String path = Uri.parse(url).getPath();
		if (path == null) return true;
		String lower = path.toLowerCase();
		return !(lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
				|| lower.endsWith(".gif") || lower.endsWith(".gifv") || lower.endsWith(".mp4")
				|| lower.endsWith(".webm") || lower.endsWith(".pdf"));
	}

	/**
	 * toReadability true gives the readability form of a plain URL; false gives the plain URL of
	 * a readability form. A URL already in the asked form is returned unchanged; null stays null.
	 */
	public static String convertUrl(String url, boolean toReadability) {
		if (url == null) return null;
		boolean isReadability = isReadabilityUrl(url);
		if (toReadability) {
			return isReadability ? url : SERVICE_URL + Uri.encode(url);
		}
		return isReadability ? Uri.parse(url).getQueryParameter("u") : url;
	}
}
