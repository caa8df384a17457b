/*
 * Posts the init JSON through RetryableAdRequest and reports the outcome to the caller's
 * RequestCallback as SUCCESS with the response and its source, or FAILURE with nulls.
 */
package p.haeg.ads;

import org.json.JSONException;
import org.json.JSONObject;

public class InitRequest extends RetryableAdRequest<HttpDefaultSuccess> {

    public InitRequest(JSONObject json, Class<HttpDefaultSuccess> adapterRef, RequestCallback<HttpDefaultSuccess> callback) {
        super(json, adapterRef, callback);
    }

    @Override
    public NetworkRequest<HttpDefaultSuccess> buildRequest() {
        // The URL is "https:" plus the apiUrl and initEndpoint values from the block-list holder,
        // each falling back to its default, so the base must start with "//" and end with a slash
        // for the parts to join.
        return new NetworkRequest<>(HttpMethod.POST, "https:" + SdkManager.INSTANCE.getBlockListHolder().getStringWithFallback("apiUrl", "//gw.example/api/") + SdkManager.INSTANCE.getBlockListHolder().getStringWithFallback("initEndpoint", "init"), json, new ResultCallback<HttpDefaultSuccess>() {
            @Override
            public void onSuccess(String responseSource, String url, HttpDefaultSuccess response) {
                AdLogger.ignoreFlag("On Success For Url: " + url + "\nresponse:" + (response != null ? response.toString() : "null"), true);
                if (callback != null) {
                    callback.onResult(ResultStatus.SUCCESS, responseSource, response);
                }
            }

            @Override
            public void onError(String url, int code, String message) {
                // The HTTP code and message are only logged; the callback receives FAILURE with
                // null source and response.
                AdLogger.ignoreFlag("onFailure For Url: " + url + "\tcode:" + code + ",\n message: " + message, true);
                if (callback != null) {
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
