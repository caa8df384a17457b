/*
 * A Handler on the main looper for ThreadType.MAIN and on the calling thread's looper otherwise.
 * It swallows any exception thrown while dispatching or handling a message, and a send that throws
 * returns false.
 */
package p.haeg.ads;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class SafeHandler extends Handler {

    public SafeHandler(ThreadType threadType) {
        super(threadType == ThreadType.MAIN ? Looper.getMainLooper() : Looper.myLooper());
    }

    @Override
    public void dispatchMessage(Message msg) {
        try {
            super.dispatchMessage(msg);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            super.handleMessage(msg);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
        try {
            return super.sendMessageAtTime(msg, uptimeMillis);
        } catch (Exception ignored) {
            return false;
        }
    }
}
