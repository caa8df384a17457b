package com.cysario.baconreader;

import com.cysario.baconreader.connectivity.Tasks;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * Test listener that waits for a task's outcome. Given a non-Activity context, Tasks delivers on
 * its worker thread, so the test thread can block here.
 */
public class TaskResult<T> extends Tasks.OnCompleteListener<T> {
	private final CountDownLatch done = new CountDownLatch(1);
	public volatile T value;
	public volatile String error;
	public volatile boolean completed;

	@Override
	public void onComplete(T result) {
		value = result;
		completed = true;
		done.countDown();
	}

	@Override
	public void onCancel(String errorOrNull) {
		error = errorOrNull;
		done.countDown();
	}

	public TaskResult<T> await() throws InterruptedException {
		assertTrue("no answer within 30 s", done.await(30, TimeUnit.SECONDS));
		return this;
	}

	/**
	 * Robolectric ends each test with Application.onTerminate, which shuts the shared Tasks pool
	 * down for good; a test that queues tasks starts with a new one.
	 */
	public static void freshTasks() throws Exception {
		Field self = Tasks.class.getDeclaredField("self");
		self.setAccessible(true);
		self.set(null, null);
	}
}
