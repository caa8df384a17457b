/*
 * Posts runnables to a looper's handler, wraps each one in SafeRunnable, and turns posting
 * failures into a false result.
 */
package p.haeg.ads;

import android.os.Handler;
import android.os.Looper;

public class MainThreadPoster {
    public final Handler handler;
    
    public MainThreadPoster(Looper looper) {
        this.handler = new Handler(looper);
    }
    
    public boolean post(Runnable runnable) {
        try {
            return handler.post(new SafeRunnable(runnable));
        } catch (Exception e) {
            // An ordinary exception is reported to the crash reporter, and the method then falls
            // through to return false.
            CrashReporter.INSTANCE.reportCrash(e, "saved_exception", ErrorType.SDK_EXCEPTION, "exception", null);
        } catch (NoClassDefFoundError e) {
            return false;
        }
        return false;
    }
    
    public boolean postDelayed(Runnable runnable, long delayMillis) {
        try {
            return handler.postDelayed(new SafeRunnable(runnable), delayMillis);
        } catch (Exception e) {
            CrashReporter.INSTANCE.reportCrash(e, "saved_exception", ErrorType.SDK_EXCEPTION, "exception", null);
        } catch (NoClassDefFoundError e) {
            return false;
        }
        return false;
    }
}
