/*
 * Collects URL strings from an ad object by reading its fields with reflection. The walk is
 * bounded by a depth cap and by a visited cache created with capacity 2000. collectUrls recurses
 * through proxies, small collections, small maps and other plain objects, and reads URLs from
 * strings, string arrays, JSON objects, image and video views and weakly held strings. The async
 * variants run the same scan on the app executor and pass the resulting set to a callback. An
 * error on one field skips that field, while an error that escapes the walk returns an empty set.
 */
package p.haeg.ads;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class UrlScanner {

    public static void scanAsync(Object rawAd, TaskCallback<Set<String>> callback) {
        // The scan is wrapped in a SafeCallable, and its result set reaches callback through the
        // executor.
        AppExecutor.getInstance().runWithCallback(new SafeCallable(() -> scanUrls(rawAd)), callback);
    }

    public static void scanAsyncWithLimit(Object rawAd, Integer maxDepth, TaskCallback<Set<String>> callback) {
        AppExecutor.getInstance().runWithCallback(new SafeCallable(() -> scanUrlsWithLimit(rawAd, maxDepth)), callback);
    }

    public static Set<String> scanUrls(Object rawAd) {
        // The default depth cap is 50.
        return scanUrlsWithLimit(rawAd, 50);
    }

    public static Set<String> scanUrlsWithLimit(Object rawAd, Integer maxDepth) {
        // A null root yields an empty set.
        if (rawAd == null) return new HashSet<>();
        // The visited cache is created for each scan and cleared in finally, whether the walk
        // returns or throws.
        BoundedLruCache<Object> visited = new BoundedLruCache<>(2000);
        try {
            // maxDepth is unboxed here, so a null Integer throws inside the try and the method
            // returns an empty set.
            return collectUrls(rawAd, visited, new HashSet<>(), 0, maxDepth);
        } catch (Exception ignored) {
        } finally {
            visited.clear();
        }
        return new HashSet<>();
    }

    public static Set<String> collectUrls(Object obj, BoundedLruCache<Object> cache, HashSet<String> collection, int currentDepth, int maxDepth) {
        // Depth starts at 0 for the root, so with a maxDepth of 50, fields are read on levels 0
        // through 50 (51 levels) before recursion stops.
        if (currentDepth > maxDepth) {
            return collection;
        }

        // The last flag differs between the root at depth 0 and every deeper level.
        Field[] fields = ReflectionUtils.getAllFields(obj, false, ReflectionUtils.isPositive(currentDepth));
        if (fields.length < 1) return collection;
        for (Field field : fields) {
            try {
                Object value = ReflectionUtils.getFieldValue(obj, field);
                if (value == null) continue;

                // URI values are added through toString, with no validity or cache check.
                if (value instanceof URI) {
                    collection.add(value.toString());
                } else if (!AppUtils.isUnknownType(value.getClass(), String.class)
                        && !ReflectionUtils.isAndroidComponent(value)
                        && !cache.contains(value)) {

                    // A valid URL string is kept whole and ends handling of that field. Any other
                    // string has its embedded URLs extracted, then continues down the chain below;
                    // because it matches no typed branch, it reaches the final else, which caches
                    // it and walks its fields one level deeper.
                    if (value instanceof String) {
                        String str = (String) value;
                        if (URLUtil.isValidUrl(str)) {
                            collection.add(str);
                            continue;
                        } else {
                            collection.addAll(AppUtils.extractUrls(str));
                        }
                    }

                    // For a dynamic proxy, the invocation handler is walked instead of the proxy,
                    // and the proxy itself is not cached.
                    if (value instanceof Proxy) {
                        InvocationHandler handler = Proxy.getInvocationHandler(value);
                        collectUrls(handler, cache, collection, currentDepth + 1, maxDepth);
                    } else if (value instanceof Collection<?>) {
                        // Collections larger than 30 are only marked as visited, so a list of 31
                        // URLs contributes nothing.
                        if (((Collection<?>) value).size() > 30) {
                            cache.put(value);
                        } else {
                            for (Object item : (Collection<?>) value) {
                                if (item == null) continue;
                                // The collection is cached inside the loop, so an empty
                                // collection, or one holding only nulls, is never marked as
                                // visited.
                                cache.put(value);
                                collectUrls(item, cache, collection, currentDepth + 1, maxDepth);
                            }
                        }
                    } else if (value instanceof Map<?, ?>) {
                        if (((Map<?, ?>) value).size() > 30) {
                            cache.put(value);
                        } else {
                            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                                // An entry with a null key or a null value is skipped entirely, so
                                // neither of its sides is searched.
                                if (entry.getKey() == null || entry.getValue() == null) continue;
                                cache.put(value);
                                collectUrls(entry.getKey(), cache, collection, currentDepth + 1, maxDepth);
                                collectUrls(entry.getValue(), cache, collection, currentDepth + 1, maxDepth);
                            }
                        }
                    } else if (value instanceof String[]) {
                        // String arrays use the same cut-off of 30. Their items are tested
                        // directly rather than recursed into, and the array is not cached when it
                        // is searched.
                        if (((Object[]) value).length > 30) {
                            cache.put(value);
                        } else {
                            for (String item : ((String[]) value)) {
                                if (URLUtil.isValidUrl(item)) {
                                    collection.add(item);
                                } else if (!TextUtils.isEmpty(item)) {
                                    collection.addAll(AppUtils.extractUrls(item));
                                }
                            }
                        }
                    } else if (value instanceof JSONObject) {
                        // Every string gathered from the JSON object is tested, and the JSONObject
                        // itself is not cached.
                        for (String url : JsonUtils.collectStrings((JSONObject) value)) {
                            if (URLUtil.isValidUrl(url)) {
                                collection.add(url);
                            } else {
                                collection.addAll(AppUtils.extractUrls(url));
                            }
                        }
                    } else if (value instanceof ImageView) {
                        // Image and video views are read through their private mUri field rather
                        // than walked.
                        Uri uri = getImageUri((ImageView) value);
                        if (uri != null) {
                            collection.add(uri.toString());
                        }
                    } else if (value instanceof VideoView) {
                        Uri uri = getVideoUri((VideoView) value);
                        if (uri != null) {
                            collection.add(uri.toString());
                        }
                    } else if (value instanceof WeakReference<?> && ((WeakReference<?>) value).get() instanceof String) {
                        String str = (String) ((WeakReference<?>) value).get();
                        if (URLUtil.isValidUrl(str)) {
                            collection.add(str);
                        } else {
                            collection.addAll(AppUtils.extractUrls(str));
                        }
                    } else {
                        // Any other object is marked as visited before recursion, so a path that
                        // leads back to it stops at the cache check.
                        cache.put(value);
                        collectUrls(value, cache, collection, currentDepth + 1, maxDepth);
                    }
                }
            } catch (Exception ignored) {

            }
        }
        // The same set is filled through every level of recursion and returned up the chain.
        return collection;
    }

    public static Uri getVideoUri(VideoView videoView) {
        // Only IllegalAccessException is caught in this method; any other failure goes to the
        // caller, which in collectUrls is the per-field catch.
        Field field = ReflectionUtils.findDeclaredField(VideoView.class, "mUri");
        field.setAccessible(true);
        try {
            return (Uri) field.get(videoView);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public static Uri getImageUri(ImageView imageView) {
        // Works the same way as getVideoUri, but on ImageView's own mUri field.
        Field field = ReflectionUtils.findDeclaredField(ImageView.class, "mUri");
        field.setAccessible(true);
        try {
            return (Uri) field.get(imageView);
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
