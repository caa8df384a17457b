/*
 * Contract for a wrapped ad: attach or release an ad object, read its result and state, destroy or
 * resume.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdResult;
import com.mibefen.sdk.engine.AdStateResult;

public interface AdInstance  {
    void release();
    void attach(Object rewardedAd);
    AdResult getResult();
    AdStateResult getState();
    Object getAd();

    void destroyAdapter();
    void resume();
}
