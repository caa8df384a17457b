/*
 * Posts a stats JSON body and reports the outcome through a RequestCallback; retry handling comes
 * from the parent class. The URL is "https:" followed by an API base and a stats endpoint, each
 * read from the block-list holder with a built-in fallback. Both the success and error paths log
 * first and skip the callback when it is null.
 */
package p.haeg.ads;

import org.json.JSONException;
import org.json.JSONObject;

public class StatsRequest extends RetryableAdRequest<HttpDefaultSuccess> {

    public StatsRequest(JSONObject json, Class<HttpDefaultSuccess> type, RequestCallback<HttpDefaultSuccess> callback) {
        super(json, type, callback);
    }

    @Override
    public NetworkRequest<HttpDefaultSuccess> buildRequest() {
        SdkManager sdkManager = SdkManager.INSTANCE;
        // The fallback base starts with "//", so prefixing "https:" gives a full URL, and a
        // configured apiUrl is used in the same way.
        return new NetworkRequest<HttpDefaultSuccess>(
                HttpMethod.POST,
                "https:" + sdkManager.getBlockListHolder().getStringWithFallback("apiUrl", "//gw.adservice.example/api/") + sdkManager.getBlockListHolder().getStringWithFallback("statsEndpoint", "stats"),
                json,
                new ResultCallback<HttpDefaultSuccess>() {
                    @Override
                    public void onSuccess(String requestMethod, String requestUrl, HttpDefaultSuccess data) {
                        AdLogger.ignoreFlag("On Success For Url: " + requestUrl + "\n" + "response:" + (data != null ? data.toString() : "null"), true);
                        if (callback != null) {
                            // The request method received here is passed in the callback's second
                            // argument, along with the parsed response.
                            callback.onResult(ResultStatus.SUCCESS, requestMethod, data);
                        }
                    }

                    @Override
                    public void onError(String requestMethod, int resultCode, String responseString) {
                        AdLogger.ignoreFlag("onFailure For Url: " + requestMethod + "\tcode:" + resultCode + ",\n message: " + responseString, true);
                        if (callback != null) {
                            // On error only the FAILURE status reaches the callback; the code and
                            // response text go only to the log.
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
        return super.buildDefaultJson();
    }
}
