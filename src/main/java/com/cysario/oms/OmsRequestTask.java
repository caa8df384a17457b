/*
 * Runs one background check against a message server and caches the result. The constructor reads
 * the app name, server environment, pro flag and distribution string from prefs. doInBackground
 * then runs doOMSCheck, which sends a GET request with query parameters, an Authorization header
 * and any stored ETag. A returned body is written to an internal file and parsed into events, and
 * an analytics entry is logged once per event id. The optional listener hears start and finish on
 * the UI thread, including on cancellation.
 */
package com.cysario.oms;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

public class OmsRequestTask extends AsyncTask<Void, Void, Boolean> {

	/**
	 * onRequestFinished fires after both normal completion and cancellation, so it is not a
	 * success signal.
	 */
	interface RequestTaskListener {
		public void onRequestStarted();
		public void onRequestFinished();
	}
	
	private Context mContext = null;
	private String mAppName = null;
	private String mDistribution = null;
	private int mServerEnvironment = -1;
	private boolean mIsPro = true;
	private RequestTaskListener mListener = null;
	
	public OmsRequestTask(Context context) {
		mContext = context;
		// Defaults if unset: empty app name, environment 2, pro true.
		mAppName = Prefs.getPref(mContext, "pref_oms_app_name", "");
		mServerEnvironment = Prefs.getPref(mContext, "pref_oms_server_environment", 2);
		mIsPro = Prefs.getPref(mContext, "pref_oms_is_pro", true);
		mDistribution = Prefs.getPref(mContext, "pref_oms_distribution_string", null);
		// if null, check old pref & map to new if it exists
		if (mDistribution == null) {
			// Falls back to the older integer pref and maps it to a string. For example, 1 maps to
			// the case-1 string.
			int distr = Prefs.getPref(mContext, "pref_oms_distribution", 0);
			mDistribution = mapBuildToDistributionParam(distr);
		}
	}
	
	public void setRequestTaskListener(RequestTaskListener listener) {
		mListener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mListener != null) {
			mListener.onRequestStarted();
		}
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// Returns false without any request when the context or app name is null.
		return (mContext != null && mAppName != null) ? doOMSCheck() : false;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (mListener != null) {
			mListener.onRequestFinished();
		}		
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (mListener != null) {
			mListener.onRequestFinished();
		}
	}
	
	/** Helper methods ***************************************************************************/
	
	private boolean doOMSCheck() {		
		try {
			String version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("app", mAppName);
			params.put("plat", "android");
			params.put("dist", mDistribution);
			params.put("pro", String.valueOf(mIsPro));
			params.put("version", version);
			String url = Utils.getOmsBaseUrl(mServerEnvironment);
			String response = doHttpRequest(url, params);
			Utils.writeLog("OMS http request response: " + response);
			// A null response means the server answered 304. The cached file and events are left
			// untouched, but the check time is still recorded.
			if (response != null) {
				Utils.writeStringToInternalFile(mContext, "oms_file", response);
				List<OmsEvent> events = OmsEvent.getOmsEvents(mContext, false);
				if (events != null) {
					for (OmsEvent ev : events) {
						// A pref keyed by event id makes each event logged to analytics only once
						// across runs.
						boolean alreadySent = Prefs.getPref(mContext, "pref_analytics_sent_" + ev.getId(), false);
						if (!alreadySent) {
							Analytics.logEvent(mContext, "MessageReceived", ev.getId(), ev.getMessageId());
							Prefs.setPref(mContext, "pref_analytics_sent_" + ev.getId(), true);
						}
					}
				}
				if (Utils.enableLogging && events != null) {
					Utils.writeLog("Logging all OMS events.");
					for (OmsEvent oe: events ) {
						Utils.writeLog(oe.toString());
					}
					Utils.writeLog("Logging only valid OMS events.");
					List<OmsEvent> validEvents = OmsEvent.getOmsEvents(mContext, true);
					for (OmsEvent oe: validEvents) {
						Utils.writeLog(oe.toString());
					}
				}
			}
			// Reached only when nothing above threw. Any exception returns false and leaves the
			// previous check time.
			Prefs.setPref(mContext, "pref_oms_update_last_check", System.currentTimeMillis());
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private String mapBuildToDistributionParam(int distribution) {
		// Values 0 to 5 map to fixed strings; any other value falls back to the case-0 string.
		String distParam = "googleplay";
		switch (distribution) {
		case 0:
			distParam = "googleplay";
			break;
		case 1:
			distParam = "amazon";
			break;
		case 2:
			distParam = "nook";
			break;
		case 3:
			distParam = "getjar";
			break;
		case 4:
			distParam = "handmark";
			break;
		case 5:
			distParam = "sprintid";
			break;
		default:
			break;
		}
		return distParam;
	}
	
	/** HTTP communication methods ***************************************************************/
	
	@SuppressWarnings("unused")
	private String doHttpRequest(String urlString, HashMap<String, String> paramsMap) throws Exception {
		// The query string is appended only when there are parameters.
		if (paramsMap != null && !paramsMap.isEmpty()) {
            urlString = urlString + "?" + encodeParameters(paramsMap);
		}
		Utils.writeLog("OMS get request url: " + urlString);
		
        HttpURLConnection uc = null;
        InputStream in = null;

        try {
            URL url = new URL(urlString);

            uc = (HttpURLConnection) url.openConnection();
            // The connect and read timeouts are 30 seconds each.
            uc.setConnectTimeout(30000);
            uc.setReadTimeout(30000);
            uc.setDoOutput(false);
            uc.setDoInput(true);
            uc.setRequestMethod("GET");
            
            String authHeaderValue = "basic " + Base64.encode("OMS_USER:OMS_PASSWORD".getBytes());
            uc.setRequestProperty("Authorization", authHeaderValue);
            uc.setRequestProperty("connection", "close");
            
            // The ETag pref is keyed by the full URL including the query. A different version or
            // distribution therefore caches separately.
            String eTag = Prefs.getPref(mContext, "pref_etag_" + uc.getURL().toString(), null);
            if (eTag != null) {
            	Utils.writeLog("Setting eTag header: " + eTag);
            	uc.setRequestProperty("If-None-Match", eTag);
            }
            
            uc.connect();            
            // On 304 the method returns before the ETag is saved and before the body is read.
            if (uc.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            	return null;
            }
            saveETagValue(uc); 	// save eTag value
            
            in = uc.getInputStream();

            if(in == null) {
                throw new Exception();
            }
            return readStream(in);
            
        } catch ( Exception e ) {
            // Every failure, including IOExceptions, is rethrown wrapped. The finally block still
            // closes the stream and disconnects.
            throw new Exception(e);
        } finally {
            try {
                if(in != null) {
                    in.close();
                }
            } catch ( IOException e ) {
            }
            if(uc != null) {
                uc.disconnect();
            }
        }
    }

	/**
	 * Saves ETag header value from HTTP headers in SharedPrefs.
	 *
	 * @param conn Established HttpURLConnection.
	 */
	private void saveETagValue(HttpURLConnection conn) {
		// Stored under the same URL key that doHttpRequest reads, so the next request sends it as
		// If-None-Match.
		String eTag = conn.getHeaderField("ETag");
		if (eTag != null) {
			Utils.writeLog("Saving eTag header: " + eTag);
			Prefs.setPref(mContext, "pref_etag_" + conn.getURL().toString(), eTag);
		}
	}
	
	private String encodeParameters(HashMap<String, String> paramsMap) {
        StringBuilder out = new StringBuilder();
        // HashMap order is unspecified, so parameter order may vary. Keys are not encoded, and a
        // null value leaves a bare key. For example, app "my app" becomes "app=my+app".
        for (String key : paramsMap.keySet()) {
            if ( out.length() > 0 ){
                out.append("&");
            }
            out.append(key);
            String value = paramsMap.get(key);
            if (value != null) {
                out.append("=");
                try {
                    out.append(URLEncoder.encode(value,"UTF-8"));
                } catch ( UnsupportedEncodingException ignoreUTF8 ) {
                    ignoreUTF8.printStackTrace();
                }
            }
        }
        return out.toString();
    }

    private String readStream(InputStream in) throws IOException {
        // The response is read in 16 KB chunks until end of stream, then decoded with the platform
        // default charset.
        byte[] data = new byte[1024 * 16];
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;

        while((nRead = in.read(data)) != -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();

        byte[] fullContent = buffer.toByteArray();
        return new String( fullContent );
    }
}
