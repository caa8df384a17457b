/*
 * Builds and enqueues a WorkManager job for a worker class through a fluent builder. The with*
 * methods only store settings, and schedule() reads them later, so they must be called before it.
 * schedule() picks a periodic or one-time request, fills its input data through the optional
 * callback, and tags it with the unique name, the tag, the log tag and key=value descriptors
 * before enqueueing it. Periodic work replaces same-named unique work. One-time work is enqueued
 * plainly, optionally after cancelling earlier work by unique name and tag. cancel() finds the
 * work through the unique-name tag.
 */
package com.cysario.baconreader.services.workmanager;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.concurrent.TimeUnit;

public class WorkScheduler {
    public static final String TAG = "Worker";
    public static final String WORKER_LOG_TAG = "WORKER_LOG_TAG";
    private static final String LOG_EXECUTOR = "executor";
    private static final String LOG_UNIQUE_WORK = "work_name";
    private static final String LOG_DELAY_VALUE = "delay";
    private static final String LOG_DELAY_UNIT = "timeunit";
    private static final String LOG_IS_PERIODIC = "periodic";
    private String tag;
    private Class className;
    private TimeUnit timeUnit = TimeUnit.SECONDS;
    /**
     * By default a one-time job runs after 10 seconds unless withDelay changes it.
     */
    private long delay = 10;
    private boolean isRecurring = false;
    private InputDataBuilder inputDataBuilder;
    private String uniqueWork;
    private boolean replaceCurrent;

    public WorkScheduler() {

    }

    /**
     * The unique name and the tag both default to the worker's simple class name, so a class
     * SyncWorker gives "SyncWorker" for both.
     */
    public WorkScheduler(Class clazz) {
        this.className = clazz;
        this.uniqueWork = clazz.getSimpleName();
        this.tag = clazz.getSimpleName();
    }

    public WorkScheduler withTag(String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * The repeat interval is stored in delay and timeUnit, so a later withDelay call changes the
     * interval while the job stays periodic.
     */
    public WorkScheduler withRecurringInterval(long interval, TimeUnit timeUnit) {
        this.isRecurring = true;
        this.delay = interval;
        this.timeUnit = timeUnit;
        return this;
    }

    public WorkScheduler withDelay(long delay, TimeUnit timeUnit) {
        this.delay = delay;
        this.timeUnit = timeUnit;
        return this;
    }

    public WorkScheduler withInputDataBuilder(InputDataBuilder dataBuilder) {
        this.inputDataBuilder = dataBuilder;
        return this;
    }

    public WorkScheduler withUniqueWorkName(String uniqueWorkName) {
        this.uniqueWork = uniqueWorkName;
        return this;
    }

    /**
     * Only read for one-time work, because periodic work always uses the REPLACE policy.
     */
    public WorkScheduler withReplaceCurrent(boolean replaceCurrent) {
        this.replaceCurrent = replaceCurrent;
        return this;
    }

    public void schedule() {
        WorkRequest.Builder builder;
        if (isRecurring) {
            // For periodic requests delay is the repeat interval, and no initial delay is set.
            builder = new PeriodicWorkRequest.Builder(className, delay, timeUnit);
        } else {
            builder = new OneTimeWorkRequest.Builder(className)
                    .setInitialDelay(delay, timeUnit);
        }

        // An empty Data object is still attached when no callback was given.
        Data.Builder dBuilder = new Data.Builder();
        if (inputDataBuilder != null)
            inputDataBuilder.onBuild(dBuilder);

        builder.setInputData(dBuilder.build());
        // The key=value tags record the settings; with the defaults they read "delay=10",
        // "timeunit=SECONDS" and "periodic=false". uniqueWork is added as a plain tag so that
        // cancel() can find the request by tag.
        builder.addTag(uniqueWork)
                .addTag(WORKER_LOG_TAG)
                .addTag(tag)
                .addTag(LOG_EXECUTOR + "=" + className.getSimpleName())
                .addTag(LOG_UNIQUE_WORK + "=" + uniqueWork)
                .addTag(LOG_DELAY_VALUE + "=" + delay)
                .addTag(LOG_DELAY_UNIT + "=" + timeUnit.toString())
                .addTag(LOG_IS_PERIODIC + "=" + isRecurring);
        // pruneWork removes records of finished work from WorkManager before the new request is
        // enqueued.
        WorkManager.getInstance().pruneWork();
        if (isRecurring) {
            // REPLACE cancels any existing periodic job with the same unique name and enqueues
            // this one in its place.
            WorkManager.getInstance().
                    enqueueUniquePeriodicWork(uniqueWork, ExistingPeriodicWorkPolicy.REPLACE,
                            (PeriodicWorkRequest) builder.build());
        } else {
            // Cancels unique work of that name and everything carrying tag, then prunes, so
            // earlier requests do not run alongside the new one.
            if (replaceCurrent) {
                if (uniqueWork != null)
                    WorkManager.getInstance().cancelUniqueWork(uniqueWork);

                WorkManager.getInstance().cancelAllWorkByTag(tag);
                WorkManager.getInstance().pruneWork();
            }
            // A plain enqueue, so without replaceCurrent each call adds another one-time request.
            WorkManager.getInstance().enqueue(builder.build());
        }
    }

    public void cancel() {
        // Covers both periodic and one-time requests, because schedule() gives every request
        // uniqueWork as a tag.
        WorkManager.getInstance().cancelAllWorkByTag(uniqueWork);
    }

    /**
     * Callback that writes key-value pairs into the request's input Data before it is built.
     */
    public interface InputDataBuilder {
        void onBuild(Data.Builder dataBuilder);
    }

    public static class StatusChecker {
        private static StatusChecker self;
        /**
         * Creates the single instance lazily on first call, without synchronization.
         */
        public static StatusChecker get() {
            if (self == null)
                self = new StatusChecker();

            return self;
        }

        private StatusChecker() {

        }

        public void start() {
        }
    }
}
