/*
 * Builds an AdLifecycle from a reporter, a listener, a timeout, an AdInfo and the raw ad object.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.listeners.AHListener;

public interface AdFactory {
    AdLifecycle create(
            AdVerificationReporter parent,
            AHListener listener,
            AdQualityTimeout timeout,
            AdInfo adInfo,
            Object adRef
    );
}
