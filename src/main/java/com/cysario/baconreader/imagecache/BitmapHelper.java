/*
 * Downloads a URL into a file and decodes cached image files into bitmaps that are downsampled by
 * powers of two. download streams the response body to the file in 1 KB chunks and reports
 * progress to an optional callback, which can stop the copy. It returns the response's content
 * type, or an error string starting with "!". open reads the image bounds first, then decodes with
 * a sample size, and deletes the file when it cannot be decoded. getBitmapSize gives the byte
 * footprint of a decoded bitmap.
 */
package com.cysario.baconreader.imagecache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.cysario.baconreader.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

public class BitmapHelper {
	private static final String TAG = "BitmapHelper";
	private static final boolean DEBUG = false;
	
	/**
	 * The default returns true, which lets the download continue; an override that returns false
	 * stops the copy loop.
	 */
	public static class BitmapHelperCallback {
		public boolean onReceivedData(int downloaded, int totalSize) {
			return true;
		}
	}

	public static String download(String url, File out, String auth, BitmapHelperCallback callback) throws IOException {
		HttpWrapper client = new HttpWrapper();
		InputStream in = null;
		FileOutputStream fout = null;
		String content = null;
		
		try {
			boolean video = Utils.isUrlOnDomain(url, "imgur.com") && Utils.getUrlExtension(url).equals("mp4");
			
			// 4 s to connect and 15 s between reads.
			client.openConnection(url, 4000, 15000);
			
			if (auth != null)
				client.connection.setRequestProperty("Authorization", auth);
			if (video) {
				client.connection.setRequestProperty("Accept", "video/mp4");
			}
			
			// XXX hack for minus.com
			if (Utils.isUrlOnDomain(url, "minus.com"))
				client.connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/32.0.1667.0 Safari/537.36");

			// HttpWrapper follows one redirect here, so the status and headers below may come from
			// the redirected URL.
			int statusCode = client.getResponseCode();

			if (statusCode != HttpURLConnection.HTTP_OK) {
				content = "HTTP " + statusCode + " " + client.connection.getResponseMessage();

				Log.d(TAG, content + "w/url = " + url);

				// The leading "!" lets callers tell a failure apart from a content type.
				return "!" + content;
			}

			int size = 0;
			int reported = 0;

			String contentType = client.connection.getHeaderField("Content-Type");
			if (contentType == null) {
				contentType = "undefined";
			} else {
				// Parameters are dropped, e.g. "image/jpeg; charset=x" becomes "image/jpeg".
				if (contentType.contains(";")) {
					List<String> parts = Utils.split(contentType, ';');
					contentType = parts.get(0);
				}

				contentType = Utils.urlDecode(contentType);
			}

			int length = client.connection.getContentLength();
			// Notifies about every fifth of the body, capped at 100 KB; for example, a length of
			// 200000 gives 40000. An unknown length of -1 gives 0 here, so the callback then runs
			// after every chunk.
			int notifyInterval = Math.min(102400, length / 5);

			in = client.connection.getInputStream();
			fout = new FileOutputStream(out);

			byte data[] = new byte[1024];
			int count;
			while ((count = in.read(data)) != -1) {
				fout.write(data, 0, count);

				if (callback != null) {
					size += count;
					reported += count;

					if (reported >= notifyInterval) {
						// Subtracting instead of resetting carries the overshoot into the next
						// interval.
						reported -= notifyInterval;

						if (!callback.onReceivedData(size, length)) {
							// When the callback stops the copy, the file keeps only the bytes
							// written so far and this string is returned in place of the type.
							contentType = "Tap to refresh!";
							break;
						}
					}
				}
			}

			return contentType;
		} finally {
			// Runs on the early error return and on exceptions as well.
			Utils.closeStream(in);
			Utils.closeStream(fout);
			client.disconnect();
		}
	}

	public static Bitmap open(File bitmapFile, int maxDim) throws IOException
	{
		BitmapFactory.Options opts;
		FileInputStream fin;
		opts = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight, without allocating pixels.
		opts.inJustDecodeBounds = true;

		fin = null;
		try
		{
			fin = new FileInputStream(bitmapFile);
			BitmapFactory.decodeStream(fin, null, opts);
			fin.close();
		}
		finally
		{
			Utils.closeStream(fin);
		}

		// Zero dimensions mean the bounds pass could not parse the file.
		if (opts.outWidth != 0 && opts.outHeight != 0)
		{
			int scale = 1;
			while (Math.max(opts.outWidth, opts.outHeight) / (scale * 2) > maxDim) scale *= 2;

			// One extra halving when the scaled pixel count divided by 256 still exceeds
			// ImageCache.getMaxMemorySize().
			if (opts.outWidth / scale * (opts.outHeight / scale) / 256 > ImageCache.getMaxMemorySize()) scale *= 2;

			// Fresh options so that inJustDecodeBounds is false for the real decode.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = scale;

			fin = null;
			Bitmap decodedBitmap = null;
			try
			{
				fin = new FileInputStream(bitmapFile);
				decodedBitmap = BitmapFactory.decodeStream(fin, null, opts);
				fin.close();
			}
			finally
			{
				Utils.closeStream(fin);
			}

			if (decodedBitmap == null)
			{
				// The file that cannot be decoded is removed before null is returned.
				bitmapFile.delete();

				Log.d(TAG, "failed to reopen with scale "+scale);

				return null;
			}

			return decodedBitmap;
		}

		bitmapFile.delete();

		Log.d(TAG, "zero dimensions");

		return null;
	}
	
	public static int getBitmapSize(Bitmap bitmap)
	{
		// getByteCount exists from API 12; older versions multiply row bytes by height.
		if (Build.VERSION.SDK_INT >= 12)
			return bitmap.getByteCount();

		return bitmap.getRowBytes()*bitmap.getHeight();
	}
}
