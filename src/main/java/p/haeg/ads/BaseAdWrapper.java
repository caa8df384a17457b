/*
 * Wraps one ad lifecycle and forwards pause, getState, destroy, onStop and start to an inner
 * AdLifecycle that detach creates. detach uses the subclass's findActivity to get an Activity from
 * the container, asks the factory for the inner lifecycle, and then calls attach and detach on it
 * with that Activity. pause, destroy, onStop and start each clear activeAd afterwards, so one
 * inner instance receives at most one of these calls. attach does not touch the inner lifecycle
 * and only reports the ad as not verified.
 */
package p.haeg.ads;

import android.app.Activity;

import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.AdStateResult;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

public abstract class BaseAdWrapper implements AdLifecycle {

    public final AdSdk sdk;
    public final AdFormat format;
    /**
     * Null until detach finds an Activity, and null again after pause, destroy, onStop or start.
     */
    public AdLifecycle activeAd;
    public AdFactory factory;
    public AHListener listener;
    public AdVerificationReporter session;
    public AdQualityTimeout callback;
    public AdInfo adContext;

    public BaseAdWrapper(AdFormat format, AdSdk sdk, AdFactory factory, AHListener adListener, AdVerificationReporter sdkListener, AdQualityTimeout adCallback, AdInfo adContext) {
        this.format = format;
        this.sdk = sdk;
        this.factory = factory;
        this.listener = adListener;
        this.session = sdkListener;
        this.callback = adCallback;
        this.adContext = adContext;
    }

    @Override
    public void attach(Object adContainer) {
        session.reportNotVerified(adContext.getAd(), format, DirectMediationAdNotVerifyReason.AD_VALIDATED_ON_DISPLAY, sdk, callback);
    }

    @Override
    public void pause() {
        if (activeAd != null) {
            activeAd.pause();
            activeAd = null;
        }
    }

    @Override
    public AdStateResult getState() {
        if (activeAd != null) {
            return activeAd.getState();
        }
        // Without an inner lifecycle, for example before detach or after any call that cleared it,
        // the state is UNKNOWN.
        return AdStateResult.UNKNOWN;
    }

    @Override
    public void destroy() {
        if (activeAd != null) {
            activeAd.destroy();
            activeAd = null;
        }
    }

    @Override
    public void onStop() {
        if (activeAd != null) {
            activeAd.onStop();
            activeAd = null;
        }
    }

    @Override
    public void start() {
        if (activeAd != null) {
            activeAd.start();
            activeAd = null;
        }
        // start drops the factory whether or not an inner lifecycle existed.
        factory = null;
    }

    @Override
    public void detach(Object adContainer) {
        Activity resultingActivity = findActivity(adContainer);
        // When no Activity is found, nothing is created and activeAd keeps its previous value.
        if (resultingActivity == null) {
            return;
        }

        // The factory and both calls receive the Activity, not the original container.
        activeAd = factory.create(session, listener, callback, adContext, resultingActivity);
        activeAd.attach(resultingActivity);
        activeAd.detach(resultingActivity);
    }

    /***
     *
     * @param adWrapper advertisement object - activity parent
     * @return activity detected inside the ad object
     */
    public abstract Activity findActivity(Object adWrapper);
}
