/*
 * Process-wide singleton that hands every task to one shared TaskExecutor, choosing the thread
 * type (main or background), an optional callback and, for the scheduled variants, a delay. It
 * keeps no other state, so all queuing and threading behaviour lives in TaskExecutor.
 */
package p.haeg.ads;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AppExecutor {

    public static final Object instanceLock = new Object();

    public static volatile AppExecutor instance;

    public final TaskExecutor executor = new TaskExecutor();

    /**
     * Double-checked locking: once the instance is set, the volatile read skips the lock, and the
     * second null check inside instanceLock stops two racing first callers from building two
     * executors.
     */
    public static AppExecutor getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new AppExecutor();
                }
            }
        }
        return instance;
    }

    public TaskExecutor getExecutor() {
        return executor;
    }

    public <T> void runOnMain(final SafeCallable<T> task) {
        executor.executeOnMain(task, null, ThreadType.MAIN);
    }

    public <T> ScheduledFuture<?> scheduleOnBackground(final SafeCallable<T> task, long delayTime, final TimeUnit timeUnit) {
        return executor.schedule(task, null, delayTime, timeUnit, ThreadType.BACKGROUND);
    }

    public <T> void runOnBackground(final SafeCallable<T> task) {
        executor.execute(task, null, ThreadType.BACKGROUND);
    }

    /**
     * Takes a plain Runnable and uses TaskExecutor.runOnMain, not the SafeCallable path that
     * runOnMain above uses.
     */
    public void execute(Runnable task) {
        executor.runOnMain(task);
    }

    public void executeDelayed(Runnable task, long delayMs) {
        executor.runOnMainDelayed(task, delayMs);
    }

    public <T> void runWithCallback(final SafeCallable<T> task, TaskCallback<T> callback) {
        executor.execute(task, callback, ThreadType.BACKGROUND);
    }

    public <T> void runWithTimeout(final SafeCallable<T> task, long timeoutMs, TimeUnit unit) {
        executor.scheduleRepeating(task, null, timeoutMs, unit, false, ThreadType.BACKGROUND);
    }


}
