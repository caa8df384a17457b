/*
 * Runs callables on a thread pool, a scheduled pool or the main looper, and hands each result to a
 * callback on a chosen thread. Every path wraps task.call() the same way: an exception is reported
 * to CrashReporter and the result becomes null. deliver() then posts callback.onResult either to
 * the main poster or to the poster for the looper of the thread that built this executor.
 * execute() and executeOnMain() also call task.runTask() after the call, whether or not it threw.
 */
package p.haeg.ads;

import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
	public final ThreadPoolExecutor executor;
	public final ScheduledExecutorService scheduler;
	public final MainThreadPoster mainHandler = new MainThreadPoster(Looper.getMainLooper());
	/**
	 * Bound to the looper of the constructing thread, so BACKGROUND delivery goes to that thread
	 * rather than to a pool thread.
	 */
	public final MainThreadPoster backgroundHandler = new MainThreadPoster(Looper.myLooper());

	public TaskExecutor() {
		this(10, 20, true, 10);
	}

	public TaskExecutor(int corePoolSize, int maxPoolSize, boolean allowCoreThreadTimeOut, int scheduledCoreSize) {
		// allowCoreThreadTimeOut(true) rejects a keep-alive of zero, so the keep-alive is 1 second
		// whenever timeouts are on. With an unbounded queue, tasks wait once corePoolSize threads
		// are busy instead of the pool growing toward maxPoolSize.
		executor = new ThreadPoolExecutor(
				corePoolSize,
				maxPoolSize,
				allowCoreThreadTimeOut ? 1 : 0,
				TimeUnit.SECONDS,
				new LinkedBlockingQueue<>()
		);
		executor.allowCoreThreadTimeOut(allowCoreThreadTimeOut);
		scheduler = Executors.newScheduledThreadPool(scheduledCoreSize);
	}

	public <R> void scheduleRepeating(TaskCallable<R> task, TaskCallback<R> callback, long initialDelay, TimeUnit unit, boolean repeat, ThreadType threadType) {
		scheduler.schedule(() -> {
			R result = null;
			try {
				result = task.call();
			} catch (Exception e) {
				CrashReporter.INSTANCE.reportCrash(e, "saved_exception", ErrorType.SDK_EXCEPTION, "exception", null);
			}
			// The result is posted before the next run is scheduled, so repeats never overlap.
			// Each repeat starts initialDelay after the previous run finished: for example, a
			// 5-second delay and a 2-second task give runs about 7 seconds apart.
			deliver(callback, result, threadType);
			// Later runs are scheduled again with the same delay and deliver on the background poster
			if (repeat) {
				scheduleRepeating(task, callback, initialDelay, unit, true, ThreadType.BACKGROUND);
			}
		}, initialDelay, unit);
	}

	public <R> ScheduledFuture<?> schedule(TaskCallable<R> task, TaskCallback<R> callback, long delay, TimeUnit unit, ThreadType threadType) {
		return scheduler.schedule(() -> {
			R result = null;
			try {
				result = task.call();
			} catch (Exception e) {
				CrashReporter.INSTANCE.reportCrash(e, "saved_exception", ErrorType.SDK_EXCEPTION, "exception", null);
			}
			deliver(callback, result, threadType);
		}, delay, unit);
	}

	public <R> void execute(TaskCallable<R> task, TaskCallback<R> callback, ThreadType threadType) {
		executor.execute(() -> {
			R result = null;
			try {
				result = task.call();
			} catch (Exception e) {
				CrashReporter.INSTANCE.reportCrash(e, "saved_exception", ErrorType.SDK_EXCEPTION, "exception", null);
			} finally {
				task.runTask();
			}
			deliver(callback, result, threadType);
		});
	}

	public final <R> void deliver(TaskCallback<R> callback, R result, ThreadType threadType) {
		if (callback == null) {
			return;
		}
		switch (threadType) {
			case MAIN:
				mainHandler.post(() -> callback.onResult(result));
				break;
			case BACKGROUND:
				backgroundHandler.post(() -> callback.onResult(result));
				break;
		}
	}

	public void runOnMain(Runnable runnable) {
		mainHandler.post(runnable);
	}

	public void runOnMainDelayed(Runnable runnable, long timeInMillis) {
		mainHandler.postDelayed(runnable, timeInMillis);
	}

	public <R> void executeOnMain(TaskCallable<R> task, TaskCallback<R> callback, ThreadType threadType) {
		mainHandler.post(() -> {
			R result = null;
			try {
				result = task.call();
			} catch (Exception e) {
				CrashReporter.INSTANCE.reportCrash(e, "saved_exception", ErrorType.SDK_EXCEPTION, "exception", null);
			} finally {
				task.runTask();
			}
			deliver(callback, result, threadType);
		});
	}
}
