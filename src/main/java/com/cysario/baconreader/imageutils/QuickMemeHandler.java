/*
 * Maps quickmeme page links to their image address from the path alone, with no network call, and
 * accepts only the two page shapes below.
 */
package com.cysario.baconreader.imageutils;

import android.net.Uri;

import com.cysario.baconreader.utils.Utils;

import java.util.List;

/**
 * quickmeme pages (quickmeme.com/meme/<id>/ and the short qkme.me/<id>) map to their image
 * i.qkme.me/<id>.jpg without a network call.
 */
public class QuickMemeHandler {

	public static boolean isImage(String url) {
		return getId(url) != null;
	}

	/**
	 * Meaningful only after isImage returned true for the same url.
	 */
	public static String getImageUrl(String url) {
		return "http://i.qkme.me/" + getId(url) + ".jpg";
	}

	private static String getId(String url) {
		if (url == null) return null;
		List<String> segs = Uri.parse(url).getPathSegments();
		if (Utils.isUrlOnDomain(url, "quickmeme.com")) {
			if (segs.size() >= 2 && "meme".equals(segs.get(0))) return segs.get(1);
		} else if (Utils.isUrlOnDomain(url, "qkme.me") && !Utils.isUrlOnDomain(url, "i.qkme.me")) {
			if (segs.size() == 1) return segs.get(0);
		}
		return null;
	}
}
