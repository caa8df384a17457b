package com.cysario.baconreader.imageutils;

import android.content.Context;
import android.net.Uri;

import com.cysario.baconreader.RequestMethod;
import com.cysario.baconreader.connectivity.RestClient;
import com.cysario.baconreader.reddit.ImgurGalleryAlbum;
import com.cysario.baconreader.utils.JacksonMapper;
import com.cysario.baconreader.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

/**
 * Recognises imgur links and resolves them through the imgur API (v3, anonymous Client-ID access).
 * Single images live on i.imgur.com as <id>.<ext>; albums are imgur.com/a/<id>, galleries
 * imgur.com/gallery/<id>, tagged items imgur.com/t/<tag>/<id>.
 */
public class ImgurHandler {
	public static final String API_URL = "https://api.imgur.com/3/";
	public static final String IMAGE_URL = "https://i.imgur.com/";
	private static final String clientId = "YOUR_IMGUR_CLIENT_ID";

	private static final String SEGMENT_ALBUM = "a";
	private static final String SEGMENT_GALLERY = "gallery";
	private static final String SEGMENT_TAGS = "t";

	/**
	 * Every API reply wraps its payload in "data".
	 */
	public static class ApiResponse<T> {
		public T data;
		public boolean success;
		public int status;
	}

	public static boolean isImgur(String url) {
		return Utils.isUrlOnDomain(url, "imgur.com");
	}

	public static boolean isGif(String url) {
		return isImgur(url) && "gif".equals(Utils.getUrlExtension(url));
	}

	/**
	 * gifv and mp4 links are played as video.
	 */
	public static boolean isVideo(String url) {
		if (!isImgur(url)) return false;
		String ext = Utils.getUrlExtension(url);
		return "gifv".equals(ext) || "mp4".equals(ext);
	}

	/**
	 * An album (/a/<id>) or gallery (/gallery/<id>) link.
	 */
	public static boolean isCollection(String url) {
		if (!isImgur(url)) return false;
		List<String> segs = Uri.parse(url).getPathSegments();
		return segs.size() >= 2 && (SEGMENT_ALBUM.equals(segs.get(0)) || SEGMENT_GALLERY.equals(segs.get(0)));
	}

	public static boolean isTagged(String url) {
		if (!isImgur(url)) return false;
		List<String> segs = Uri.parse(url).getPathSegments();
		return segs.size() >= 2 && SEGMENT_TAGS.equals(segs.get(0));
	}

	/**
	 * /t/<tag>/<id> becomes the gallery link of <id>; a bare tag page is returned unchanged.
	 */
	public static String convertTagToCollection(String url) {
		List<String> segs = Uri.parse(url).getPathSegments();
		if (segs.size() < 3) return url;
		return "https://imgur.com/" + SEGMENT_GALLERY + "/" + segs.get(2);
	}

	/**
	 * A page showing one image: a single path segment that is a plain id, e.g. imgur.com/AbC12.
	 */
	public static boolean isImagePage(String url) {
		if (!isImgur(url)) return false;
		List<String> segs = Uri.parse(url).getPathSegments();
		return segs.size() == 1 && segs.get(0).matches("[A-Za-z0-9]+");
	}

	/**
	 * imgur serves every still image under .jpg, whatever its real type.
	 */
	public static String getImagePageUrl(String url) {
		return IMAGE_URL + Uri.parse(url).getLastPathSegment() + ".jpg";
	}

	public static String getVideoSource(String url) {
		return IMAGE_URL + getId(url) + ".mp4";
	}

	/**
	 * The big-square thumbnail of a single image link; null for collections and other pages.
	 */
	public static String handleImgurUrl(String url) {
		if (isCollection(url) || isTagged(url)) return null;
		Uri uri = Uri.parse(url);
		boolean direct = "i.imgur.com".equalsIgnoreCase(uri.getHost());
		if (!direct && !isImagePage(url)) return null;
		String id = getId(url);
		if (id == null || id.isEmpty()) return null;
		return IMAGE_URL + id + "b.jpg";
	}

	/**
	 * Blocking: the direct links of every image in an album or gallery.
	 */
	public static List<String> getCollectionInBackground(Context context, String url) throws IOException {
		List<String> segs = Uri.parse(url).getPathSegments();
		String path = (SEGMENT_ALBUM.equals(segs.get(0)) ? "album/" : "gallery/") + segs.get(1);
		ApiResponse<ImgurGalleryAlbum.Data> album = JacksonMapper.parseJson(apiRequest(context, RequestMethod.GET, path, null),
				new TypeReference<ApiResponse<ImgurGalleryAlbum.Data>>() { });
		List<String> links = new ArrayList<>();
		if (album == null || album.data == null) throw new IOException("Unexpected result: imgur album not found");
		if (album.data.images == null) {
			// a gallery entry that is a single image
			links.add(IMAGE_URL + album.data.id + ".jpg");
		} else {
			for (ImgurGalleryAlbum.Image image : album.data.images) {
				links.add(image.link);
			}
		}
		return links;
	}

	/**
	 * Sends one request to the API and returns the body; a status outside 2xx throws.
	 */
	public static String apiRequest(Context context, RequestMethod method, String path, List<String[]> params) throws IOException {
		RestClient c = new RestClient();
		c.newRequest(API_URL + path);
		c.addHeader("Authorization", "Client-ID " + clientId);
		if (params != null) {
			for (String[] p : params) c.addParam(p[0], p[1]);
		}
		c.execute(context, method);
		int status = c.getResponseCode();
		if (status < 200 || status > 299) throw new IOException(status + " " + c.getResponseMessage());
		return c.getResponse();
	}

	static String getAuthorization() {
		return "Client-ID " + clientId;
	}

	private static String getId(String url) {
		String id = Uri.parse(url).getLastPathSegment();
		if (id != null && id.contains(".")) id = id.substring(0, id.lastIndexOf("."));
		return id;
	}
}
