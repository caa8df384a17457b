/*
 * GET request for the SDK configuration at an Android-specific path under the configured API base.
 * The result goes to the RequestCallback when one is set, and a 403 is reported as
 * FAILURE_AND_STOP instead of FAILURE.
 */
package p.haeg.ads;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkConfigRequest extends RetryableAdRequest<Object> {

    public SdkConfigRequest(JSONObject data, Class<Object> type, RequestCallback<Object> callback) {
        super(data, type, callback);
    }

    @Override
    public NetworkRequest<Object> buildRequest() {
        // The URL is "https:" plus the "apiUrl" and "sdkConfigEndpoint" values, each with a
        // built-in fallback, and then "/android". No JSON is passed to the request.
        return new NetworkRequest<>(HttpMethod.GET, "https:" + SdkManager.INSTANCE.getBlockListHolder().getStringWithFallback("apiUrl", "//gw.sdkapi.example/api/")
                + SdkManager.INSTANCE.getBlockListHolder().getStringWithFallback("sdkConfigEndpoint", "sdk_config") + "/" + "android", new ResultCallback<Object>() {
            @Override
            public void onSuccess(String requestId, String responseId, Object response) {
                AdLogger.ignoreFlag("On Success For Url: " + responseId + "\nresponse:" + (response != null ? response.toString() : "null"), true);
                if (callback != null) {
                    callback.onResult(ResultStatus.SUCCESS, requestId, response);
                }
            }

            @Override
            public void onError(String requestId, int errorCode, String errorResponse) {
                AdLogger.ignoreFlag("onFailure For Url: " + requestId + "\tcode:" + errorCode + ",\n message: " + errorResponse, true);
                ResultStatus status = ResultStatus.FAILURE;
                // Only 403 maps to FAILURE_AND_STOP; any other code, such as 500, stays FAILURE.
                if(errorCode == 403) {
                    status = ResultStatus.FAILURE_AND_STOP;
                }
                if (callback != null) {
                    callback.onResult(status, null, null);
                }
            }
        });
    }

    /**
     * Adds nothing to the parent's default fields.
     */
    @Override
    public JSONObject buildDefaultJson() throws JSONException {
        return super.buildDefaultJson();
    }

    @Override
    public Class<Object> getType() {
        return null;
    }
}
