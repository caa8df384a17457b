/*
 * Base for wrappers that tie one ad object, held weakly, to a listener, a format, a reporter and
 * an optional lifecycle adapter. State queries and teardown steps go through that adapter, and
 * each call on it is skipped when the field is null. Subclasses supply the ad object and the
 * resume and release hooks, and getAd simply forwards to getAdObject. release calls start on the
 * adapter and clears it through releaseAdapter, then drops the listener and empties the ad
 * reference.
 */
package p.haeg.ads;

import com.mibefen.sdk.engine.AdResult;
import com.mibefen.sdk.engine.AdStateResult;
import com.mibefen.sdk.engine.MibeFen;
import com.mibefen.sdk.engine.adformat.AdFormat;
import com.mibefen.sdk.engine.listeners.AHListener;

import java.lang.ref.WeakReference;

/**
 * AbstractAdWrapper provides a base implementation for ad wrappers,
 * concrete subclasses must implement the abstract methods to handle specific ad formats.
 */
public abstract class AbstractAdWrapper<T> implements AdInstance {

    public final AdVerificationReporter parent;

    public AdLifecycle currentAdapter;
    public AHListener listener;
    /**
     * Weak, so the wrapper does not keep the ad alive; after release or collection, get returns
     * null.
     */
    public WeakReference<T> adRef;
    public AdFormat adFormat;

    // Abstract methods to be implemented by subclasses
    public abstract void resumeAdState();

    public abstract void releaseResources();

    abstract public Object getAdObject();

    public AbstractAdWrapper(AdVerificationReporter parent
            , AHListener listener
            , T adRef
            , AdFormat adFormat
    ) {
        this.parent = parent;
        this.listener = listener;
        this.adRef = new WeakReference<>(adRef);
        this.adFormat = adFormat;
    }

    @Override
    public void attach(Object rootView) {

    }

    @Override
    public void release() {
        releaseAdapter();
        listener = null;
        adRef.clear();
    }

    @Override
    public AdResult getResult() {
        return new AdResult(AdStateResult.UNKNOWN);
    }

    @Override
    public AdStateResult getState() {
        // Reports UNKNOWN when no adapter is set, including after releaseAdapter has cleared it.
        return currentAdapter != null ? currentAdapter.getState() : AdStateResult.UNKNOWN;
    }

    @Override
    public Object getAd() {
        return getAdObject();
    }

    @Override
    public void destroyAdapter() {
        if (currentAdapter != null) {
            currentAdapter.destroy();
        }
    }

    @Override
    public void resume() {
        // The subclass hook runs before the adapter is told, and the adapter call is skipped when
        // none is set.
        resumeAdState();
        if (currentAdapter != null) {
            currentAdapter.pause();
        }
    }

    public void releaseAdapter() {
        if (currentAdapter != null) {
            // The adapter gets its start call before the field is cleared, so a second call finds
            // null and does nothing.
            currentAdapter.start();
            currentAdapter = null;
        }
    }

    public void destroy() {
        releaseResources();
        // releaseResources always runs; resumeAdState runs only when MibeFen is initialized.
        if (MibeFen.isInitialized()) {
            resumeAdState();
        }
    }
}
