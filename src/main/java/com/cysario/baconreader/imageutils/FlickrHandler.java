/*
 * Turns Flickr photo page links into direct static image URLs by calling the Flickr REST method
 * photos.getInfo inside a background task. The task's result or failure goes to the caller's
 * listener. isPhoto is the gate that getPhotoUrl relies on, because getPhotoUrl reads the photo id
 * from the third path segment. The JSON reply is unwrapped if needed, parsed into the nested
 * response classes and checked before the image URL is built.
 */
package com.cysario.baconreader.imageutils;

import android.content.Context;
import android.net.Uri;

import com.cysario.baconreader.Diagnostics;
import com.cysario.baconreader.RequestMethod;
import com.cysario.baconreader.connectivity.RestClient;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.utils.JacksonMapper;
import com.cysario.baconreader.utils.Utils;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public class FlickrHandler {
	private static final String flickrApi = "https://api.flickr.com/services/rest/?";
	private static final String apiKey = "YOUR_FLICKR_API_KEY";
	
	protected static boolean isPhoto(String url) {
		if (url == null) return false;
		Uri uri = Uri.parse(url);
		if (!Utils.isHostOnDomain(uri.getHost(), "flickr.com")) return false;
		
		List<String> segs = uri.getPathSegments();
		
		// For example, /photos/someone/12345 matches, while /photos/someone/sets/678 does not.
		return segs.size() >= 3 && segs.get(0).equalsIgnoreCase("photos") && !segs.get(2).equalsIgnoreCase("sets");
	}
	
	protected static void getPhotoUrl(Context ctx, final String url, Tasks.OnCompleteListener<String> listener) {
		Tasks.inst().add(new Tasks.Task<String>(ctx, listener) {
			@Override public String runTask() throws IOException {
				Uri uri = Uri.parse(url);
				List<String> segs = uri.getPathSegments();
				// Index 2 exists only if isPhoto accepted the URL first, otherwise this throws.
				String photoId = segs.get(2);
				String original = url;
				
				String[] exclusions = { "albums"};
				boolean foundInvalid = false;
				
				// If any path segment equals "albums", ignoring case, the original link is
				// returned with no API call.
				for (String s : uri.getPathSegments()) {
					for (int i=0; i < exclusions.length; i++) {
						if (exclusions[i].equalsIgnoreCase(s)) {
							foundInvalid = true;
							break;
						}
					}
				}
				
				if (foundInvalid) {
					return original;
				}

				String url = flickrApi + "method=flickr.photos.getInfo&api_key=" + apiKey + "&photo_id=" + photoId + "&format=json";

				Diagnostics.i("url = " + url);
				Diagnostics.i("original = " + original);

				RestClient c = new RestClient();
				c.newRequest(url);
				c.execute(ctx, RequestMethod.GET);
								
				int status = c.getResponseCode();
				// Status codes outside 200-299 end the task with an IOException instead of a URL.
				if (status < 200 || status > 299) throw new IOException(status + " " + c.getResponseMessage());
				
				String result = c.getResponse();					

				// A JSONP-style reply such as jsonFlickrApi({"photo":{...}}) is cut down to
				// {"photo":{...}} before parsing. A reply without that prefix is parsed as is.
				if (result.startsWith("jsonFlickrApi({")) {
					int endPos = result.lastIndexOf("})");
					if (endPos != -1) {
						result = result.substring(14, endPos + 1); // 14 = length of "jsonFlickrApi(", endPos + 1 for the "}"
					}
				}
				FlickrGetPhotoInfoResponse info = JacksonMapper.parseJson(result, new TypeReference<FlickrGetPhotoInfoResponse>() { });
				if (info == null || info.photo == null) throw new IOException("Unexpected result: flickr photo not found");
				
				FlickrGetPhotoInfoResponse.FlickrPhotoInfo p = info.photo;
				// The reply must describe the same photo id that was requested, and the photo must
				// be marked public.
				if (!p.id.equals(photoId) || p.visibility.ispublic != 1) {
					throw new IOException("Unexpected result: flickr photo is private");
				}
				
				return "http://farm" + p.farm + ".staticflickr.com/" + p.server + "/" + p.id + "_" + p.secret + ".jpg";	
			}
		});
	}
	
	/**
	 * Field names match the JSON keys of the getInfo reply so that Jackson can fill them. Only the
	 * fields read above are declared.
	 */
	private static class FlickrGetPhotoInfoResponse {
		public FlickrPhotoInfo photo;
		
		private static class FlickrPhotoInfo {
			public String id;
			public String secret;
			public String farm;
			public String server;
			public FlickrVisibility visibility;
			
			private static class FlickrVisibility {
				public int ispublic;
			}
		}
	}
}
