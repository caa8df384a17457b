/*
 * Builds a Vimeo player URL from the first path segment of a vimeo.com URL; path "/12345" gives
 * ".../video/12345". Other domains, or a URL with no segments, return null.
 */
package com.cysario.baconreader.imageutils;

import android.net.Uri;

import com.cysario.baconreader.utils.Utils;

import java.util.List;

public class VimeoHandler {

	public static String getPlayerUrl(String url) {
		if(Utils.isUrlOnDomain(url, "vimeo.com")) {
			Uri u = Uri.parse(url);
			List<String> segments = u.getPathSegments();
			if(segments.size() == 0) {
				return null;
			}
			return "http://player.vimeo.com/video/" + segments.get(0);
		}
		return null;
	}

}
