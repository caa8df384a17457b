package com.cysario.baconreader;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * Retrofit 2.9 picks its platform once, by System.getProperty("java.vm.name") being "Dalvik": on a device that
 * platform's callback executor is the main looper, so the app's Retrofit callbacks (block/unblock, consent, media
 * hosts: toasts, buttons, list rows) run on the main thread. The test JVM's name is set by HotSpot (-Djava.vm.name is
 * overridden), so Retrofit takes its plain-JVM platform, which calls back on OkHttp's own thread, where the first
 * Toast throws and the rest of the callback is lost. Here Retrofit gets the device's executor (what the Android
 * platform's main-thread executor does). Registered for every test in robolectric.properties.
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {
	@Implementation
	protected Executor defaultCallbackExecutor() {
		Handler main = new Handler(Looper.getMainLooper());
		return main::post;
	}
}
