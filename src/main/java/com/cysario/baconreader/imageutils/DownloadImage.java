/*
 * Downloads one URL into a file under the image storage folder from Preferences, optionally inside
 * an album subfolder, and refuses to overwrite an existing file. Callers set the album name before
 * calling DownloadFromUrl, then read getImagePath, getDirPath or getError for the outcome. The
 * whole response is collected in memory and written in one step. Any failure stores a message in
 * error and returns false. Static helpers check for album folders and build a default DCIM-based
 * folder path.
 */
package com.cysario.baconreader.imageutils;

import android.content.Context;
import android.os.Environment;

import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.connectivity.RestClient;
import com.cysario.baconreader.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class DownloadImage {
	public static final String path = "/baconreader";
	private static final String TAG = "DownloadImage";
	private String dirPath;
	private String imagePath = null;
	private String error = null;
	private String albumName = null;

	public DownloadImage() {
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	/**
	 * Returns true only after the complete body has been written to dirPath/fileName.
	 */
	public boolean DownloadFromUrl(Context context, String imageURL, String fileName) {
		try {
			// The base folder is prepared first because checkPath uses mkdir, which makes a single
			// level, so an album subfolder can only be created once its parent exists.
			dirPath = checkPath(null);
			if (albumName != null) {
				dirPath = checkPath(albumName);
			}
			// checkPath has already stored the error message when it returns null.
			if (dirPath == null) return false;
			URL url = new URL(imageURL);
			imagePath = dirPath + "/" + fileName;
			File file = new File(imagePath);
			if (file.exists()) {
				error = "file already exists";
				return false;
			}
			// Open a connection to that URL.
			RestClient.checkConnectivity(context);
			URLConnection urlConn = url.openConnection();
			
			// Only HTTP connections are status-checked, and any code other than 200 is rejected,
			// including other 2xx codes.
			if(urlConn instanceof HttpURLConnection && ((HttpURLConnection)urlConn).getResponseCode() != 200) {
				((HttpURLConnection) urlConn).disconnect();
				error = "Page not found";
				return false;
			}
			InputStream is = urlConn.getInputStream();

			BufferedInputStream bis = new BufferedInputStream(is);
			// The buffer starts at 50 bytes and grows to hold the whole image, which is why
			// OutOfMemoryError is caught below.
			ByteArrayBuffer byteBuffer = new ByteArrayBuffer(50);

			int current = 0;
			try {
				while ((current = bis.read()) != -1) {
					byteBuffer.append((byte) current);
				}
			} finally {
				// The nested finally still disconnects even when closing the stream throws.
				try {
					bis.close();
				} finally {
					if (urlConn instanceof HttpURLConnection) {
						((HttpURLConnection) urlConn).disconnect();
					}
				}
			}
			// The file is created only after the read finished, so a failed download leaves no
			// file behind.
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(byteBuffer.toByteArray());
			} finally {
				fos.close();
			}

			return true;
		} catch (IOException e) {
			Utils.logWarning(TAG, e);
			error = Utils.getExceptionMessage(e);

		} catch (OutOfMemoryError e) {
			Utils.logWarning(TAG, e);
			error = Utils.getExceptionMessage(e);
		}

		return false;
	}

	/**
	 * Returns the folder path, creating it with mkdir if needed. Otherwise it returns null and
	 * stores the error. Passing null gives the base storage folder.
	 */
	private String checkPath(String albumName) {
		String path = Preferences.getStorageImage();
		if (albumName != null) {
			path = path + File.separator + albumName;
		}
		File f = new File(path);
		if (f.exists() && f.isDirectory()) return path;
		else if (Boolean.valueOf(new File(path).mkdir())) return path;
		else {
			error = "Folder not found " + path;
			return null;
		}
	}

	private static boolean existDCIM() {
		File f = new File(Environment.getExternalStorageDirectory() + "/DCIM");
		if (f.isDirectory() && f.exists()) return true;
		return false;
	}

	public static boolean existAlbum(Context context, String album) {
		String dirAlbum = Preferences.getStorageImage() + File.separator + album;
		File f = new File(dirAlbum);
		if (f.isDirectory() && f.exists()) return true;
		return false;
	}

	/**
	 * @return the imagePath
	 */
	public String getImagePath() {
		return imagePath;
	}

	/**
	 * @return the dirPath
	 */
	public String getDirPath() {
		return dirPath;
	}

	/**
	 * @return the error
	 */
	public String getError() {
		return error;
	}

	/**
	 * For example, with DCIM present the result is <external storage>/DCIM/baconreader. Without
	 * it, the result is <external storage>/baconreader.
	 */
	public static String getDefaultDCIM() {
		String dcimDir = File.separator + "baconreader";
		return existDCIM() ? Environment.getExternalStorageDirectory() + File.separator + "DCIM" + dcimDir
				: Environment.getExternalStorageDirectory().toString() + dcimDir;
	}
}
