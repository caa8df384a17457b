/*
 * Runs background work on a pool of three threads whose queue is a BlockingStack, so the most
 * recently added work starts first. A Task wraps runTask: the pool runs it, Tasks.add hands the
 * Future back to it, and when the work ends or fails it passes the result or error message to an
 * OnCompleteListener. When the Task was built with an Activity, that delivery is posted to the UI
 * thread. Cancellation sets a flag and cancels the stored Future, whichever of cancel and
 * setFuture comes second. NestedListener forwards all three callbacks to another listener and
 * copies its completeIfFinishing flag.
 */
package com.cysario.baconreader.connectivity;

import android.app.Activity;
import android.content.Context;

import com.cysario.baconreader.utils.Utils;

import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Tasks {
	public static final int THREAD_COUNT = 3;

	private static final String TAG = "Tasks";
	private static Tasks self;
	private ThreadPoolExecutor executor;

	/**
	 * Core and maximum size are both THREAD_COUNT and the stack is unbounded, so the pool never
	 * grows past three threads and extra work waits in the queue.
	 */
	private Tasks() {
		executor = new ThreadPoolExecutor(THREAD_COUNT, THREAD_COUNT,
				0L, TimeUnit.MILLISECONDS, new BlockingStack<Runnable>());
	}

	public static Tasks inst() {
		if (self == null)
			self = new Tasks();

		return self;
	}

	/**
	 * submit wraps the task in a Future, which is handed back so cancel can interrupt it;
	 * setFuture also cancels at once if cancel already ran.
	 */
	public void add(Task<?> task) {
		task.setFuture(executor.submit(task));
	}

	public void add(Runnable runnable) {
		executor.submit(runnable);
	}

	/**
	 * Interrupts running work and drops queued work; the executor is cleared but the instance is
	 * kept, so add must not be called after this.
	 */
	public void onDestroy() {
		executor.shutdownNow();
		executor = null;
	}

	public static class NestedListener<T> extends OnCompleteListener<T> {

		private final OnCompleteListener<T> next;

		public NestedListener(OnCompleteListener<T> other) {
			super(other.completeIfFinishing);
			next = other;
		}

		@Override
		public void processInBackground(T result) {
			next.processInBackground(result);
		}

		@Override
		public void onComplete(T result) {
			next.onComplete(result);
		}

		@Override
		public void onCancel(String error) {
			next.onCancel(error);
		}
	}

	public static abstract class OnCompleteListener<T> {

		/**
		 * When true, the UI-thread path still delivers onComplete or onCancel even though the
		 * Activity is finishing.
		 */
		protected final boolean completeIfFinishing;

		public OnCompleteListener() {
			completeIfFinishing = false;
		}

		public OnCompleteListener(boolean completeIfFinishing) {
			this.completeIfFinishing = completeIfFinishing;
		}

		/**
		 * Runs on the worker thread with the result, before onComplete, for work that should stay
		 * off the UI thread.
		 */
		public void processInBackground(T result) {
		}

		public abstract void onComplete(T result);
		public abstract void onCancel(String errorOrNull);

	}

	public static abstract class Task<T> implements Runnable {
		/**
		 * Written by cancel from any thread and read by the worker in run, hence volatile, like
		 * the Future below.
		 */
		private volatile boolean isCanceled = false;
		private volatile Future<?> future;
		/**
		 * Set only when the context is an Activity; when it is set, results are delivered on the
		 * UI thread.
		 */
		private Activity activity;
		private OnCompleteListener<T> onCompleteListener;

		public Task(){}

		public Task(Context context, OnCompleteListener<T> onCompleteListener) {
			if (context instanceof Activity)
				activity = (Activity)context;
			
			this.onCompleteListener = onCompleteListener;
		}

		public abstract T runTask() throws IOException;

		public void cancel() {
			isCanceled = true;
			onCancel();
		}

		public void setFuture(Future<?> future) {
			this.future = future;
			onCancel();
		}

		@Override
		public void run() {
			try {
				// Work cancelled before it starts skips runTask; onCancel here acts only if a
				// Future is already stored.
				if (isCanceled) {
					onCancel();
					return;
				}

				final T result = runTask();
				if (onCompleteListener != null) {
					onCompleteListener.processInBackground(result);

					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								final Activity act = activity;
								final OnCompleteListener<T> listener = onCompleteListener;
								if (act == null || listener == null)
									return;

								// Delivery is skipped for a finishing Activity unless the listener
								// opted in, but the references are cleared either way.
								if (!act.isFinishing() || listener.completeIfFinishing)
									listener.onComplete(result);

								onDestroy();
							}					
						});
					} else {
						onCompleteListener.onComplete(result);
						onDestroy();
					}
				} else {
					onDestroy();
				}

			} catch (final Throwable t) {
				// IOExceptions are logged as warnings and every other throwable as an error.
				if (IOException.class.isAssignableFrom(t.getClass()))
					Utils.logWarning(TAG, t);
				else 
					Utils.logError(TAG, t, null);

				// The UI thread is used only while the Activity is still alive; otherwise the
				// listener gets the message on this worker thread.
				if (onCompleteListener != null && activity != null && !activity.isFinishing()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final Activity act = activity;
							final OnCompleteListener<T> listener = onCompleteListener;
							if (act == null || listener == null)
								return;

							if (!act.isFinishing() || listener.completeIfFinishing)
								listener.onCancel(t.getMessage());

							onDestroy();
						}
					});
				} else {
					if (onCompleteListener != null) {
						onCompleteListener.onCancel(t.getMessage());
					}

					onDestroy();
				}
			}
		}

		/**
		 * Synchronized so that cancel and setFuture, called from different threads, check the flag
		 * and the Future together. It acts only once both are set, and onDestroy then nulls the
		 * Future, so a second call does nothing.
		 */
		private synchronized void onCancel() {
			if (isCanceled && future != null) {
				future.cancel(true);
				if (onCompleteListener != null)
					onCompleteListener.onCancel(null);
				onDestroy();
			}
		}

		/**
		 * Drops the Future, listener and Activity so the finished task holds no reference to them.
		 */
		private void onDestroy() {
			future = null;
			onCompleteListener = null;
			activity = null;
		}
	}
}
