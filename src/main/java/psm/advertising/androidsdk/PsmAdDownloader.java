/*
 * Runs ad requests in the background. addTask builds one shared OkHttp client on first use, then
 * queues each task on a single-thread executor, so requests run one at a time. Each DownloadTask
 * builds the URL from its PsmAdParameters, posts the JSON body, checks the HTTP and gateway
 * status, and delivers either the body or the exception to onResult on the main thread. cancel
 * stops the task at several checkpoints and suppresses the callback.
 */
package psm.advertising.androidsdk;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class PsmAdDownloader {

	private static final String TAG = "PsmAdDownloader";

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static final ExecutorService executorService = Executors.newSingleThreadExecutor();
	private static OkHttpClient httpClient;

	private PsmAdDownloader() {
	}

	private static OkHttpClient buildHttpClient(Context context) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.connectTimeout(5000, TimeUnit.MILLISECONDS);
		builder.readTimeout(5000, TimeUnit.MILLISECONDS);
		// 10 * 1024 * 1024 = 10,485,760 bytes of disk cache in a psmcache folder under the app
		// cache directory; both timeouts are 5 seconds.
		builder.cache(new Cache(new File(context.getCacheDir(), "psmcache"), 10 * 1024 * 1024));
		return builder.build();
	}

	static void addTask(Context context, DownloadTask asyncTask) {
		// The Context is needed only on this first call, to locate the cache directory; later
		// calls reuse the client.
		if (null == httpClient) {
			httpClient = buildHttpClient(context);
		}
		executorService.execute(asyncTask);
	}

	abstract static class DownloadTask implements Runnable {

		private final String serverUrl;

		private final PsmAdParameters psmAdParameters;

		/**
		 * volatile because cancel may be called from the main thread while run executes on the
		 * executor thread.
		 */
		private volatile boolean cancelled = false;

		DownloadTask(String pSeverUrl, PsmAdParameters pPsmAdParameters) {
			serverUrl = pSeverUrl;
			psmAdParameters = pPsmAdParameters;
		}

		public void cancel() {
			cancelled = true;
		}

		/**
		 * Runs on the main thread with one of result or e non-null, and only if the task is not
		 * cancelled by then.
		 */
		abstract void onResult(final String result, final Exception e);

		public final void run() {
			try {
				if (cancelled) {
					return;
				}

				final Uri.Builder uriBuilder = Uri.parse(serverUrl).buildUpon();
				uriBuilder.appendQueryParameter(PsmAdParameters.SPACE_ID_PARAM_NAME, psmAdParameters.spaceId);
				if (!TextUtils.isEmpty(psmAdParameters.olaId)) {
					uriBuilder.appendQueryParameter(PsmAdParameters.OLA_ID_PARAM_NAME, psmAdParameters.olaId);
				}
				if (!TextUtils.isEmpty(psmAdParameters.requestId)) {
					uriBuilder.appendQueryParameter(PsmAdParameters.REQUEST_ID_PARAM_NAME, psmAdParameters.requestId);
				}
				if (!TextUtils.isEmpty(psmAdParameters.deviceUserAgent)) {
					uriBuilder.appendQueryParameter(PsmAdParameters.UA_PARAM_NAME, psmAdParameters.deviceUserAgent);
				}
				if (!TextUtils.isEmpty(psmAdParameters.deviceIfa)) {
					uriBuilder.appendQueryParameter(PsmAdParameters.GPID_PARAM_NAME, psmAdParameters.deviceIfa);
				}
				// Sends the inverse of deviceLimitAdTracking: 1 becomes 0, any other set value
				// becomes 1, and null leaves the parameter out.
				Integer iate = psmAdParameters.invertDeviceLimitAdTracking();
				if (null != iate) {
					uriBuilder.appendQueryParameter(PsmAdParameters.ATE_PARAM_NAME, iate.toString());
				}
				if (null != psmAdParameters.geoLatitude) {
					uriBuilder.appendQueryParameter(PsmAdParameters.LAT_PARAM_NAME, psmAdParameters.geoLatitude.toString());
				}
				if (null != psmAdParameters.geoLongitude) {
					uriBuilder.appendQueryParameter(PsmAdParameters.LONG_PARAM_NAME, psmAdParameters.geoLongitude.toString());
				}
				if (!TextUtils.isEmpty(psmAdParameters.impDisplayManager)) {
					uriBuilder.appendQueryParameter(PsmAdParameters.SDK_PLATFORM_PARAM_NAME, psmAdParameters.impDisplayManager);
				}
				if (!TextUtils.isEmpty(psmAdParameters.impDisplayManagerVersion)) {
					uriBuilder.appendQueryParameter(PsmAdParameters.SDK_VERSION_PARAM_NAME, psmAdParameters.impDisplayManagerVersion);
				}
				// Extra pairs are appended last; an entry with an empty key or an empty value is
				// skipped.
				for (int index = 0; index < psmAdParameters.otherParams.size(); index++) {
					String key = psmAdParameters.otherParams.keyAt(index);
					String value = psmAdParameters.otherParams.valueAt(index);
					if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
						uriBuilder.appendQueryParameter(key, value);
					}
				}
				final String url = uriBuilder.build().toString();
				final String openrtbRequestBody = psmAdParameters.constructRequestJsonString();

				// The body is the JSON string created with no media type.
				Request request = new Request.Builder().header("x-openrtb-version", "2.3").url(url).post(RequestBody.create(null, openrtbRequestBody)).build();
				PsmLog.d(TAG, "OpenRTB Request Url -- " + url);
				PsmLog.d(TAG, "OpenRTB Request Body -- " + openrtbRequestBody);
				Response response = httpClient.newCall(request).execute();

				// Cancellation is checked again after the blocking call, and the response is
				// closed to release the connection.
				if (cancelled) {
					response.close();
					return;
				}

				if (response.code() != 200) {
					PsmLog.d(TAG, "ad request fail");
					response.close();
					// The exception is caught below and passed to onResult as the error.
					throw new RuntimeException("bad response code: " + response.code());
				} else {
					String gatewayStatus = response.header("AdGateway-Status");
					String gatewayStatusDescription = response.header("AdGateway-Status-Description");
					PsmLog.d(TAG, "success status " + gatewayStatus + ": " + gatewayStatusDescription);

					// A 200 response still fails unless the AdGateway-Status header is exactly
					// 6200; a missing header also fails.
					if (!"6200".equals(gatewayStatus)) {
						response.close();
						throw new RuntimeException("bad gateway response " + gatewayStatus + ": " + gatewayStatusDescription);
					}
				}

				if (cancelled) {
					response.close();
					return;
				}

				final String result = response.body().string();

				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread because cancel may run between posting
						// and running.
						if (!cancelled) {
							onResult(result, null);
						}
					}
				});
			} catch (final Exception e) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (!cancelled) {
							onResult(null, e);
						}
					}
				});
			}
		}
	}

}
