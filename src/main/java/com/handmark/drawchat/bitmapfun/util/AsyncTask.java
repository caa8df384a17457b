/*
 * Holds one shared executor with five core threads and at most 128. Extra threads start only once
 * the ten-slot queue is full, and idle extra threads end after one second. New work is refused
 * once every thread is busy and the queue is full.
 */
package com.handmark.drawchat.bitmapfun.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The bitmapfun task helpers; callers use its shared thread pool for android.os.AsyncTask work.
 */
public abstract class AsyncTask<Params, Progress, Result> {
	private static final int CORE_POOL_SIZE = 5;
	private static final int MAXIMUM_POOL_SIZE = 128;
	private static final int KEEP_ALIVE_SECONDS = 1;

	public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
			KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(10));
}
