/*
 * Singleton that sends ad network requests on the background executor and keeps early or failed
 * ones for retry. A request made before initialization, or one that fails with a retryable error,
 * goes into the shared pendingRequests map under a random UUID. retryTask copies that map and
 * resends each entry that can still retry, staggered in time. At or below API level 21
 * initialization waits for the Play Services security provider, while newer devices are ready at
 * construction.
 */
package p.haeg.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.mibefen.sdk.engine.MibeFen;
import com.google.android.gms.security.ProviderInstaller;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

public class RequestManager {

	/**
	 * Guards pendingRequests. That map is static, so this lock covers every instance.
	 */
	public static final Object lock = new Object();

	public static volatile RequestManager instance;
	public final AtomicBoolean initialized = new AtomicBoolean(false);

	/**
	 * The map is copied under the lock and sent outside it. Example: three retryable entries are
	 * scheduled at 500, 750 and 1000 ms. Entries that can no longer retry stay in the map.
	 */
	public final SafeCallable<Object> retryTask = new SafeCallable<>(() -> {
		Map<UUID, RetryableAdRequest<?>> tmp = new HashMap<>();

		synchronized (lock) {
			tmp.putAll(pendingRequests);
		}

		int delay = 0;

		for (Map.Entry<UUID, RetryableAdRequest<?>> entry : tmp.entrySet()) {
			if (entry.getValue().canRetry()) {
				executeRequest(entry.getValue(), delay + 500, TimeUnit.MILLISECONDS, false, entry.getKey());
				delay += 250;
			}
		}

		return null;
	});

	public static final Map<UUID, RetryableAdRequest<?>> pendingRequests = new HashMap<>();

	public RequestManager() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
			installTlsProvider(MibeFen.getContext());
		} else {
			initialized.set(true);
		}
		scheduleRetries();
	}

	public final void installTlsProvider(Context context) {
		try {
			SSLContext.getInstance("TLSv1.2");
		} catch (NoSuchAlgorithmException e) {
			//does nothing
		}

		// The install is asynchronous, so until onProviderInstalled fires, requestAd only queues.
		// On failure initialized stays false, and every later request keeps being queued.
		ProviderInstaller.installIfNeededAsync(context.getApplicationContext(), new ProviderInstaller.ProviderInstallListener() {

			@Override
			public void onProviderInstalled() {
				initialized.set(true);
				// Runs retryTask 1 ms after install so that requests queued during the install are
				// sent.
				AppExecutor.getInstance().getExecutor().scheduleRepeating(retryTask, null, 1, TimeUnit.MILLISECONDS, false, ThreadType.BACKGROUND);
			}

			@Override
			public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
				AdLogger.ignoreFlag("Provider install failed (" + errorCode + ") : SSL Problems may occurs", true);
			}
		});
	}

	public <T> void requestAd(RetryableAdRequest<T> requestTask) {
		if (!initialized.get()) {
			queuePending(requestTask);
		} else {
			NetworkRequest<T> request = requestTask.buildRequest();

			AppExecutor.getInstance().getExecutor().execute(new HttpRequestTask<>(request, requestTask.getType()), (response) -> {
				// A missing response counts as an attempt, is queued, and is reported with code
				// 10000.
				if (response == null) {
					requestTask.incrementAttempts();
					queuePending(requestTask);
					request.getCallback().onError(request.getUrl(), 10000, "From some reason no Http Response");
				} else {
					if (response.isSuccess()) {
						request.getCallback().onSuccess(response.getBody(), request.getUrl(), response.getResult());
						request.clearCallback();
						requestTask.clearCallback();
					} else {
						request.getCallback().onError(request.getUrl(), response.getStatusCode(), response.getBody());
						// Bad-request errors are never retried. Other failures are queued only
						// while canRetry holds.
						if (!response.isBadRequestError() && requestTask.canRetry()) {
							requestTask.incrementAttempts();
							queuePending(requestTask);
						} else {
							request.clearCallback();
							requestTask.clearCallback();
						}
					}
				}
			}, ThreadType.BACKGROUND);
		}
	}

	/**
	 * Double-checked locking: the volatile field makes the fully built instance visible to other
	 * threads.
	 */
	public static RequestManager getInstance() {
		if (instance == null) {
			synchronized (RequestManager.class) {
				if (instance == null) {
					instance = new RequestManager();
				}
			}
		}
		return instance;
	}

	public final void scheduleRetries() {
		AppExecutor.getInstance().getExecutor().scheduleRepeating(retryTask, response -> {
		}, 1L, TimeUnit.MINUTES,
				true, ThreadType.BACKGROUND);
	}

	/**
	 * Called from retryTask with the entry's UUID. Unlike requestAd, a null response neither
	 * counts an attempt nor requeues. Success removes the entry. When repeatUse is true, callbacks
	 * are kept.
	 */
	public <T> void executeRequest(RetryableAdRequest<T> requestTask, long delay, TimeUnit timeUnit, boolean repeatUse, UUID uuid) {
		NetworkRequest<T> request = requestTask.buildRequest();

		AppExecutor.getInstance().getExecutor().scheduleRepeating(new HttpRequestTask<>(request, requestTask.getType()), (response) -> {
			if (response == null) {
				request.getCallback().onError(request.getUrl(), 10000, "From some reason no Http Response");
				if (!repeatUse) {
					request.clearCallback();
					requestTask.clearCallback();
				}
			} else {
				if (response.isSuccess()) {
					removePending(uuid);
					request.getCallback().onSuccess(response.getBody(), request.getUrl(), response.getResult());
					if (!repeatUse) {
						request.clearCallback();
						requestTask.clearCallback();
					}
				} else {
					request.getCallback().onError(request.getUrl(), response.getStatusCode(), response.getBody());
					if (!response.isBadRequestError() && requestTask.canRetry()) {
						requestTask.incrementAttempts();
						// queuePending stores only when isFirstAttempt holds; otherwise the entry
						// under uuid stays in the map for the next retryTask run.
						queuePending(requestTask);
					} else {
						if (!repeatUse) {
							request.clearCallback();
							requestTask.clearCallback();
						}
						removePending(uuid);
					}
				}
			}
		}, delay, timeUnit, repeatUse, ThreadType.BACKGROUND);
	}

	public final void removePending(UUID uuid) {
		if (uuid != null) {
			synchronized (lock) {
				pendingRequests.remove(uuid);
			}
		}
	}

	/**
	 * Each stored request gets a new random UUID, and that key is what executeRequest later
	 * removes.
	 */
	public final <T> void queuePending(RetryableAdRequest<T> requestTask) {
		synchronized (lock) {
			if (requestTask.isFirstAttempt()) {
				pendingRequests.put(UUID.randomUUID(), requestTask);
			}
		}
	}

}
