/*
 * Base for ad helpers that decide from the in-app purchase state whether ads may show. The
 * constructor either settles availability at once or, while the purchase state is still unknown,
 * waits for billing setup through onIabInitListener; in both cases the OnBillingReadyListener is
 * told the result. Subclasses supply lifecycle handling and the list-slot queries, whose defaults
 * here report no ad slots.
 */
package com.cysario.baconreader.ads;

import android.app.Activity;

import com.cysario.baconreader.billing.PurchaseHelper;

import java.util.List;

public abstract class AdHelper {
    public static final String TAG = "1LAdView";

	protected int[] positions;
    private String placementId;
    protected Activity activity;
    private OnBillingReadyListener onBillingReadyListener;
	/**
	 * True means ads may show, that is, the in-app purchase is not owned.
	 */
	private boolean available = false;
	
	public AdHelper(Activity activity, String placementId, int[] positions, OnBillingReadyListener onBillingReadyListener) {
		
		this.activity = activity;
		this.onBillingReadyListener = onBillingReadyListener;
		this.placementId    = placementId;
		this.positions      = positions;
		
		
		// Null means billing is not ready; the answer then comes through onIabInitListener, which
		// is already set because field initialisers run before this constructor body.
		Boolean isPro = PurchaseHelper.isInAppPurchased3states(activity);
		if(isPro == null) {
			PurchaseHelper.setOnIabInitListener(onIabInitListener);
		}
		else {
			available = PurchaseHelper.isInAppPurchased3states(activity) ? false : true;			
			// On this path onReady runs inside the constructor, before any subclass constructor
			// body has run.
			if(onBillingReadyListener != null) 
				onBillingReadyListener.onReady(available);
		}		
	}
	
	protected abstract void onCreate();
	
	public abstract void onPause();
    public abstract void onDestroy();
    public abstract void onStart();
    public abstract void onStop();
    public abstract void onResume();
    
    public void onChangeSubreddit(String subredditname) {}
    
    public void requestInterstitial() {}

    public boolean hasAdPosition(int position) {
    	return false;
    }
    
    public AdBanner getAdItem(int position) {
    	return null;
    }
    
	private PurchaseHelper.OnIabInitListener onIabInitListener = new PurchaseHelper.OnIabInitListener() {
		
		@Override
		public void onInit(Boolean isProLatest) {
			// An unknown answer counts as not purchased, so ads show; onCreate runs only on this
			// deferred path.
			available = isProLatest == null || !isProLatest ? true : false;
			
			onCreate();
			
			if(onBillingReadyListener != null) 
				onBillingReadyListener.onReady(available);
		}
	};

	
	public boolean isAvailable() {

		// Rechecks only while false, so once ads are available this keeps returning true without
		// asking billing again.
		if(!available && PurchaseHelper.isInAppPurchased3states(activity) != null) 
			available = PurchaseHelper.isPro() ? false : true;
			
		return available;
	}

	
    public String getPlacementId() {
        return placementId;
    }

    public int[] getPositions() {
        return positions;
    }
    
    public boolean isBannerViewType(List<Object> items, int position) {
    	
    	return false;
    }
	
	public static abstract class Builder<T> {

        protected String placementId;
        protected int[] positions;
        protected Activity activity;
        protected OnBillingReadyListener onBillingReadyListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder<T> setOnBillingReadyListener(OnBillingReadyListener onBillingReadyListener) {
            this.onBillingReadyListener = onBillingReadyListener;
            return this;
        }

        public Builder<T> setPlacementId(String placementId) {
            this.placementId = placementId;
            return this;
        }

        public Builder<T> setPositions(int[] positions) {
            this.positions = positions;
            return this;
        }

        public abstract T create();
    }
}
