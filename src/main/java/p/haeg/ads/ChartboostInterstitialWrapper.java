/*
 * Supplies BaseAdWrapper with ChartboostInterstitialAdFactory and finds the Activity as a
 * CBImpressionActivity, either the container itself or the current activity. If that class is not
 * on the classpath, or the current activity is another type, the result is null and no inner ad is
 * created.
 */
package p.haeg.ads;

import android.app.Activity;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.chartboost.sdk.CBImpressionActivity;

public class ChartboostInterstitialWrapper extends BaseAdWrapper {

    public ChartboostInterstitialWrapper(AdVerificationReporter parent, AHListener adListener, AdQualityTimeout adCallback, AdInfo adContext) {
        // The reporter comes after the listener in the superclass argument list, unlike this
        // constructor's parameter order.
        super(AdFormat.INTERSTITIAL, AdSdk.CHARTBOOST, new ChartboostInterstitialAdFactory(), adListener, parent, adCallback, adContext);
    }

    @Override
    public Activity findActivity(Object adWrapper) {
        try {
            if (!AppUtils.isClassPresent("com.chartboost.sdk.CBImpressionActivity")) {
                return null;
            }

            if (adWrapper instanceof CBImpressionActivity){
                return ((Activity)adWrapper);
            } else {
                // A current activity of another type makes the cast throw, and the catch turns
                // that into null; a null current activity also gives null.
                return ((CBImpressionActivity)ReflectionUtils.getCurrentActivity());
            }
        } catch (ClassCastException e) {
            return null;
        }
    }

    @Override
    public AdSdk getSdk() {
        return AdSdk.CHARTBOOST;
    }
}
