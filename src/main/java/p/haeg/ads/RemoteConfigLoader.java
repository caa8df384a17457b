package p.haeg.ads;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RemoteConfigLoader loads the configuration for a site key from a remote source.
 */
public class RemoteConfigLoader extends RetryableAdRequest<Object> {


    /**
     * Stays null when the constructor receives a null or empty key; the URL then contains the text
     * "null".
     */
    public String siteKey;

    /**
     * Constructor for creating an instance of {@link RemoteConfigLoader}.
     *
     * @param siteKey     The site key to be used in the configuration URL.
     * @param defaultJson The JSON object handed to the base request.
     * @param cls         The class type for the expected response.
     * @param callback    The callback to handle the result of the request.
     */
    public RemoteConfigLoader(String siteKey, JSONObject defaultJson, Class<Object> cls, RequestCallback<Object> callback) {
        super(defaultJson, cls, callback);
        // Set only after the super constructor returns, so nothing the base constructor calls can
        // see siteKey.
        addRandomSuffix(siteKey);
    }

    /**
     * Stores the site key used in the configuration URL, unless it is null or empty.
     *
     * @param siteKey The site key to customize the URL.
     */
    public void addRandomSuffix(String siteKey) {
        // Later calls can replace the key but never clear it.
        if (siteKey != null && !TextUtils.isEmpty(siteKey)) {
            this.siteKey = siteKey;
        }
    }

    /**
     * Returns the JSON object built by the base request.
     *
     * @return A {@link JSONObject} representing the default configuration.
     * @throws JSONException If an error occurs while creating the JSON object.
     */
    @Override
    public JSONObject buildDefaultJson() throws JSONException {
        var json = super.buildDefaultJson();
        return json;
    }

    /**
     * Builds a {@link NetworkRequest} to load configurations from the remote server.
     *
     * @return A {@link NetworkRequest} for the configuration fetch operation.
     */
    @Override
    public NetworkRequest<Object> buildRequest() {
        // The key goes into the path as is, one config file per site key.
        return new NetworkRequest<>(
                HttpMethod.GET,
                "https://cdn.adconfig.example/" + siteKey + "/config.json",
                new ResultCallback<>() {
                    @Override
                    public void onSuccess(String tag, String url, Object response) {
                        AdLogger.ignoreFlag(
                                "On Success For Url: " + url + "\nresponse:" + ((response != null) ? response.toString() : "null"),
                                true);
                        // With no callback, the result is logged and then dropped.
                        if (callback != null) {
                            callback.onResult(ResultStatus.SUCCESS, tag, response);
                        }
                    }

                    @Override
                    public void onError(String url, int code, String errorMessage) {
                        AdLogger.ignoreFlag(
                                "onFailure For Url: " + url + "\tcode:" + code + ",\n message: " + errorMessage,
                                true);

                        var status = ResultStatus.FAILURE;
                        // HTTP 403 is final: FAILURE_AND_STOP marks it as not worth retrying.
                        // Every other code yields plain FAILURE.
                        if (code == 403) {
                            status = ResultStatus.FAILURE_AND_STOP;
                            AdLogger.logSevere("Warning: MibeFen SDK is Inactive OR Arrived at Impressions Quota");
                        }

                        if (callback != null) {
                            // On error the callback receives only the status, with no tag and no
                            // response.
                            callback.onResult(status, null, null);
                        }
                    }
                }
        );
    }

    @Override
    public Class<Object> getType() {
        return null;
    }
}
