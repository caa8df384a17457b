/*
 * Passes a WebView ValueCallback result to the wrapped callback at most once, and reports any
 * exception it throws to CrashReporter instead of letting it propagate.
 */
package p.haeg.ads;

import android.webkit.ValueCallback;

public class ValueCallbackWrapper<T> implements ValueCallback<T> {
    public ValueCallback<T> delegate;

    public ValueCallbackWrapper(ValueCallback<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onReceiveValue(T value) {
        try {
            if (delegate != null) {
                delegate.onReceiveValue(value);
            }
        } catch (Exception e) {
            CrashReporter.INSTANCE.reportCrash(e, "saved_exception", ErrorType.SDK_EXCEPTION, "exception", null);
        } finally {
            // Cleared in finally, so a second result, or one arriving after a throw, is dropped.
            delegate = null;
        }
    }
}
