/*
 * Wraps Chartboost rewarded ads for verification. It hands the base wrapper the REWARDED format,
 * the CHARTBOOST SDK and a new ChartboostAdapterFactory, and locates the activity that shows the
 * ad.
 */
package p.haeg.ads;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;
import com.chartboost.sdk.CBImpressionActivity;

public class ChartboostRewardedAdapter extends BaseAdWrapper {

    public ChartboostRewardedAdapter(@NonNull AdVerificationReporter holder,
                                     @NonNull AHListener listener,
                                     @NonNull AdQualityTimeout builtInBlockListConfig,
                                     @NonNull AdInfo adInfo) {
        super(AdFormat.REWARDED, AdSdk.CHARTBOOST, new ChartboostAdapterFactory(), listener, holder, builtInBlockListConfig, adInfo);
    }

    @Nullable
    @Override
    public Activity findActivity(@Nullable Object object) {
        try {
            if (!AppUtils.isClassPresent("com.chartboost.sdk.CBImpressionActivity")) {
                return null;
            }
            if (object instanceof CBImpressionActivity) {
                return (CBImpressionActivity) object;
            }
            return (CBImpressionActivity) ReflectionUtils.getCurrentActivity();
        } catch (ClassCastException ignored) {
            return null;
        }
    }

    @NonNull
    @Override
    public AdSdk getSdk() {
        return AdSdk.CHARTBOOST;
    }

}
