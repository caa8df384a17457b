/*
 * Base for per-ad quality handlers: keeps the ad through a weak reference along with its format
 * and reporter, plus an optional lifecycle controller and timeout callback. A quality request runs
 * in two steps: the overload taking an AdQualityTimeout lets go of any earlier controller and
 * timeout and starts the new timeout, then the overload taking an AdQualityListener attaches the
 * listener to that timeout. State and release calls fall back to UNKNOWN or do nothing while the
 * controller or timeout is null.
 */
package p.haeg.ads;

import com.mibefen.sdk.adapter.AdQualityListener;
import com.mibefen.sdk.engine.AdResult;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.AdStateResult;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Holds the ad weakly and keeps at most one AdQualityTimeout and one AdLifecycle at a time.
 */
public abstract class AdBaseHandler<T> implements AdQualityRequester {

    public AdLifecycle adController;
    public WeakReference<T> adRef;
    public AdFormat format;
    /**
     * Timeout from the latest AdQualityTimeout request; the listener overload can reach a listener
     * only through it.
     */
    public AdQualityTimeout callback;
    public AdVerificationReporter context;

    public AdBaseHandler(T ad, AdFormat format, AdVerificationReporter context) {
        this.adRef = new WeakReference<>(ad);
        this.format = format;
        this.context = context;
    }

    @Override
    public void destroyAdapter() {
        if (adController != null) {
            adController.destroy();
        }
    }

    @Override
    public void release() {
        this.releaseAdapter();
        if (this.callback != null) {
            this.callback.release();
        }
        // After this, getAd returns null.
        adRef.clear();
    }

    @Override
    public AdResult getResult() {
        // Always UNKNOWN here, whatever state the controller is in.
        return new AdResult(AdStateResult.UNKNOWN);
    }

    @Override
    public AdStateResult getState() {
        return this.adController != null ? adController.getState() : AdStateResult.UNKNOWN;
    }

    public void releaseAdapter() {
        if (this.callback != null) {
            this.callback.release();
        }
        if (this.adController != null) {
            this.adController.start();
            this.adController = null;
        }
    }

    @Override
    public Object getAd() {
        return adRef.get();
    }

    @Override
    public void requestAdQuality(Object adObject, String creativeId, AdSdk adSdk, String adUnitId, String accountId, String adSizeId, String actualSdkSubName, Map<String, Object> extraData, AdQualityTimeout adConfig) {
        // The earlier timeout and controller are released first, so only this request's timeout
        // stays. adSdk must not be null, since its id and name are read whenever a timeout is
        // given.
        this.releaseAdapter();
        this.callback = adConfig;
        if (this.callback != null) {
            this.callback.startTimeout(adObject, this.format, adSdk.getId(), adSdk.getName());
        }
    }

    @Override
    public void requestAdQuality(Object adObject, String creativeId, AdSdk adSdk, String adUnitId, String accountId, String adSizeId, String actualSdkSubName, Map<String, Object> extraData, AdQualityListener adQualityListener) {
        // With no timeout stored, the listener is dropped, so the timeout overload has to be
        // called first.
        if (this.callback != null) {
            this.callback.setDelegate(adObject, adQualityListener);
        }
    }

    @Override
    public void resume() {
        if (this.adController != null) {
            this.adController.pause();
        }
    }

    @Override
    public void attach(Object adObject) {

    }
}
