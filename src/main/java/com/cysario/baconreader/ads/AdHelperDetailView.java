/*
 * Manages one banner ad and an optional interstitial for a detail screen, driven by a nested
 * builder whose flags decide what onCreate sets up. onCreate creates or tears down the banner
 * wrapper and registers two broadcast receivers that track whether the banner is on screen,
 * passing each change to the registered listeners. Lifecycle calls are guarded by the isStarted,
 * isResumed and isBannerHidden flags, so the wrapper gets a start or resume once until a stop or
 * pause clears them. changeAds switches between banner mode and interstitial mode and reruns
 * onCreate.
 */
package com.cysario.baconreader.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

import com.cysario.adlib.AdInterstitial;
import com.cysario.adlib.AdView;
import com.cysario.baconreader.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AdHelperDetailView extends AdHelper {
    private Builder config;
    private BaconReaderAdView baconReaderAdView;
    /**
     * isStarted and isResumed mirror what has been forwarded to the banner wrapper; isBannerHidden
     * records the last setVisible request and blocks start and resume while it is true.
     */
    private boolean isStarted = false, isResumed = false, isBannerHidden = false;
    /**
     * isBannerDisplayed changes only in the two receivers below; oneLAdsReceiversRegistered stops
     * the same receivers being registered twice and is cleared in onStop after they are
     * unregistered.
     */
    private boolean isBannerDisplayed = false, oneLAdsReceiversRegistered = false;
    private ArrayList<OnAdStateChangedListener> onAdListeners = new ArrayList<OnAdStateChangedListener>();

    /**
     * The builder object is kept as the helper's live config, so changeAds later changes its
     * showBanners and showInterstitial flags in place.
     */
    public static class Builder extends AdHelper.Builder<AdHelperDetailView> {
        private String insterstitialPlacementId;
        private HashMap<String, String> targetParams = new HashMap<>();
        private HashMap<String, String> interstitialTargetParams = new HashMap<>();
        private AdView adView;
        private boolean showBanners = false, showInterstitial = false;

        public Builder(Activity activity) { super(activity); }

        public Builder setShowBanners(boolean bannersEnabled) {
            this.showBanners = bannersEnabled;
            return this;
        }

        public Builder setAdView(AdView adView) {
            this.adView = adView;
            return this;
        }

        public Builder setShowInterstitial(boolean enable) {
            this.showInterstitial = enable;
            return this;
        }

        public Builder addTargetParam(String key, String val) {
            this.targetParams.put(key, val);
            return this;
        }

        public Builder addInterstitialTargetParam(String key, String val) {
            this.interstitialTargetParams.put(key, val);
            return this;
        }

        public Builder setInsterstitialPlacementId(String placementId) {
            this.insterstitialPlacementId = placementId;
            return this;
        }

        @Override
        public AdHelperDetailView create() {
            return new AdHelperDetailView(this);
        }
    }

    /**
     * Acts only on a displayed-to-closed change, so repeated close broadcasts notify the listeners
     * once.
     */
    private BroadcastReceiver onAdCloseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isBannerDisplayed) {
                isBannerDisplayed = false;
                for (OnAdStateChangedListener l : onAdListeners) l.onClose();
            }
        }
    };

    /**
     * Mirror of the close receiver: repeated display broadcasts notify the listeners only on the
     * first one.
     */
    private BroadcastReceiver onAdDisplayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isBannerDisplayed) {
                isBannerDisplayed = true;
                for (OnAdStateChangedListener l : onAdListeners) l.onDisplay();
            }
        }
    };

    public interface OnAdStateChangedListener {
        public void onClose();
        public void onDisplay();
    }

    public AdHelperDetailView(Builder config) {
        // Positions are null because this helper has no list slots; onCreate runs after config is
        // assigned because it reads the config flags.
        super(config.activity, config.placementId, null, config.onBillingReadyListener);
        this.config = config;
        onCreate();
    }

    private boolean isAdviewAvailable() { return baconReaderAdView != null; }

    @Override
    public void onChangeSubreddit(String newSubreddit) {
        if (baconReaderAdView != null) baconReaderAdView.onChangeSubreddit(newSubreddit);
    }

    private boolean hasInterstitial() {
        return isAvailable() && config.showInterstitial;
    }

    /**
     * gifModeOn true turns banners off and the interstitial on, false does the reverse; rerunning
     * onCreate then applies it. Example: changeAds(true) sets showBanners false, so onCreate calls
     * removeBanners.
     */
    public void changeAds(boolean gifModeOn) {
        this.banners(!gifModeOn);
        this.interstitial(gifModeOn);
        this.onCreate();
    }

    private void banners(boolean enable) {
        config.showBanners = enable;
    }

    private void interstitial(boolean enable) {
        config.showInterstitial = enable;
    }

    @Override
    protected void onCreate() {
        if (!isAvailable()) return;
        if (config.showBanners) {
            addBanners();
        } else {
            removeBanners();
        }
        // Receivers are registered only while banners are enabled, and the flag keeps a repeated
        // onCreate from registering them again.
        if (!oneLAdsReceiversRegistered && config.showBanners) {
            oneLAdsReceiversRegistered = true;
            activity.registerReceiver(onAdCloseReceiver, new IntentFilter("com.cysario.adlib.adview.closed"));
            activity.registerReceiver(onAdDisplayReceiver, new IntentFilter("com.cysario.adlib.adview.displayed"));
        }
    }

    public boolean isBannerDisplayed() {
        return this.isBannerDisplayed;
    }

    private void addBanners() {
        CysarioAds.init(activity);
        // The wrapper is built once and reused; an AdView given to the builder takes precedence
        // over looking up R.id.adview in the activity layout.
        if (this.baconReaderAdView == null) {
            BaconReaderAdView.Builder b = new BaconReaderAdView.Builder(activity)
                    .setPlacementId(getPlacementId()).setTargetParams(config.targetParams);
            if (config.adView != null) {
                b.setAdView(config.adView);
            } else {
                b.setAdView(R.id.adview);
            }
            baconReaderAdView = b.create();
        }
        // A hidden banner stays hidden, and the start and resume calls below then do nothing
        // because they also check isBannerHidden.
        if (!isBannerHidden) baconReaderAdView.show();
        if (!isStarted) onStart();
        if (!isResumed) onResume();
    }

    public void setVisible(boolean visible) {
        // The request is recorded even when no banner exists yet, so a later addBanners honours
        // it.
        isBannerHidden = !visible;
        if (baconReaderAdView != null) {
            // Showing starts and resumes before making the view visible; hiding makes it gone
            // before pausing and stopping, and onStop also unregisters the receivers.
            if (visible) {
                this.onStart();
                this.onResume();
                baconReaderAdView.show();
            } else {
                baconReaderAdView.hide();
                onPause();
                onStop();
            }
        }
    }

    private void removeBanners() {
        if (baconReaderAdView != null) {
            baconReaderAdView.hide();
            baconReaderAdView.onPause();
            baconReaderAdView.onDestroy();
            baconReaderAdView = null;
            // Clearing both flags lets a later addBanners start and resume the new wrapper.
            isStarted = false;
            isResumed = false;
        }
    }

    @Override
    public void requestInterstitial() {
        if (this.hasInterstitial()) {
            CysarioAds.init(activity);
            showInterstitial();
        }
    }

    /**
     * A ready interstitial is shown at once; if none is ready and none is in flight, one is
     * requested and shown from onInterstitialReceived; if a request is already pending, nothing
     * happens.
     */
    private void showInterstitial() {
        if (AdInterstitial.isInterstitialReady(activity, config.insterstitialPlacementId)) {
            AdInterstitial.displayInterstitial(activity, config.insterstitialPlacementId);
        } else if (!AdInterstitial.isInterstitialRequested(activity, config.insterstitialPlacementId)){ // not ready and not requested yet, so request one
            AdInterstitial.requestInterstitial(activity, config.insterstitialPlacementId, new AdInterstitial.AdInterstitialListener() {
                @Override
                public void onSetTargetParams(SimpleArrayMap<String, String> targetingparams) {
                    // Copies the builder's interstitial targeting into the library's map,
                    // replacing any key with the same name.
                    for (Map.Entry<String, String> entry: config.interstitialTargetParams.entrySet()) {
                        targetingparams.put(entry.getKey(), entry.getValue());
                    }
                }
                @Override
                public void onInterstitialReceived() {
                    // Calls back into showInterstitial, which now finds the interstitial ready and
                    // displays it.
                    showInterstitial();
                }
                @Override
                public void onInterstitialRequestFailed(int errorcode, String errormessage) {
                    Log.d("1LAdView", "onInterstitialRequestFailed errorcode = " + errorcode);
                }
                @Override
                public void onInterstitialDisplayed() {
                }
                @Override
                public void onInterstitialClosed(SimpleArrayMap<String, String> pbar_checkin) {
                }
            });
        }
    }

    public void addOnAdListener(OnAdStateChangedListener l) {
        this.onAdListeners.add(l);
    }

    @Override
    public void onPause() {
        isResumed = false;
        if (isAdviewAvailable()) baconReaderAdView.onPause();
    }

    @Override
    public synchronized void onResume() {
        // synchronized together with onStart; repeat calls do nothing until onPause or onStop
        // clears isResumed.
        if (!isResumed && !isBannerHidden && isAdviewAvailable()) {
            baconReaderAdView.onResume();
            isResumed = true;
        }
    }

    @Override
    public synchronized void onStart() {
        if (!isStarted && !isBannerHidden && isAdviewAvailable()) {
            baconReaderAdView.onStart();
            isStarted = true;
        }
        // Same registration as in onCreate, so the receivers return after onStop removed them, as
        // long as banners are enabled and a wrapper exists.
        if (!oneLAdsReceiversRegistered && config.showBanners && isAdviewAvailable()) {
            oneLAdsReceiversRegistered = true;
            activity.registerReceiver(onAdCloseReceiver, new IntentFilter("com.cysario.adlib.adview.closed"));
            activity.registerReceiver(onAdDisplayReceiver, new IntentFilter("com.cysario.adlib.adview.displayed"));
        }
    }

    @Override
    public void onStop() {
        isStarted = false;
        isResumed = false;
        if (isAdviewAvailable()) baconReaderAdView.onStop();
        // unregisterReceiver throws if a receiver was not registered; the exception is caught and
        // the flag is reset in both cases.
        try {
            activity.unregisterReceiver(onAdCloseReceiver);
            activity.unregisterReceiver(onAdDisplayReceiver);
        } catch (Exception ex) {}
        oneLAdsReceiversRegistered = false;
    }

    @Override
    public void onDestroy() {
        if (isAdviewAvailable()) baconReaderAdView.onDestroy();
    }

}
