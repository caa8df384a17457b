/*
 * Searches an object graph by reflection for string values that contain a key, ignoring case and
 * requiring a minimum length. The public entry points fill in defaults, lowercase the key and
 * create a fresh visited cache, then hand off to searchRecursive, which walks each field. Strings
 * are matched directly; collections, maps, arrays and JSONObjects have their strings matched and
 * their other elements searched one level deeper; any other object is recursed into. Every level
 * adds to one shared result set and stops once it reaches the caller's limit, which is 1 for
 * searchFirst and 1000 for searchAll.
 */
package p.haeg.ads;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ObjectStringSearcher {

    public static ReflectionResult<String> searchFirstOrNull(Object parentObj, String key, Integer maxDepth) {
        ReflectionResult<String> result = null;
        // Passing the key length as minLength means the length filter admits every string that
        // contains the key.
        if (parentObj == null || TextUtils.isEmpty(key)) {
            return result;
        }
        // the minimum match length is the key's own length
        return searchFirst(parentObj, key, key.length(), maxDepth);
    }

    /**
     * Traverse fields recursively starting from parentObj. Returns first found match (string)
     * @return first match or null
     */
    public static ReflectionResult<String> searchFirst(Object parentObj, String key, Integer minLength, Integer maxDepth) {
        ReflectionResult<String> result = null;
        if (parentObj == null || TextUtils.isEmpty(key)) {
            return result;
        }

        // Records objects already entered during this one search so that shared references and
        // cycles are not walked twice. It is created with a bound of 2000 and cleared in the
        // finally block, so nothing carries over between calls.
        BoundedLruCache<Object> visited = new BoundedLruCache<>(2000);

        try{
            // A null minLength falls back to the key length and a null maxDepth to 50 levels below
            // the root. The key is lowercased once here and each candidate is lowercased when
            // compared, so matching ignores case on both sides.
            int length = (minLength == null) ? key.length() : minLength;
            int depth = (maxDepth == null) ? 50 : maxDepth;
            key = key.toLowerCase();
            // A result limit of 1 makes every level return as soon as one match is added, so the
            // set holds at most one element and iterator().next() is that match.
            Set<ReflectionResult<String>> list = searchRecursive(parentObj, key, visited, new HashSet<>(), "", length, depth, 0,1);
            result = (!list.isEmpty()) ? list.iterator().next() : result;

        } catch (IllegalAccessException e) {
            return result;
        } finally {
            visited.clear();
        }

        return result;
    }

    /**
     * Runs searchFirst wrapped in a SafeCallable through AppExecutor, which delivers the outcome
     * to resultCallback instead of returning it.
     */
    public static void searchAsync(Object parentObj, String key, Integer minLength, Integer maxDepth, TaskCallback<ReflectionResult<String>> resultCallback){
        SafeCallable<ReflectionResult<String>> targetAppsTask = new SafeCallable<>(() -> searchFirst(parentObj, key, minLength, maxDepth));
        AppExecutor.getInstance().runWithCallback(targetAppsTask, resultCallback);
    }

    /**
     * Traverse fields recursively starting from parentObj.
     * @return matches or empty set
     */
    public static Set<ReflectionResult<String>> searchAll(Object parentObj, String key, Integer minLength, Integer maxDepth) {
        Set<ReflectionResult<String>> result = new HashSet<>();

        if (parentObj == null || TextUtils.isEmpty(key)) {
            return result;
        }

        BoundedLruCache<Object> visited = new BoundedLruCache<>(2000);

        try {
            int length = (minLength == null) ? key.length() : minLength;
            int depth = (maxDepth == null) ? 50 : maxDepth;
            key = key.toLowerCase();
            // The same defaults as searchFirst apply, but recursion stops only after 1000 matches,
            // so on a large graph the set can be a truncated selection.
            result = searchRecursive(parentObj, key, visited, new HashSet<>(), "", length, depth, 0,1000);

        } catch (IllegalAccessException e) {
            // A top-level IllegalAccessException yields an empty set and drops any matches already
            // collected.
            return new HashSet<>();
        } finally {
            visited.clear();
        }

        return result;
    }


    /**
     * Main search logic implementation
     */
    public static Set<ReflectionResult<String>> searchRecursive(Object parentObj,
                                                              String key,
                                                              BoundedLruCache<Object> visited,
                                                              HashSet<ReflectionResult<String>> foundTags,
                                                              String path,
                                                              int minLength,
                                                              int maxDepth,
                                                              int currentDepth,
                                                              int maxResultSize) throws IllegalAccessException {
        // Past maxDepth the object is removed from visited again, so it can still be searched if
        // reached later along a shorter path.
        if (currentDepth > maxDepth) {
            visited.remove(parentObj);
            return foundTags;
        }

        // Every level shares foundTags and returns that same set, so callers compare its size with
        // maxResultSize to decide when to unwind.
        if (foundTags.size() > maxResultSize) {
            return foundTags;
        }

        if (parentObj == null) {
            return foundTags;
        }
        Field[] fields = ReflectionUtils.getAllFields(parentObj, false, ReflectionUtils.isPositive(currentDepth));
        if (fields.length < 1) {
            return foundTags;
        }

        for (Field field : fields) {
            Object value = ReflectionUtils.getFieldValue(parentObj, field);
            if (value == null) {
                continue;
            }
            // Any exception while examining this field, including one thrown by a nested call, is
            // swallowed by the catch below and the loop moves on to the next field.
            try {
                Class from = value.getClass();

                //skipping fast-check classes
                if (AppUtils.isUnknownType(from, String.class)) {
                    continue;
                }

                // skipping android components fast-check class
                if (ReflectionUtils.isAndroidComponent(value)) {
                    continue;
                }

                // skip if value already visited on current recursive parent
                if (visited.contains(value)) {
                    continue;
                }

                //proxy go to the next deep level
                if (value instanceof Proxy) {
                    InvocationHandler invocationHandler = Proxy.getInvocationHandler(value);
                    Set<ReflectionResult<String>> tagList = searchRecursive(invocationHandler, key, visited, foundTags, path + "." + field.getName(), minLength, maxDepth, (currentDepth + 1), maxResultSize);
                    if (tagList.size() >= maxResultSize) {
                        return tagList;
                    }
                    continue;
                }

                //go to the next deep level with scan in collection
                if (value instanceof Collection) {
                    // String elements are matched at the current depth and other non-null elements
                    // are searched one level deeper. The collection is marked visited before each
                    // descent so that it is not entered again through its elements.
                    Collection collection = (Collection) value;
                    for (Object obj : collection) {
                        if (obj instanceof String) {
                            String entry = (String) obj;
                            // Example: with key "ad" and minLength 3, "LoadAd" matches through its
                            // lowercase form "loadad", while "Ad" is rejected as too short.
                            if (entry.length() >= minLength && entry.toLowerCase().contains(key)) {
                                // Matches inside collections, maps and arrays record the container
                                // as the holder, whereas plain string and JSON matches record
                                // parentObj.
                                foundTags.add(new ReflectionResult<>(entry, path + "." + field.getName(), value, currentDepth));
                                if (foundTags.size() >= maxResultSize) {
                                    return foundTags;
                                }
                            }
                        } else if (obj != null) {
                            visited.put(value);
                            Set<ReflectionResult<String>> tagList = searchRecursive(obj, key, visited, foundTags, path + "." + field.getName(), minLength, maxDepth, (currentDepth + 1), maxResultSize);
                            if (tagList.size() >= maxResultSize) {
                                return tagList;
                            }
                        }
                    }
                    continue;
                }

                //go to the next deep level with scan in map (key or value)
                if (value instanceof Map) {
                    Map map = (Map) value;
                    // Each entry is examined on both sides, first the key and then the value, and
                    // each side is either matched as a string or searched further.
                    for (Object objEntry : map.entrySet()) {
                        Map.Entry mapEntry = (Map.Entry) objEntry;
                        // String keys are matched directly. A non-null, non-String key is searched
                        // at the next level, and the entry's value is then examined on its own
                        // below.
                        if (mapEntry.getKey() instanceof String) {
                            String entry = (String) mapEntry.getKey();
                            if (entry.length() >= minLength && entry.toLowerCase().contains(key)) {
                                foundTags.add(new ReflectionResult<>(entry, path + "." + field.getName(), value, currentDepth));
                                if (foundTags.size() >= maxResultSize) {
                                    return foundTags;
                                }
                            }
                        } else {
                            // entries with a null key are skipped entirely
                            if (mapEntry.getKey() == null) {
                                continue;
                            }
                            // custom object key: next deep level on the entry's key
                            visited.put(value);
                            Set<ReflectionResult<String>> tagList = searchRecursive(mapEntry.getKey(), key, visited, foundTags, path + "." + field.getName(), minLength, maxDepth, (currentDepth + 1), maxResultSize);
                            if (tagList.size() >= maxResultSize) {
                                return tagList;
                            }
                        }
                        // A null value ends work on this entry even when its key has already been
                        // examined.
                        if (mapEntry.getValue() == null) {
                            continue;
                        }
                        if (mapEntry.getValue() instanceof String) {
                            String entry = (String) mapEntry.getValue();
                            if (entry.length() >= minLength && entry.toLowerCase().contains(key)) {
                                foundTags.add(new ReflectionResult<>(entry, path + "." + field.getName(), value, currentDepth));
                                if (foundTags.size() >= maxResultSize) {
                                    return foundTags;
                                }
                            }
                        } else { // custom object values: match their text form, else next deep level
                            // A toString match records the whole rendered text as the result, and
                            // the value's fields are then not searched.
                            String entry = mapEntry.getValue().toString();
                            if (entry.length() >= minLength && entry.toLowerCase().contains(key)) {
                                foundTags.add(new ReflectionResult<>(entry, path + "." + field.getName(), value, currentDepth));
                                if (foundTags.size() >= maxResultSize) {
                                    return foundTags;
                                }
                            } else {
                                visited.put(value);
                                Set<ReflectionResult<String>> tagList = searchRecursive(mapEntry.getValue(), key, visited, foundTags, path + "." + field.getName(), minLength, maxDepth, (currentDepth + 1), maxResultSize);
                                if (tagList.size() >= maxResultSize) {
                                    return tagList;
                                }
                            }
                        }
                    }
                    continue;
                }

                // for arrays of objects
                if (value instanceof Object[]) {
                    // Only reference arrays reach this branch; primitive arrays such as int[] are
                    // not Object[] and fall through to the last branch. Elements are handled as in
                    // the collection branch.
                    Object[] arrObjects = (Object[]) value;
                    for (Object obj : arrObjects) {
                        if (obj instanceof String) {
                            String entry = (String) obj;
                            if (entry.length() >= minLength && entry.toLowerCase().contains(key)) {
                                foundTags.add(new ReflectionResult<>(entry, path + "." + field.getName(), value, currentDepth));
                                if (foundTags.size() >= maxResultSize) {
                                    return foundTags;
                                }
                            }
                        } else if (obj != null) {
                            visited.put(value);
                            Set<ReflectionResult<String>> tagList = searchRecursive(obj, key, visited, foundTags, path + "." + field.getName(), minLength, maxDepth, (currentDepth + 1), maxResultSize);
                            if (tagList.size() >= maxResultSize) {
                                return tagList;
                            }
                        }
                    }
                } else if (value instanceof JSONObject) {
                    JSONObject obj = (JSONObject)value;
                    // The strings supplied by JsonUtils.collectStrings are matched at the current
                    // depth and are not searched any deeper.
                    for (String tag : JsonUtils.collectStrings(obj)){
                        if (tag.length() >= minLength && tag.toLowerCase().contains(key)) {
                            foundTags.add(new ReflectionResult<>(tag, path + "." + field.getName(), parentObj, currentDepth));
                            if (foundTags.size() >= maxResultSize) {
                                return foundTags;
                            }
                        }
                    }
                // for strings
                } else if (value instanceof String) {
                    // Example of the recorded path: a string in field url of the root's field
                    // config gets the path ".config.url" at depth 1, because the root starts with
                    // an empty path at depth 0.
                    String tag = (String) value;
                    if (tag.length() >= minLength && tag.toLowerCase().contains(key)) {
                        foundTags.add(new ReflectionResult<>(tag, path + "." + field.getName(), parentObj, currentDepth));
                        if (foundTags.size() >= maxResultSize) {
                            return foundTags;
                        }
                    }
                } else {
                    // next deep level for custom objects
                    visited.put(value);
                    Set<ReflectionResult<String>> tagList = searchRecursive(value, key, visited, foundTags, path + "." + field.getName(), minLength, maxDepth, (currentDepth + 1), maxResultSize);
                    if (tagList.size() >= maxResultSize) {
                        return tagList;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        // Reached after every field has been examined without hitting the limit; the set may be
        // empty.
        return foundTags;
    }


}
