/*
 * Builds a retryable GET request for a fixed script URL and maps the outcome onto the shared
 * request callback. On success it passes the loaded body and the extra server parameters through.
 * On error it reports FAILURE, except for status 403, which reports FAILURE_AND_STOP.
 */
package p.haeg.ads;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoedgeSdkLoader extends RetryableAdRequest<Object> {

    public GeoedgeSdkLoader(JSONObject retryParamsJson, Class<Object> type, RequestCallback<Object> callback) {
        super(retryParamsJson, type, callback);
    }

    @Override
    public NetworkRequest<Object> buildRequest() {
        return new NetworkRequest<>(HttpMethod.GET, "https://rumcdn.geoedge.be/sdk/v1/sdk.min.js",
                new ResultCallback<Object>() {
                    @Override
                    public void onSuccess(String additionalServerParams, String uri, Object loadedSdkConfig) {
                        // A null body is logged as the text "null" instead of causing an
                        // exception.
                        AdLogger.ignoreFlag("On Success For Url: " + uri + "\nresponse:" + (loadedSdkConfig != null ? loadedSdkConfig.toString() : "null"), true);
                        if (callback != null)
                            callback.onResult(ResultStatus.SUCCESS, additionalServerParams, loadedSdkConfig);
                    }

                    @Override
                    public void onError(String uri, int statusCode, String responseMessage) {
                        AdLogger.ignoreFlag("onFailure For Url: " + uri + "\tcode:" + statusCode + ",\n message: " + responseMessage, true);
                        ResultStatus resultStatus = ResultStatus.FAILURE;
                        // 403 is the only status mapped to FAILURE_AND_STOP; a 500 or 404, for
                        // example, stays FAILURE.
                        if (statusCode == 403) {
                            resultStatus = ResultStatus.FAILURE_AND_STOP;
                        }
                        // callback can be null, in which case the result is dropped instead of
                        // throwing.
                        if (callback != null)
                            callback.onResult(resultStatus, null, null);
                    }
                }
        );
    }

    @Override
    public JSONObject buildDefaultJson() throws JSONException {
        return super.buildDefaultJson();
    }

    @Override
    public Class<Object> getType() {
        return null;
    }
}
