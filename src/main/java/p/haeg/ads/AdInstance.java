package p.haeg.ads;

import com.mibefen.sdk.engine.AdResult;
import com.mibefen.sdk.engine.AdStateResult;

/**
 * Lifecycle of one tracked ad. attach takes the ad object untyped.
 */
public interface AdInstance  {
    void start();
    void attach(Object rewardedAd);
    AdResult getResult();
    AdStateResult getStateResult();
    Object getAd();

    void destroy();
    void pause();
}
