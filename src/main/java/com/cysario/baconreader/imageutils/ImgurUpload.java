/*
 * Sends one image from a content Uri to imgur's image endpoint as a form post, on the calling
 * thread. run reads the whole stream, base64-encodes it and streams the body in chunks while
 * reporting progress. It then parses the reply into the public imgur field and returns the link.
 * Any failure is logged, reported once through onFailure and turned into null.
 */
package com.cysario.baconreader.imageutils;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.cysario.baconreader.utils.JacksonMapper;
import com.cysario.baconreader.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.codehaus.jackson.type.TypeReference;

/**
 * Uploads one picture anonymously to imgur (POST image, base64 form field) on the calling
 * thread, reporting the percentage of the request body sent.
 */
public class ImgurUpload {
	private static final String TAG = "ImgurUpload";

	public static abstract class UploadProgressListener {
		public abstract void onProgress(int percentage);
		public void onFailure(String error) { }
	}

	/**
	 * The uploaded image as imgur describes it.
	 */
	public static class Image {
		public String id;
		public String deletehash;
		public String link;
	}

	private final Uri uri;
	private final Context context;
	private UploadProgressListener listener;
	/**
	 * Holds the parsed reply after a successful run, including the deletehash that
	 * ImgurAlbumCreator sends when building albums.
	 */
	public ImgurHandler.ApiResponse<Image> imgur;

	public ImgurUpload(Uri uri, Context context) {
		this.uri = uri;
		this.context = context;
	}

	public ImgurUpload setProgressListener(UploadProgressListener listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Returns the direct link of the uploaded image, or null after reporting onFailure.
	 */
	public String run() {
		HttpURLConnection conn = null;
		try {
			// Base64 without line breaks is then URL-encoded, since '+', '/' and '=' would
			// otherwise be misread in a form body.
			String image = Base64.encodeToString(readAll(context.getContentResolver().openInputStream(uri)), Base64.NO_WRAP);
			byte[] body = ("type=base64&image=" + URLEncoder.encode(image, "UTF-8")).getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(ImgurHandler.API_URL + "image").openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Authorization", ImgurHandler.getAuthorization());
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// A fixed length makes the connection send bytes as they are written instead of
			// buffering the whole body, so progress follows real writes.
			conn.setFixedLengthStreamingMode(body.length);

			OutputStream out = conn.getOutputStream();
			int chunk = 8192;
			for (int sent = 0; sent < body.length; sent += chunk) {
				out.write(body, sent, Math.min(chunk, body.length - sent));
				// Multiplying as long avoids int overflow on bodies over about 21 MB. Example: a
				// 20000-byte body reports 40, 81 and 100, while an empty body reports nothing.
				if (listener != null) listener.onProgress((int) (Math.min(sent + chunk, body.length) * 100L / body.length));
			}
			out.close();

			int status = conn.getResponseCode();
			if (status < 200 || status > 299) throw new IOException("HTTP " + status + " " + conn.getResponseMessage());
			String response = new String(readAll(conn.getInputStream()), "UTF-8");
			imgur = JacksonMapper.parseJson(response, new TypeReference<ImgurHandler.ApiResponse<Image>>() { });
			if (imgur == null || imgur.data == null || imgur.data.link == null) throw new IOException("Unexpected result: no image link");
			return imgur.data.link;
		} catch (Exception e) {
			Log.w(TAG, "upload failed", e);
			if (listener != null) listener.onFailure("Failed to upload image to imgur");
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		// A null stream from the content resolver becomes an IOException, so run fails through its
		// usual path.
		if (in == null) throw new IOException("cannot open image");
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
			return bytes.toByteArray();
		} finally {
			Utils.closeStream(in);
		}
	}
}
