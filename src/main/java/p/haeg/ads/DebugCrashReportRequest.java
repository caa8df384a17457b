/*
 * POST request that sends debug or crash data, tagged "SDK-CRASH / DEBUG", to an endpoint read
 * from the block-list holder, and reports the outcome to the RequestCallback when one is set.
 */
package p.haeg.ads;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugCrashReportRequest extends RetryableAdRequest<HttpDefaultSuccess> {

    public DebugCrashReportRequest(JSONObject debugData, Class<HttpDefaultSuccess> type, RequestCallback<HttpDefaultSuccess> callback) {
        super(debugData, type, callback);
    }

    @Override
    public NetworkRequest<HttpDefaultSuccess> buildRequest() {
        // The URL is "https:" plus the "apiUrl" value and then the "dbgEndpoint" value, each with
        // a built-in fallback. The body is the inherited json.
        return new NetworkRequest<HttpDefaultSuccess>(HttpMethod.POST, "https:" + SdkManager.INSTANCE.getBlockListHolder().getStringWithFallback("apiUrl", "//gw.sdkapi.example/api/")
                + SdkManager.INSTANCE.getBlockListHolder().getStringWithFallback("dbgEndpoint", "debug"), json, new ResultCallback<HttpDefaultSuccess>() {
            @Override
            public void onSuccess(String requestId, String responseId, HttpDefaultSuccess response) {
                AdLogger.ignoreFlag("On Success For Url: " + responseId + "\nresponse:" + (response != null ? response.toString() : "null"), true);
                if (callback != null) {
                    callback.onResult(ResultStatus.SUCCESS, requestId, response);
                }
            }

            @Override
            public void onError(String requestId, int errorCode, String errorResponse) {
                AdLogger.ignoreFlag("onFailure For Url: " + requestId + "\tcode:" + errorCode + ",\n message: " + errorResponse, true);
                if (callback != null) {
                    // Failures pass only the FAILURE status, with no request id or response.
                    callback.onResult(ResultStatus.FAILURE, null, null);
                }
            }
        });
    }


    @Override
    public Class<HttpDefaultSuccess> getType() {
        return HttpDefaultSuccess.class;
    }

    @Override
    public JSONObject buildDefaultJson() throws JSONException {
        JSONObject json = super.buildDefaultJson();
        // Adds the type tag on top of the parent's default fields.
        json.put("type", "SDK-CRASH / DEBUG");
        return json;
    }
}
