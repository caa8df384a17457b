/*
 * Runs a wrapped task once, reporting exceptions other than IllegalStateException to CrashReporter
 * and swallowing anything else thrown; the task is then cleared, so a second run reports a
 * NullPointerException.
 */
package p.haeg.ads;

public class SafeRunnable implements Runnable {

    public Runnable task;

    public SafeRunnable(Runnable runnable) {
        this.task = runnable;
    }

    @Override
    public void run() {
        try {
            task.run();
        } catch (Exception e) {
            if (!(e instanceof IllegalStateException)) {
                CrashReporter.INSTANCE.reportCrash(e, "saved_exception", ErrorType.SDK_EXCEPTION, "exception", null);
            }
        } catch (Throwable ignored) {
        } finally {
            task = null;
        }
    }
}
