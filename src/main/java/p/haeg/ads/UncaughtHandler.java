/*
 * Notifies a CrashListener of each uncaught exception, then passes it to the handler that was the
 * default when this object was built, so that handler's usual processing still follows.
 */
package p.haeg.ads;

public class UncaughtHandler implements Thread.UncaughtExceptionHandler {

    public final CrashListener listener;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public interface CrashListener {
        void onUncaught(Throwable ex);

        void onShutdown();
    }

    public UncaughtHandler(CrashListener listener) {
        this.listener = listener;
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        listener.onUncaught(e);
        defaultHandler.uncaughtException(t, e);
    }
}
