package p.haeg.ads;

import com.mibefen.sdk.adapter.AdQualityListener;
import com.mibefen.sdk.adapter.DirectMediationAdNotVerifyReason;
import com.mibefen.sdk.engine.AdBlockReason;
import com.mibefen.sdk.engine.adformat.AdFormat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A decorator for AdQualityListener that adds timeout functionality
 * and provides methods to delegate to other listeners.
 */
public class AdQualityTimeout implements AdQualityListener {

    /**
     * Defaults to DelayTable.defaultAdQualityTimeout when the constructor receives null.
     */
    public final long timeoutMillis;
    public boolean timerActive;
    public AdQualityListener listener;
    public AdQualityListener delegate;
    /**
     * One scheduled timeout per ad object, keyed by that object's equals and hashCode.
     */
    public final Map<Object, ScheduledFuture<?>> pendingTimeouts;
    public Long startTime;

    /**
     * Creates a new AdQualityTimeout with specified timeout duration and wrapped listener
     *
     * @param wrappedListener The listener to delegate events to
     */
    public AdQualityTimeout(AdQualityListener wrappedListener, Long timeoutMillis) {
        this.startTime = null;
        this.timerActive = false;
        this.listener = wrappedListener;
        this.timeoutMillis = timeoutMillis == null ? DelayTable.defaultAdQualityTimeout : timeoutMillis;
        this.pendingTimeouts = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * Starts a timeout for the given ad object
     *
     * @param adObj The ad object to start timeout for
     * @param adFormat The ad format
     */
    public void startTimeout(final Object adObj, final AdFormat adFormat, int osdtq, String osdtqString) {
        // Restarting for the same ad replaces its earlier timeout instead of leaving two
        // scheduled.
        cancelTimeout(adObj);
        startTime = System.currentTimeMillis();
        timerActive = false;
        // When this fires, the ad is reported as not verified with reason TIMEOUT, and currentTime
        // is passed as the process time.
        ScheduledFuture<?> future = AppExecutor.getInstance().scheduleOnBackground(new SafeCallable<>(() -> {
            long currentTime = System.currentTimeMillis();
            onAdNotVerified(adObj, adFormat, DirectMediationAdNotVerifyReason.TIMEOUT, osdtq, osdtqString, currentTime);
            return null;
        }), timeoutMillis, TimeUnit.MILLISECONDS);

        pendingTimeouts.put(adObj, future);
    }

    /**
     * Called when an ad is blocked.
     * Cancels any pending timeout for the ad and delegates to the wrapped listener.
     */
    @Override
    public void onAdBlocked(Object adObj, AdFormat adFormat, AdBlockReason[] blockReasons, String data, int osdtq, String osdtqString, long adProcessTime) {
        cancelTimeout(adObj);
        startTime = null;
        timerActive = false;
        if (listener != null) {
            listener.onAdBlocked(adObj, adFormat, blockReasons, data, osdtq, osdtqString, adProcessTime);
        }
        if (delegate != null) {
            // The delegate receives this as onAdBlockedOnDisplay.
            delegate.onAdBlockedOnDisplay(adObj, adFormat, blockReasons, data, osdtq, osdtqString, adProcessTime);
        }
    }

    /**
     * Called when an ad is blocked on display.
     * Cancels any pending timeout for the ad and delegates to the wrapped listener.
     */
    @Override
    public void onAdBlockedOnDisplay(Object adObj, AdFormat adFormat, AdBlockReason[] blockReasons, String data, int osdtq, String osdtqString, long adProcessTime) {
        cancelTimeout(adObj);
        startTime = null;
        timerActive = false;
        if (listener != null) {
            listener.onAdBlockedOnDisplay(adObj, adFormat, blockReasons, data, osdtq, osdtqString, adProcessTime);
        }
        if (delegate != null) {
            delegate.onAdBlockedOnDisplay(adObj, adFormat, blockReasons, data, osdtq, osdtqString, adProcessTime);
        }
    }

    /**
     * Called when an ad is not verified.
     * Cancels any pending timeout for the ad and delegates to the wrapped listener.
     */
    @Override
    public void onAdNotVerified(Object adObj, AdFormat adFormat, DirectMediationAdNotVerifyReason reason, int code, String reasonStr, long adProcessTime) {
        // Only the wrapped listener is told. The delegate is not called, and timerActive keeps its
        // value.
        cancelTimeout(adObj);
        startTime = null;
        if (listener != null) {
            listener.onAdNotVerified(adObj, adFormat, reason, code, reasonStr, adProcessTime);
        }
    }

    /**
     * Called when an ad is verified.
     * Cancels any pending timeout for the ad and delegates to the wrapped listener.
     */
    @Override
    public void onAdVerified(Object adObj, AdFormat adFormat, int osdtq, String osdtqString, long adProcessTime) {
        cancelTimeout(adObj);
        startTime = null;
        timerActive = false;
        if (listener != null) {
            listener.onAdVerified(adObj, adFormat, osdtq, osdtqString, adProcessTime);
        }
        if (delegate != null) {
            delegate.onAdVerified(adObj, adFormat, osdtq, osdtqString, adProcessTime);
        }
    }

    /**
     * Sets a delegate listener that receives the verified and blocked callbacks
     * and cancels any pending timeout for the given ad object
     *
     * @param delegate The delegate listener
     * @param adObj The ad object whose timeout is cancelled
     */
    public void setDelegate(Object adObj, AdQualityListener delegate) {
        // Marks the timer active and drops this ad's pending timeout, so it will not fire as
        // TIMEOUT.
        this.delegate = delegate;
        timerActive = true;
        cancelTimeout(adObj);
    }

    /**
     * Cancels any pending timeout for the given ad object
     */
    public final void cancelTimeout(Object adObj) {
        ScheduledFuture<?> future = adObj != null ? pendingTimeouts.remove(adObj) : null;
        if (future != null) {
            // cancel(false) lets a timeout that is already running finish. Only one that has not
            // started is stopped.
            future.cancel(false);
        }
    }

    /**
     * Release all resources held by this timeout handler
     */
    public void release() {
        // Timeouts are cancelled before the listeners are cleared.
        cancelAllTimeouts();
        if (listener != null) {
            listener = null;
        }
        if (delegate != null) {
            delegate = null;
        }
    }

    /**
     * Cancels all pending timeouts
     */
    public final void cancelAllTimeouts() {
        synchronized (pendingTimeouts) {
            for (Map.Entry<Object, ScheduledFuture<?>> entry : pendingTimeouts.entrySet()) {
                // Unlike cancelTimeout, this interrupts timeouts that are already running.
                entry.getValue().cancel(true);
            }
            pendingTimeouts.clear();
        }
    }
}
