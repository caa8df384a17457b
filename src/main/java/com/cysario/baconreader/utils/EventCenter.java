/*
 * Process-wide publish/subscribe keyed by strings. Receivers are held through weak references, so
 * registering does not keep them alive, and collected ones are dropped whenever a set is walked.
 * All registry access goes through static synchronized methods. send() posts each delivery to the
 * main looper, so callbacks run later on the main thread, not inside send.
 */
package com.cysario.baconreader.utils;

import android.os.Handler;

import com.cysario.baconreader.BaconReader;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class EventCenter {
	private static final boolean DEBUG = false;
	private static final String TAG = "EventCenter";
	public final static String EVENT_TOGGLETITLE = "TOGGLE_TITLE";
	public final static String EVENT_DETAIL_CARDMODE = "DETAIL_CARDMODE";
	public final static String EVENT_LINKCHANGED = "LINK_CHANGED";
	public final static String EVENT_LINKDELETED = "LINK_DELETED";
	public final static String EVENT_DETAIL_FULLSCREEN = "DETAIL_FULLSCREEN";

	/**
	 * Maps each event key to its receivers; nothing removes a key once it has been added.
	 */
	private static Map<String, Set<WeakReference<EventReceiver>>> receivers = new HashMap<>();

	/**
	 * Returns a new instance, but all state is static, so every instance shares the same registry.
	 */
	public static EventCenter createAnchorInstance() {
		return new EventCenter();
	}
	// can only register if it doesn't already exist
	public synchronized static void registerReceiver(String key, EventReceiver receiver) {
		try {
			// This counts keys, not receivers: once 991 keys exist, every registration is dropped
			// silently, even one for an existing key.
			if (receivers.size() > 990) {
				// too many event keys registered, ignore the request
				return;
			}
			Set<WeakReference<EventReceiver>> set = receivers.get(key);
			if (set == null) {
				set = new HashSet<>();
				receivers.put(key, set);
			}
			Iterator<WeakReference<EventReceiver>> it = set.iterator();
			// Removes dead references and returns early if an equal receiver is already present,
			// so a receiver appears at most once per key.
			while (it.hasNext()) {
				WeakReference<EventReceiver> ref = it.next();
				EventReceiver r = ref.get();
				if (r == null) it.remove();
				else if (r.equals(receiver)) return;
			}
			// The caller must keep its own strong reference, or the receiver can be collected and
			// never notified.
			WeakReference<EventReceiver> ref = new WeakReference<>(receiver);
			set.add(ref);
		} catch (Exception exc) {
		}
	}

	/**
	 * Removes the receiver from every key and prunes dead entries along the way; emptied sets stay
	 * in the map.
	 */
	public synchronized static void unregisterReceiver(EventReceiver receiver) {
		try {
			Set<String> keys = receivers.keySet();
			for (String key : keys) {
				Set<WeakReference<EventReceiver>> set = receivers.get(key);
				if (set == null) continue;
				Iterator<WeakReference<EventReceiver>> it = set.iterator();
				while (it.hasNext()) {
					WeakReference<EventReceiver> ref = it.next();
					EventReceiver r = ref.get();
					if (r == null || r.equals(receiver)) it.remove();
				}
			}
		} catch (Exception exc) {
		}
	}

	public static synchronized void send(String key, Object obj) {
		Set<WeakReference<EventReceiver>> set = receivers.get(key);
		if (set == null) return;
		Iterator<WeakReference<EventReceiver>> it = set.iterator();
		while (it.hasNext()) {
			WeakReference<EventReceiver> ref = it.next();
			EventReceiver r = ref.get();
			if (r == null) {
				it.remove();
				continue;
			}
			// The lambda captures r strongly, so a receiver stays alive until its posted callback
			// has run; each receiver gets its own post.
			new Handler(BaconReader.getApplication().getMainLooper()).post(() -> r.onNotification(key, obj));
		}
	}

	public interface EventReceiver {
		public void onNotification(String key, Object obj);
	}
}
