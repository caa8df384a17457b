/*
 * Wraps one ad view as a list row: getView builds the row once and reuses it afterwards, and the
 * lifecycle methods forward to the ad view while it exists. The isPaused, isResumed and isStoped
 * flags stop repeated calls from reaching the ad view twice and decide whether a rebind resumes
 * it. Targeting values stored with addParam reach the ad library through the listener when it asks
 * for request parameters. A compact banner layout is used for the "banner" type and a labelled
 * larger layout for any other type.
 */
package com.cysario.baconreader.ads;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.util.SimpleArrayMap;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cysario.adlib.AdView;
import com.cysario.baconreader.Diagnostics;
import com.cysario.baconreader.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AdBanner  {

    public static final String TAG = "1LAdView";


    public static final boolean DEBUG = false;
    public static final int TYPE_ON_START = 0;
    public static final int TYPE_ON_RESUME = 1;
    public static final int TYPE_ON_PAUSE = 2;
    public static final int TYPE_ON_STOP = 3;
    public static final int TYPE_ON_DESTROY = 4;
    
    /**
     * Copied into every ad request by the listener; a later addParam with the same key replaces
     * the value.
     */
    private HashMap<String, String> targetParams = new HashMap<String, String>();
    private boolean isStoped = false;
    private boolean isResumed = false;
    
    private boolean isPaused = false;
    
    private AdView mAdView;
    private View mView;
    private String adType;
    private String placementId;

    public AdBanner(String adType, String placementId) {
    	this.adType = adType;
    	this.placementId = placementId;
    }

    /**
     * Does nothing before getView has created the ad view; once paused, the next getView returns
     * the cached row untouched.
     */
    public void onPause() {
		if(mAdView != null) {
			mAdView.pause();
			isPaused  = true;
			isResumed = false;
		}

	}

    /**
     * Clearing both references makes the next getView build a new row and ad view.
     */
    public void onDestroy() {
		if(mAdView != null) {
			mAdView.destroy();
			mAdView= null;
			mView = null;
			
		}
	}

    public void onStart() {
    	if(mAdView != null) {
    		mAdView.start();
    		isPaused  = false;
		}  
	}
    
    /**
     * Stops at most once until getView clears isStoped on the next bind.
     */
    public void onStop() {
    	if(mAdView != null && !isStoped) {
			mAdView.stop();
			isStoped  = true;
			isResumed = false;
		}		
    }

    /**
     * Skipped when already resumed, so binding the row repeatedly resumes the ad only once.
     */
    public void onResume() {
    	if(mAdView != null && !isResumed) {
			mAdView.resume();
			isResumed = true;
			isPaused  = false;
		}
	}

    /**
     * Before each request, non-banner types with a placement id ask for 300x250, then the stored
     * targeting params are added, overriding any value with the same key.
     */
    AdView.AdViewListener listener = new AdView.AdViewListener() {
		
	@Override
	public void onSetTargetParams(AdView adView, SimpleArrayMap<String, String> params) {
		
		String placementid = adView.getPlacementId();
		
		if(placementid != null && !adType.equals("banner")) 
			params.put("ADSIZES", "300x250");
		
		Iterator<Map.Entry<String, String>> iterator = targetParams.entrySet().iterator();

		while(iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			params.put(entry.getKey(), entry.getValue());
		}	
		
	}
	
	@Override
	public void onAdRequestFailed(AdView adView, int errorCode, String errorMessage) {
		Diagnostics.i("onAdRequestFailed w/code = " + errorCode +  ", w/err = " + errorMessage );
	}
	
	@Override
	public void onAdRequested(AdView adView) { }
	
	@Override
	public void onAdReceived(AdView adView) { }
	
	@Override
	public boolean onAdClicked(AdView adView, String clickurl) { return false; }
	
	@Override
	public void onFullScreenWebViewClosed(AdView adView) { }
};
	
	public void addParam(String key, String value) {
		targetParams.put(key, value);
	}

	/**
	 * convertView is not used: the banner keeps its own row in mView, so the row returned belongs
	 * to this banner rather than to the recycled view.
	 */
	public View getView(View convertView, ViewGroup parent) {
	
		CysarioAds.init(parent.getContext());
		isStoped = false;

		// A paused banner hands back its row without resuming it or notifying the ad view.
		if (isPaused && mView != null) {
			return mView;
		}

		if (mView != null) {
			onResume();
			mAdView.onAddedToListView();
			return mView;
		} else {

			Context context = parent.getContext();
			FrameLayout frame = new FrameLayout(context);
			mView = frame;

			mAdView = new AdView(context);
			mAdView.setAutoHide(false);

			
			if(adType.equals("banner")) 
			{
				
				// Sizes are dp converted to pixels; the 54 dp row leaves 2 dp above and below the
				// centred 50 dp banner.
				int adWidth = getDIP(320);
				int adHeight = getDIP(50);
				
				int relativeLayoutHeight  = getDIP(54);

				RelativeLayout template = new RelativeLayout(context);
				frame.addView(template, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, relativeLayoutHeight));
				mAdView.setPlacementId(placementId);
				mAdView.setBackgroundColor(0);
				mAdView.setListener(listener);
				
				// Center banner in the template
				RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
				adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				template.addView(mAdView, adLayoutParams);
				
			} else 
			{
				mAdView.setPlacementId(placementId);
				mAdView.setBackgroundColor(0);
				mAdView.setListener(listener);

				RelativeLayout template = new RelativeLayout(context);
				RelativeLayout.LayoutParams templateParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.
						LayoutParams.WRAP_CONTENT);
				templateParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				templateParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				// The label sits at the top centre with 8 dp margins, and the 310x260 dp ad is
				// placed below it through the label's id.
				templateParams.topMargin = getDIP(8);
				templateParams.bottomMargin = getDIP(8);

				
				TextView tv1 = new TextView(context);
				tv1.setText("ADVERTISEMENT");
				tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				tv1.setId(R.id.ads_view_id);

				template.addView(tv1, templateParams);

				RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(getDIP(310), getDIP(260));
				adLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				adLayoutParams.addRule(RelativeLayout.BELOW, R.id.ads_view_id);
								
				template.addView(mAdView, adLayoutParams);

				// Extra hidden views added next to the ad
				LinearLayout infoLayout = new LinearLayout(context);
				infoLayout.setOrientation(LinearLayout.VERTICAL);
				FrameLayout imageHolderLayout = new FrameLayout(context);
				infoLayout.addView(imageHolderLayout);

				TextView tv2 = new TextView(context);
				tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				infoLayout.addView(tv2);
				tv2.setVisibility(View.INVISIBLE);

				TextView tv3 = new TextView(context);
				tv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				tv3.setVisibility(View.INVISIBLE);
				infoLayout.addView(tv3);

				TextView tv4 = new TextView(context);
				tv4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				tv4.setVisibility(View.INVISIBLE);
				infoLayout.addView(tv4);

				// Added without layout rules, so infoLayout sits at the template's top left.
				template.addView(infoLayout);
				frame.addView(template, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			
			// A new ad view is resumed at once and flagged so the first onResume does not repeat
			// it.
			mAdView.resume();
			isResumed = true;
		}

		mAdView.onAddedToListView();
		return mView;
	}

private static Double mScale = null;
 
/**
 * Density is read from the system resources on the first call and cached for every banner.
 */
private static double getScale()
{
  if (mScale == null) {
    mScale = (double)Resources.getSystem().getDisplayMetrics().density;
  } 
  return mScale;
}
 
/**
 * Rounds dp times density to whole pixels, e.g. at density 1.5, 50 dp gives 75 and 54 dp gives 81.
 */
public static int getDIP(double pixel)
{
  return (int)Math.round(getScale() * pixel);
}

}
