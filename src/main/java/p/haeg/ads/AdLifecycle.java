/*
 * Contract for a tracked ad session: start, pause, stop and destroy it, attach or detach mediated
 * ad objects, and report its state and SDK.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdSdk;
import com.mibefen.sdk.engine.AdStateResult;

public interface AdLifecycle {
    void start();

    void pause();

    void onStop();

    void destroy();

    void attach(Object mediatedAd);

    void detach(Object mediatedAd);

    AdStateResult getState();

    AdSdk getSdk();
}
