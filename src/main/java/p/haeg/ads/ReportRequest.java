/*
 * Posts a report JSON to the gateway and passes the outcome to the caller's callback. The URL is
 * "https:" plus the configured API base and report endpoint, each with a fallback. Success passes
 * on the parsed body and failure passes nulls. A 413 response also sends a separate debug report
 * saying the payload was too large.
 */
package p.haeg.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportRequest extends RetryableAdRequest<HttpDefaultSuccess> {

    public ReportRequest(
            JSONObject requestJson,
            Class<HttpDefaultSuccess> parseType,
            RequestCallback<HttpDefaultSuccess> callback
    ) {
        super(requestJson, parseType, callback);
    }

	@Override
	public Class<HttpDefaultSuccess> getType() {
		return HttpDefaultSuccess.class;
	}

	@Override
	public JSONObject buildDefaultJson() throws JSONException {
		return super.buildDefaultJson();
	}

	@Override
	public NetworkRequest<HttpDefaultSuccess> buildRequest() {
		return new NetworkRequest<>(
				HttpMethod.POST,
				"https:" + SdkManager.INSTANCE.getBlockListHolder().getStringWithFallback("apiUrl", "//gw.ads-gateway.example/api/")
						+ SdkManager.INSTANCE.getBlockListHolder().getStringWithFallback("reportEndpoint", "report"),
				json,
				new ResultCallback<HttpDefaultSuccess>() {
					@Override
					public void onSuccess(
							@NonNull
							String url, @Nullable
							String requestBody, @Nullable
							HttpDefaultSuccess result
					) {
						AdLogger.ignoreFlag(
								"On Success For Url: " + requestBody + "\nresponse:" + (result != null ? result.toString() : "null"),
								true
						);
						if (callback != null) {
							callback.onResult(ResultStatus.SUCCESS, url, result);
						}
					}

					@Override
					public void onError(
							@NonNull
							String url, int responseCode, @Nullable
							String errorMessage
					) {
						AdLogger.ignoreFlag(
								"onFailure For Url: " + url + "\tcode:"
										+ responseCode + ",\n message: " + errorMessage,
								true
						);
						// A 413 status means the body was too large. The debug report is sent
						// before the caller hears of the failure.
						if (responseCode == 413) {
							reportEntityTooLarge();
						}
						if (callback != null) {
							callback.onResult(ResultStatus.FAILURE, null, null);
						}
					}
				}
		);
	}

	/**
	 * Builds a DEBUG-type entry tagged entity_too_large and copies identifying fields from the
	 * failed request's json when present; missing ones default to 0 or "". It queues the entry as
	 * a DebugCrashReportRequest, and a JSONException drops the report without notice.
	 */
	public final void reportEntityTooLarge() {
		try {
			AdRequestData adRequestData = new AdRequestData("", null);
			adRequestData.setTag("entity_too_large");
			adRequestData.setTagContent("entity_too_large");
			adRequestData.setAdType(ErrorType.DEBUG);
			JSONObject reportJson = adRequestData.toJson();
			if (json != null) {
				reportJson.put("cid", json.optInt("cid"));
				reportJson.put("mt", json.optInt("mt"));
				reportJson.put("mv", json.optString("mv"));
				reportJson.put("manv", json.optInt("manv"));
				reportJson.put("man", json.optString("man"));
				reportJson.put("adf", json.optInt("adf"));
				reportJson.put("adfc", json.optInt("adfc"));
				reportJson.put("padf", json.optInt("padf"));
			}
			// The callback does nothing, so the debug report's outcome is not acted on.
			RequestCallback<HttpDefaultSuccess> callback = (status, requestQueue, result) -> {
			};
			DebugCrashReportRequest requestB = new DebugCrashReportRequest(reportJson, HttpDefaultSuccess.class, callback);
			RequestManager.getInstance().requestAd(requestB);
		} catch (JSONException ignored) {
		}
	}
}
