/*
 * Sends a crash or debug event as a retryable POST and reports the outcome to an optional
 * callback. The target URL is put together at build time from two values in the block list holder,
 * each with a built-in fallback. The body is the request JSON, and the parent's default JSON gains
 * a type field that marks it as a crash/debug report.
 */
package p.haeg.ads;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReportRequest extends RetryableAdRequest<HttpDefaultSuccess> {

	public CrashReportRequest(JSONObject json, Class<HttpDefaultSuccess> type, RequestCallback<HttpDefaultSuccess> callback) {
		super(json, type, callback);
	}

	@Override
	public NetworkRequest<HttpDefaultSuccess> buildRequest() {
		// The host part and the endpoint are looked up each time a request is built, so a changed
		// block list takes effect on the next request.
		return new NetworkRequest<>(HttpMethod.POST,
				"https:" + SdkManager.INSTANCE.getBlockListHolder().getStringWithFallback("apiUrl", "//gateway.example/api/")
						+ SdkManager.INSTANCE.getBlockListHolder().getStringWithFallback("evEndpoint", "event"),
				json, new ResultCallback<HttpDefaultSuccess>() {
					@Override
					public void onSuccess(String urlPath, String successUrl, HttpDefaultSuccess result) {
						AdLogger.ignoreFlag("On Success For Url: " + successUrl +
										"\nresponse:" + ((result != null) ? result.toString() : "null"),
								true);
						if (callback != null) {
							callback.onResult(ResultStatus.SUCCESS, urlPath, result);
						}
					}

					@Override
					public void onError(String failedUrl, int responseCode, String errorMessage) {
						AdLogger.ignoreFlag("onFailure For Url: " + failedUrl +
										"\tcode:" + responseCode + ",\n message: " + errorMessage,
								true);
						// Failures reach the callback as FAILURE with a null path and result; the
						// response code and message only go to the log.
						if (callback != null) {
							callback.onResult(ResultStatus.FAILURE, null, null);
						}
					}
				}
		);
	}

	@Override
	public Class<HttpDefaultSuccess> getType() {
		return HttpDefaultSuccess.class;
	}

	@Override
	public JSONObject buildDefaultJson() throws JSONException {
		JSONObject defaultJson = super.buildDefaultJson();
		defaultJson.put("type", "SDK-CRASH / DEBUG");
		return defaultJson;
	}
}
