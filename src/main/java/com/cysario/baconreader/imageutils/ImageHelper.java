/*
 * Decides how a link should be shown and gives a content type plus the URL to load. It answers
 * either immediately or after a background lookup, and reports through a listener. resolve handles
 * full viewing and resolvePreview handles thumbnails. Both run an ordered chain of host and
 * extension rules and stop at the first match. Results from background lookups are kept in two
 * shared LRU caches keyed by the unescaped link. canResolve and isVideo give quick synchronous
 * yes/no answers for the same link kinds.
 */
package com.cysario.baconreader.imageutils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import androidx.collection.LruCache;

import com.zalnomex.core.gfycatapi.pojo.Zalnomex;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.media.zalnomex.ZalnoMexHandler;
import com.cysario.baconreader.media.zalnomex.RedgifHandler;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.RedditVideo;
import com.cysario.baconreader.reddit_gallery.RedditImage;
import com.cysario.baconreader.utils.StringUtils;
import com.cysario.baconreader.utils.Utils;

import java.io.File;

public class ImageHelper {
	private static final String TAG = "ImageHelper";

	/**
	 * Holds at most 50 entries and evicts the least recently used. Only results from background
	 * lookups (Flickr, zalnomex, redgif, imgur image pages) are stored, each after the listener
	 * has been called.
	 */
	private static final LruCache<String, ResolvedUrl> cache = new LruCache<>(50);
	/**
	 * Separate from cache so that preview results never answer a full resolve; only Flickr
	 * previews are stored here.
	 */
	private static final LruCache<String, ResolvedUrl> previews = new LruCache<>(50);
	
	/**
	 * onQueued is called just before background work starts, so the UI can show progress; it does
	 * nothing by default.
	 */
	public static abstract class ImageHelperListener {
		public abstract void onResolved(ResolvedUrl result);
		public void onQueued() { }
		public abstract void onCancel(String reason);
	}
	
	public static abstract class ImagePreviewListener {
		public abstract void onResolved(ResolvedUrl result);
		void onQueued() { }
		public abstract void onCancel(String reason);
	}

	public static boolean canResolve(String url) {
		if (url == null) return false;
		String unescapedUrl = StringUtils.unescapeHtml3(url);
		if (FlickrHandler.isPhoto(unescapedUrl) || ImgurHandler.isVideo(url) || ZalnoMexHandler.isZalnoMex(url) || isVideoExtension(Utils.getUrlExtension(unescapedUrl))) return true;		
		if ("i.reddituploads.com".equals(Uri.parse(unescapedUrl).getHost())) return true;

		// Any other link counts only if its synchronously resolved form (quickmeme or imgur page
		// rewrite) ends in jpg, jpeg, png or gif.
		String result = resolveImageSync(unescapedUrl);
		
		return isImageExtension(Utils.getUrlExtension(result));
	}
	
	public static boolean isVideo(String url) {
		if (url == null) return false;
		String unescapedUrl = StringUtils.unescapeHtml3(url);
		return ImgurHandler.isVideo(url) || ZalnoMexHandler.isZalnoMex(url) || isVideoExtension(Utils.getUrlExtension(unescapedUrl));
	}

	/**
	 * Returns the URL unchanged when neither rule matches.
	 */
	private static String resolveImageSync(String url) {
		if (QuickMemeHandler.isImage(url)) return QuickMemeHandler.getImageUrl(url);
		if (ImgurHandler.isImagePage(url)) return ImgurHandler.getImagePageUrl(url);

		return url;
	}

	/**
	 * Compares exactly, so a match depends on the case that Utils.getUrlExtension returns.
	 */
	public static boolean isImageExtension(String ext) {
		return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png") || ext.equals("gif");
	}

	/**
	 * gif is left out so that previews use still images only.
	 */
	private static boolean isStaticImageExtension(String ext) {
		return ext.equals("jpg") || ext.equals("jpeg") || ext.equals("png");
	}

	private static boolean isVideoExtension(String ext) {
		return ext.equals("mp4");
	}

	/**
	 * Returns false without calling the listener when no rule matches. Order matters: the cache
	 * goes first, and the specific imgur, gallery and zalnomex rules run before the plain extension
	 * checks.
	 */
	public static boolean resolve(Context ctx, final String url, final ImageHelperListener listener)  {
		if (url == null) return false;
		
		final String linkUrl = StringUtils.unescapeHtml3(url);

		// first check cache
		ResolvedUrl result = cache.get(linkUrl);
		if (result != null) {
			listener.onResolved(result);
			return true;
		}
		
		// Reddit video links pass through as video without being cached.
		if (RedditVideo.isValid(linkUrl)) {
			result = new ResolvedUrl(ContentType.VIDEO, linkUrl);
			listener.onResolved(result);
			return true;
		}
		
		if (FlickrHandler.isPhoto(linkUrl)) {
			listener.onQueued();
			FlickrHandler.getPhotoUrl(ctx, linkUrl, new Tasks.OnCompleteListener<String>() {
				@Override public void onComplete(String result) {
					ResolvedUrl res = new ResolvedUrl(ContentType.IMAGE, result);
					listener.onResolved(res);
					cache.put(linkUrl, res);
				}
				
				@Override public void onCancel(String reason) {
					listener.onCancel(reason);
				}
			});
			return true;
		}
		 
		// Links containing "iob.imgur" open as a web page rather than as media.
		if (ImgurHandler.isImgur(linkUrl) && linkUrl.contains("iob.imgur")) {
			listener.onResolved(new ResolvedUrl(ContentType.WEB_PAGE, linkUrl));
			return true;
		}

		if (ImgurHandler.isImgur(linkUrl)) {
			String iURL = linkUrl;

			// For example, i.imgur.com/abc.gif becomes i.imgur.com/abc.gifv. If the result is not
			// then treated as a video, resolution continues below with the original linkUrl.
			if (ImgurHandler.isGif(linkUrl)) {
				iURL = iURL.replace(".gif", ".gifv");
			}

			if (ImgurHandler.isVideo(iURL) && !ImgurHandler.isGif(iURL)) {
				String url2 = ImgurHandler.getVideoSource(iURL);
				listener.onResolved(new ResolvedUrl(ContentType.VIDEO, url2));
				return true;
			}
		}

		// convert a tagged album to a normal collection
		if (ImgurHandler.isTagged(linkUrl)) {
			String newUrl = ImgurHandler.convertTagToCollection(linkUrl);
			// A tag URL with two path segments, such as /t/funny, opens as a web page. Longer
			// paths, such as /t/funny/abc, open as a gallery.
			ContentType type = Uri.parse(linkUrl).getPathSegments().size() == 2 ? ContentType.WEB_PAGE : ContentType.IMGUR_GALLERY;
			listener.onResolved(new ResolvedUrl(type, newUrl));
			return true;
		}

		if (RedditImage.Companion.isGallery(linkUrl)) {
			listener.onResolved(new ResolvedUrl(ContentType.REDDIT_GALLERY, linkUrl));
			return true;
		}

		if (ZalnoMexHandler.isZalnoMex(linkUrl)) {
			String directVideoUrl = ZalnoMexHandler.getVideoUrlIfAvailable(linkUrl);

			if (directVideoUrl != null) {
				listener.onResolved(new ResolvedUrl(ContentType.VIDEO, directVideoUrl));
				return true;
			}

			listener.onQueued();

			// On the main thread the lookup runs asynchronously. On any other thread it blocks in
			// resolveSyncApi, whose failure cancels directly without the redgif retry.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				ZalnoMexHandler.resolveAsync(linkUrl, new Tasks.OnCompleteListener<Zalnomex>() {
					@Override public void onComplete(Zalnomex result) {
						ResolvedUrl item = new ResolvedUrl(ContentType.VIDEO, result.getMp4MobileUrl());
						listener.onResolved(item);
						cache.put(linkUrl, item);
					}

					// If the zalnomex lookup fails, the redgif resolver is tried instead.
					@Override public void onCancel(String reason) {
						handleNsfwZalnomex(linkUrl, listener);
					}
				});
			} else {
				try {
					Zalnomex zalnomexResult = ZalnoMexHandler.resolveSyncApi(linkUrl);
					ResolvedUrl item = new ResolvedUrl(ContentType.VIDEO, zalnomexResult.getMp4MobileUrl());
					listener.onResolved(item);
					cache.put(linkUrl, item);
				} catch (Exception e) {
					Log.d(TAG, ""+ e);
					listener.onCancel("" + e);
				}

			}

			// True means the link was taken on, even when the lookup later cancels.
			return true;
		}

		if (isVideoExtension(Utils.getUrlExtension(linkUrl))) {
			listener.onResolved(new ResolvedUrl(ContentType.VIDEO, linkUrl));
			return true;
		}

		if (ImgurHandler.isImagePage(linkUrl)){
			listener.onQueued();
			ImgurImageInfo.get(ctx, linkUrl, new Tasks.OnCompleteListener<String>() {
				@Override public void onComplete(String result) {
					if (result == null || result.isEmpty()) {
						result = linkUrl;
					}
					ContentType type;
					if (ImgurHandler.isVideo(result)) type = ContentType.VIDEO;
					else if (ImgurHandler.isGif(result)) type = ContentType.GIF;
					else if (result.contains(".")) type = ContentType.IMAGE;
					else type = ContentType.WEB_PAGE;
					ResolvedUrl item = new ResolvedUrl(type, result);
					listener.onResolved(item);
					cache.put(linkUrl, item);
				}

				@Override public void onCancel(String reason) {
					listener.onCancel(reason);
				}
			});
			return true;
		}

		// Later rules use the synchronously resolved URL, but the reddituploads host check below
		// still uses the original link.
		String iURL = resolveImageSync(linkUrl);
		String ext = Utils.getUrlExtension(iURL);

		// reddit uploads don't have an extension, so check domain
		if ("i.reddituploads.com".equals(Uri.parse(linkUrl).getHost())) {
			listener.onResolved(new ResolvedUrl(ContentType.IMAGE, iURL));
			return true;
		}

		// remove link to comment if add on
		if (iURL.contains("_comment")) {
			// For example, .../abc_comment becomes .../abc and opens as a web page.
			iURL = iURL.replace("_comment", "");
			ContentType type = ContentType.WEB_PAGE;
			listener.onResolved(new ResolvedUrl(type, iURL));
			return true;
		}

		if (isImageExtension(ext)) {
			ContentType type = "gif".equals(ext) ? ContentType.GIF : ContentType.IMAGE;
			listener.onResolved(new ResolvedUrl(type, iURL));
			return true;
		}

		// Like zalnomex, a direct URL is used when available. Otherwise the link goes straight to
		// the redgif resolver.
		if (RedgifHandler.isRedgif(linkUrl)) {
			String directVideoUrl = ZalnoMexHandler.getVideoUrlIfAvailable(linkUrl);

			if (directVideoUrl != null) {
				listener.onResolved(new ResolvedUrl(ContentType.VIDEO, directVideoUrl));
				return true;
			}

			listener.onQueued();
			handleNsfwZalnomex(linkUrl, listener);
			return true;
		}

		return false;
	}
	
	/**
	 * Tries the redgif resolver and caches a success as video. On failure, a different CDN URL
	 * returned by checkForRedgifCdnUrl is opened as an uncached web page. If the URL is unchanged,
	 * the original reason is passed on to the listener.
	 */
	private static void handleNsfwZalnomex(final String url, final ImageHelperListener listener) {
		RedgifHandler.resolveAsync(url, new Tasks.OnCompleteListener<String>() {
			@Override public void onComplete(String result) {
				ResolvedUrl item = new ResolvedUrl(ContentType.VIDEO, result);
				listener.onResolved(item);
				cache.put(url, item);
			}

			@Override public void onCancel(String reason) {
				String cdnUrl = RedgifHandler.checkForRedgifCdnUrl(url, "gifdeliverynetwork.com");
				if (!cdnUrl.equals(url)) {
					ResolvedUrl item = new ResolvedUrl(ContentType.WEB_PAGE, cdnUrl);
					listener.onResolved(item);
				} else {
					listener.onCancel(reason);
				}
			}
		});
	}

	/**
	 * Runs the preview chain: oembed thumbnail, imgur shortcuts, preview cache, Flickr lookup,
	 * then a synchronous static-image check. Returns false without calling the listener when
	 * nothing fits, and imgur collections are always refused.
	 */
	public static boolean resolvePreview(Context ctx, Link link, final ImagePreviewListener listener) {
		final String url = link.url;
		if (url == null) return false;

		final String linkUrl = StringUtils.unescapeHtml3(url);

		// The type comes from the link URL, but the URL handed back is the thumbnail.
		if (link.media() != null && link.media().oembed != null && link.media().oembed.thumbnail_url != null) {
			// use the oembed thumbnail directly for the preview
			String thumbUrl = StringUtils.unescapeHtml3(link.media().oembed.thumbnail_url);
			ContentType type = ContentType.IMAGE;
			String ext =  Utils.getUrlExtension(linkUrl);

			if ("gif".equals(ext)) {
				type = ContentType.GIF;
			} else if (isVideo(url)) {
				type = ContentType.VIDEO;
			}

			listener.onResolved(new ResolvedUrl(type, thumbUrl));
			return true;
		}

		// handle a few preview types for a faster preview
		if (Utils.isUrlOnDomain(linkUrl, "imgur.com")) {
			if (ImgurHandler.isCollection(linkUrl)) {
				return false;
			}

			ContentType type;
			String ext =  Utils.getUrlExtension(linkUrl);

			if (isStaticImageExtension(ext)) {
				type = ContentType.IMAGE;
				listener.onResolved(new ResolvedUrl(type, linkUrl));
				return true;
			} else if ("gif".equals(ext) || ImgurHandler.isVideo(linkUrl)) {
				type = "gif".equals(ext) ? ContentType.GIF : ContentType.VIDEO;
				// use an imgur thumbnail image for the preview
				String imgurId = Uri.parse(linkUrl).getLastPathSegment();
				// With no last segment the imgur shortcut is skipped and the generic checks below
				// apply.
				if (imgurId != null) {
					if (imgurId.contains(".")) {
						imgurId = imgurId.substring(0, imgurId.lastIndexOf("."));
					}
					String previewUrl = "https://i.imgur.com/" + imgurId + "l.jpg";
					listener.onResolved(new ResolvedUrl(type, previewUrl));
					return true;
				}
			}
		}

		ResolvedUrl result = previews.get(linkUrl);
		if (result != null) {
			listener.onResolved(result);
			return true;
		}

		if (FlickrHandler.isPhoto(linkUrl)) {
			listener.onQueued();
			FlickrHandler.getPhotoUrl(ctx, linkUrl, new Tasks.OnCompleteListener<String>() {
				@Override public void onComplete(String result) {
					ResolvedUrl res = new ResolvedUrl(ContentType.IMAGE, result);
					listener.onResolved(res);
					previews.put(linkUrl, res);
				}

				@Override public void onCancel(String reason) {
					listener.onCancel(reason);
				}
			});

			return true;
		}

		String resolvedUrl = resolveImageSync(linkUrl);

		// only show preview for static image links
		if (isStaticImageExtension(Utils.getUrlExtension(resolvedUrl))) {
			listener.onResolved(new ResolvedUrl(ContentType.IMAGE, resolvedUrl));
			return true;
		}

		return false;
	}
	
	public static String getDefaultDCIM() {
		// Unlike DownloadImage.getDefaultDCIM, this builds the path in the public Pictures
		// directory: <Pictures>/baconreader.
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		return new File(dir, "baconreader").getAbsolutePath();
	}
	
	public static boolean canSaveToDevice(String url) {
		// Imgur collections are accepted for saving on top of everything canResolve accepts.
		return canResolve(url) || ImgurHandler.isCollection(url);
	}

	/**
	 * Immutable pair of content type and URL to load. The constructor is package-private, so
	 * instances come only from this package.
	 */
	public static class ResolvedUrl {
		public final ContentType type;
		public final String url;

		ResolvedUrl(ContentType type, String url) {
			this.type = type;
			this.url = url;
		}
	}

	public enum ContentType {
		IMAGE, GIF, VIDEO, WEB_PAGE, NONE, IMGUR_GALLERY, REDDIT_GALLERY
	}
}
