/*
 * Wraps an Apache DefaultHttpClient so the app can send one GET, PUT, POST or DELETE at a time and
 * keep the status, reason phrase, content type and decoded body text on the instance. newRequest
 * resets the URL and the parameter and header lists, addParam and addHeader fill them, and execute
 * builds the request. executeRequest then passes it through getStream, which checks connectivity,
 * runs it, records the status and unwraps gzip, and hands the stream to convertStreamToString.
 * Callers must call newRequest (or the map-taking execute) before addParam, addHeader or
 * execute(Context, RequestMethod), because the lists stay null until then. The redirect handler
 * writes responseCode and redirectLocation on this same instance during a request.
 */
package com.cysario.baconreader.connectivity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.cysario.baconreader.BaconReader;
import com.cysario.baconreader.RequestMethod;
import com.cysario.baconreader.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class RestClient {
	/**
	 * Null until newRequest runs, and replaced on every newRequest, so values from an earlier
	 * request never carry over.
	 */
	private ArrayList <NameValuePair> params;
	private ArrayList <NameValuePair> headers;
	private String url;
	private int responseCode;
	/**
	 * Set by redirectHandler when a 301, 302 or 307 is followed, and never cleared, so after a
	 * request without a redirect it still holds the last earlier redirect target.
	 */
	public String redirectLocation;
	private String message;
	private String response;
	private String contentType;
	public static final String TAG = "RestClient";
	
	private DefaultHttpClient client;

	public String getResponse() {
		return response;
	}

	/**
	 * If initClient2 throws any of its checked exceptions, the constructor falls back to
	 * initClient1; both register http on port 80 and https on port 443 over a
	 * ThreadSafeClientConnManager.
	 */
	public RestClient() {
		try {
			initClient2();
		} 
		catch (CertificateException e) {
			initClient1();
			e.printStackTrace();
		} 
		catch (NoSuchAlgorithmException e) {
			initClient1();
			e.printStackTrace();
		} 
		catch (IOException e) {
			initClient1();
			e.printStackTrace();
		} 
		catch (KeyStoreException e) {
			initClient1();
			e.printStackTrace();
		} 
		catch (UnrecoverableKeyException e) {
			initClient1();
			e.printStackTrace();
		} 
		catch (KeyManagementException e) {
			initClient1();
			e.printStackTrace();
		}
		finally {
			// Instance field initializers run before the constructor body, so redirectHandler is
			// already non-null when it is installed here.
			client.setRedirectHandler(redirectHandler);	
		}				
	}
	
	private void initClient1() {
		final HttpParams httpParams = new BasicHttpParams();
		
		final SchemeRegistry supportedSchemes = new SchemeRegistry();
		supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		final ClientConnectionManager connManager = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
		client = new DefaultHttpClient(connManager, httpParams);
	}
	
	private void initClient2() throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, UnrecoverableKeyException, KeyManagementException {
        final HttpParams httpParams = new BasicHttpParams();

        SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();

        final SchemeRegistry supportedSchemes = new SchemeRegistry();
        supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        supportedSchemes.register(new Scheme("https", factory, 443));
        final ClientConnectionManager connManager = new ThreadSafeClientConnManager(httpParams, supportedSchemes);
        client = new DefaultHttpClient(connManager, httpParams);
	}
	
	/**
	 * Builds strings such as "BaconReader/2.1(Android 9; Acme X1)". The version part is dropped
	 * when the context is null or the package lookup fails, and no space separates it from the
	 * parenthesis.
	 */
	private String getUserAgent(Context c) {
		StringBuilder sb = new StringBuilder();
		sb.append("BaconReader");
		if (c != null) {
			PackageManager manager;

			try {
				manager = c.getPackageManager();
				PackageInfo info = manager.getPackageInfo(c.getPackageName(), 0);
				sb.append("/" + info.versionName);
			} 
			catch (NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		sb.append("(Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")");
		return sb.toString();
	}
	
	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return message;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setResponse(String response) {
		this.response = response;
	}
	
	/**
	 * Returns this so that parameters and headers can be added in a chain on a fresh request.
	 */
	public RestClient newRequest(String url) {
		this.url = url;
		params = new ArrayList<NameValuePair>();
		headers = new ArrayList<NameValuePair>();
		return this;
	}

	public void addParam(String name, String value) {
		// A pair with a null name or null value is silently skipped, for headers as well as
		// parameters.
		if ((name != null) && (value != null))
			params.add(new BasicNameValuePair(name, value));
	}

	public void addHeader(String name, String value) {
		if ((name != null) && (value != null))
			headers.add(new BasicNameValuePair(name, value));
	}
	
	/**
	 * Copies the maps into the lists through addParam and addHeader, so null keys or values are
	 * dropped. It returns the final status code, which the redirect handler may have overwritten
	 * before getStream stored it.
	 */
	public int execute(Context context, RequestMethod method, String url, Map<String, String> parameters, Map<String, String> headers) throws IOException {
		newRequest(url);
		
		if (parameters != null) {
			Set<Entry<String, String>> params = parameters.entrySet();
			Iterator<Entry<String, String>> i = params.iterator();
			while (i.hasNext()) {
				Entry<String, String> en = i.next();
				addParam(en.getKey(), en.getValue());
			}
		}
		
		// This headers is the map parameter, which shadows the field; addHeader still writes to
		// the field list.
		if (headers != null) {
			Set<Entry<String, String>> entries = headers.entrySet();
			Iterator<Entry<String, String>> i = entries.iterator();
			while (i.hasNext()) {
				Entry<String, String> en = i.next();
				addHeader(en.getKey(), en.getValue());
			}
		}
		
		execute(context, method);
		return getResponseCode();
	}

	/**
	 * If method matches none of the four cases below, nothing is sent and response keeps the value
	 * of the previous call.
	 */
	public RestClient execute(Context ctx, RequestMethod method) throws IOException {
		logDebug(method + " " + url);
		// add parameters and header debug output
		for (NameValuePair param : params) { logVerbose(param.getName() + " = " + param.getValue()); }
		for (NameValuePair header : headers) { logVerbose(header.getName() + " = " + header.getValue()); }
		
		switch (method) {
			case GET:
				String combinedParams = "";
				// Traced: params a=1 and b="x y" give "?a=1&b=x+y". The string is "?" (length 1)
				// before the first pair, which is how the first pair is told apart from the rest.
				// Only values are URL-encoded; names go in as they are.
				if (!params.isEmpty()) {
					combinedParams += "?";
					for (NameValuePair p : params) {
						String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
						if (combinedParams.length() > 1) {
							combinedParams += "&" + paramString;
						}
						else {
							combinedParams += paramString;
						}
					}
				}

				HttpGet request = new HttpGet(url + combinedParams);
				logDebug(method + " Combined URL : " + url + combinedParams);

				// add headers
				request.addHeader("User-Agent", getUserAgent(ctx));
				request.addHeader("Accept-Encoding", "gzip");
                for (NameValuePair h : headers) { request.addHeader(h.getName(), h.getValue()); }
				
				executeRequest(ctx, request);
				break;
			case PUT:
				HttpPut putReq = new HttpPut(url);
				// add headers
				putReq.addHeader("User-Agent", getUserAgent(ctx));
				putReq.addHeader("Accept-Encoding", "gzip");
				for (NameValuePair h : headers) { putReq.addHeader(h.getName(), h.getValue()); }
				
				// The body is form-encoded in UTF-8 and is attached even when params is empty.
				UrlEncodedFormEntity putEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				putReq.setEntity(putEntity);
				
				executeRequest(ctx, putReq);
				break;
			case POST:
				HttpPost postReq = new HttpPost(url);
				// add headers
				postReq.addHeader("User-Agent", getUserAgent(ctx));
				postReq.addHeader("Accept-Encoding", "gzip");
				for (NameValuePair h : headers) { postReq.addHeader(h.getName(), h.getValue()); }
				
				UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
				postReq.setEntity(postEntity);
				
				executeRequest(ctx, postReq);
				break;
			// Unlike the other methods, the DELETE request sends no Accept-Encoding header, and it
			// gets a form body only when parameters exist.
			case DELETE:    
				HttpDeleteWithBody delReq = new HttpDeleteWithBody(url);    
				delReq.addHeader("User-Agent", getUserAgent(ctx));
				for (NameValuePair h : headers) { delReq.addHeader(h.getName(), h.getValue()); }

				if (!params.isEmpty()) {
					UrlEncodedFormEntity delEntity = new UrlEncodedFormEntity(params, HTTP.UTF_8);	
					delReq.setEntity(delEntity);
				}
				
				executeRequest(ctx, delReq);
				break;
		}
		return this;
	}

	/**
	 * A response with no entity is stored as an empty string rather than null, so getResponse
	 * returns "" in that case.
	 */
	private void executeRequest(Context context, HttpUriRequest request) throws IOException {
		InputStream inputStream = getStream(context, request);

		if (inputStream != null) {
			response = convertStreamToString(inputStream);
			// close input stream
			inputStream.close();
		}
		else {
			response = "";
		}
		logVerbose(response);
	}
	
	/**
	 * Non-2xx statuses are only logged; the body is still read and returned, so callers must check
	 * getResponseCode themselves.
	 */
	private InputStream getStream(Context context, HttpUriRequest request) throws IOException {
		checkConnectivity(context);
		HttpResponse httpResponse = null;
		InputStream inputStream = null;

		// Any redirects are followed inside this call by redirectHandler, so the status and entity
		// seen here belong to the last response.
		httpResponse = client.execute(request);
		responseCode = httpResponse.getStatusLine().getStatusCode();
		message = httpResponse.getStatusLine().getReasonPhrase();

		if ((responseCode < 200) || (responseCode > 299)) {
			Log.w(TAG, "HTTP " + responseCode + " " + message + " at " + url);
		} 
		else {
			logVerbose("HTTP " + responseCode + " " + message);
		}

		HttpEntity entity = httpResponse.getEntity();

		if (entity != null) {
			HttpEntity workEntity = entity;
			Header header = workEntity.getContentEncoding();
			if (header != null) {
				HeaderElement[] codecs = header.getElements();
				for (HeaderElement codec : codecs) {
					// Any gzip token in Content-Encoding switches to the inflating wrapper,
					// whether or not the server was asked for gzip.
					if (codec.getName().equalsIgnoreCase("gzip")) {
						workEntity = new InflatingEntity(workEntity);
						break;
					}
				}
			}
			
			header = workEntity.getContentType();
			if (header != null) {
				// contentType is only overwritten when the response has a Content-Type header, so
				// otherwise it keeps the previous request's value.
				contentType = header.getValue();
			}
			
			inputStream = workEntity.getContent();
		}

		return inputStream;
	}

	/**
	 * Reads with the platform default charset and appends '\n' to every line, so "a\r\nb" becomes
	 * "a\nb\n", a trailing newline is always added, and an empty body gives "".
	 */
	private static String convertStreamToString(InputStream inputStream) throws IOException {
		final char NEWLINE = '\n';
		String line;
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + NEWLINE);
			}
		} 
		finally {
			Utils.closeStream(inputStream);
		}
		return sb.toString();
	}
	
	/**
	 * Returns without checking when no ConnectivityManager is available.
	 */
	public static void checkConnectivity(Context context) throws IOException {
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 			
		if (conMan == null) {
			return;
		}
				
		int count = 0;
		NetworkInfo netInfo = null;
		
		// Throws at once when there is no active network or it is neither connected nor
		// connecting. While it is still connecting, the loop sleeps 500 ms and retries up to 10
		// times (about 5 s), then returns without throwing even if it never connected.
		do {
			if (null != (netInfo = conMan.getActiveNetworkInfo()) && netInfo.isConnectedOrConnecting()) {
				if (!netInfo.isConnected()) {
					netInfo = null;
					count++;
					try {
						Thread.sleep(500);
					} 
					catch (InterruptedException e) {};
				}
			}
			else {
				throw new IOException("No connection to the Internet");
			}
		} 
		while (netInfo == null && count < 10);		
	}
	
	/**
	 * isRedirectRequested stores the Location value in location, and getLocationURI reads it next,
	 * so the two calls must run in that order on the same handler.
	 */
	public RedirectHandler redirectHandler = new RedirectHandler() {
		public String location;
		
		@Override
		public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
            // Uses the location kept by the last isRedirectRequested call; a relative location is
            // resolved against the current request, and a missing or malformed one throws.
            if (location == null) {
                throw new ProtocolException("Redirect location missing");
            }

            try {
                URI u = new URI(location);
                if (!u.isAbsolute()) {
                    HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
                    HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                    URI base = URIUtils.rewriteURI(new URI(request.getRequestLine().getUri()), target);
                    u = URIUtils.resolve(base, u);
                }
                return u;
            } catch (URISyntaxException e) {
                throw new ProtocolException("Invalid redirect location: " + location, e);
            }
        }

        @Override
        public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
			try {
				// Every intermediate response overwrites responseCode; getStream later sets it
				// from the final response.
				responseCode = response.getStatusLine().getStatusCode();
				// 303 and 308 are not treated as redirects here. A redirect response without a
				// Location header makes getValue throw, and the catch below turns that into false.
				if (responseCode == 301 || responseCode == 302 || responseCode == 307) {
					Header locationHeader = response.getLastHeader("Location");
					location = locationHeader.getValue();
					redirectLocation = location;
					logDebug("redirect to " + location);
					return true;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
        }
	};
	
	// inflates entities that are encoded with gzip
	private static class InflatingEntity extends HttpEntityWrapper
	{
        public InflatingEntity(final HttpEntity wrapped) {
			super(wrapped);
		}
        
        @Override
		public InputStream getContent() throws IOException {
			// Every call wraps a new GZIPInputStream around the wrapped entity's content stream.
			return new GZIPInputStream(wrappedEntity.getContent());
		}
        
        @Override
        public long getContentLength() {
        	// -1 marks the length as unknown, because the decompressed size differs from the
        	// compressed Content-Length.
        	return -1;
        }
	}
		
	/**
	 * A DELETE that can carry a form body, built on the entity-enclosing base class used by PUT
	 * and POST.
	 */
	private class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase
	{
		public static final String METHOD_NAME = "DELETE";
		
		public HttpDeleteWithBody(final String uri) {
			super();
			// URI.create throws IllegalArgumentException for a malformed URL instead of a checked
			// exception.
			setURI(URI.create(uri));
		}
		
		@Override
		public String getMethod() {
			return METHOD_NAME;
		}
	}
	
	/**
	 * Debug and verbose output, including parameter values, headers and whole response bodies, is
	 * only logged while BaconReader.diagnostics is true.
	 */
	private void logDebug(String message) {
		if (BaconReader.diagnostics) {
			Log.d(TAG, message);
		}
	}
	
	public static void logVerbose(String message) {
		if (BaconReader.diagnostics) {
			Log.v(TAG, message);
		}
	}
	
}
