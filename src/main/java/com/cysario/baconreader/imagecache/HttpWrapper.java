/*
 * Opens an HttpURLConnection with timeouts and follows at most one 301, 302 or 303 redirect by
 * hand. The redirect copies the timeouts and resends the Set-Cookie value as Cookie. Because the
 * public connection field is replaced during a redirect, callers should read headers and streams
 * only after getResponseCode. disconnect tolerates a null connection.
 */
package com.cysario.baconreader.imagecache;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpWrapper {
	public HttpURLConnection connection;

	public void openConnection(String urlStr, int timeout) throws IOException {
		// The total is split evenly, e.g. 10000 gives 5000 to connect and 5000 to read.
		int time = timeout / 2;
		openConnection(urlStr, time, time);
	}

	public void openConnection(String urlStr, int connectTimeout, int readTimeout) throws IOException {
		URL url = new URL(urlStr);
		connection = (HttpURLConnection) url.openConnection();

		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
	}

	public int getResponseCode() throws IOException {
		int statusCode = connection.getResponseCode();

		// redirect
		if (statusCode == HttpURLConnection.HTTP_MOVED_PERM || statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
			String newUrl = connection.getHeaderField("Location");
			String cookies = connection.getHeaderField("Set-Cookie");

			int connectTimeout = connection.getConnectTimeout();
			int readTimeout = connection.getReadTimeout();
			URL oldUrl = connection.getURL();

			connection.disconnect();
			// With no Location header the connection stays null and the redirect status is
			// returned as is.
			connection = null;

			if (newUrl == null)
				return statusCode;

			// Resolves a relative Location such as "/img.png" against the old URL.
			URL url = new URL(oldUrl, newUrl);
			connection = (HttpURLConnection) url.openConnection();

			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setRequestProperty("Cookie", cookies);

			// A second redirect status is returned unchanged rather than followed.
			statusCode = connection.getResponseCode();
		}

		return statusCode;
	}

	public void disconnect() {
		if (connection != null)
			connection.disconnect();
	}
}
