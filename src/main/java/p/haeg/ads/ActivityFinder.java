/*
 * Searches an object graph by reflection for values of a requested class, starting at a root
 * object and following its fields depth first. The single-result entry points share searchFields,
 * which skips by class: once an object's class has been entered, later objects of that class are
 * passed over, and the walk stops at the first match. The all-results entry points share
 * collectInstances, which skips values already in its visited set and keeps walking after matches,
 * gathering every hit into one set. Both walks follow proxy invocation handlers, collection items,
 * map keys and values, array elements and plain fields, to depth 50 unless a depth is given; the
 * async variants run the same searches on AppExecutor and report through a TaskCallback.
 */
package p.haeg.ads;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class ActivityFinder {

    public static final Map<String, SafeStack<Field>> fieldPathCache = new HashMap<>();

    /**
     * Only an exact class match short-circuits, so a subclass of clazz passed as obj is not
     * returned here but searched through its own fields. Otherwise the walk runs to depth 50 with
     * a fresh visited-class cache (built with 2000) and an empty field stack, and yields the first
     * match's object or null.
     */
    public static <T> T findInstance(Class<T> clazz, Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj.getClass() == clazz) {
            return (T) obj;
        } else {
            BoundedLruCache<Class<?>> visited = new BoundedLruCache<>(2000);
            ReflectionResult<T> tAdMediaSource = searchFields(clazz, obj, visited, new HashSet<>(), new SafeStack<>(), "", 50, 0);
            visited.clear();
            if (tAdMediaSource != null) {
                return tAdMediaSource.getObject();
            } else return null;
        }
    }

    /**
     * Classes in exclude are put into the visited cache before the walk, so any field value of
     * those classes is passed over exactly as if it had already been searched. A null depth falls
     * back to 50.
     */
    public static <T> T findInstanceExcluding(Class<T> clazz, Object obj, Class<?>[] exclude, Integer depth) {
        if (obj == null) {
            return null;
        }
        if (obj.getClass() == clazz) {
            return (T) obj;
        }
        BoundedLruCache<Class<?>> visited = new BoundedLruCache<>(2000);
        visited.putAll(exclude);
        ReflectionResult<T> tAdMediaSource = searchFields(clazz, obj, visited, new HashSet<>(), new SafeStack<>(), "", depth != null ? depth : 50, 0);
        visited.clear();
        if (tAdMediaSource != null) {
            return tAdMediaSource.getObject();
        } else return null;
    }

    /**
     * Same walk as findInstance, but the caller picks the depth; null means 50.
     */
    public static <T> T findInstanceWithDepth(Class<T> clazz, Object obj, Integer depth) {
        if (obj == null) {
            return null;
        }
        if (obj.getClass() == clazz) {
            return (T) obj;
        } else {
            BoundedLruCache<Class<?>> visited = new BoundedLruCache<>(2000);
            ReflectionResult<T> tAdMediaSource = searchFields(clazz, obj, visited, new HashSet<>(), new SafeStack<>(), "", depth != null ? depth : 50, 0);
            visited.clear();
            if (tAdMediaSource != null) {
                return tAdMediaSource.getObject();
            } else return null;
        }
    }

    /**
     * The same search as findInstanceWithDepth, run through AppExecutor with its outcome handed to
     * callback.
     */
    public static <T> void findInstanceAsync(Class<T> clazz, Object obj, Integer depth, TaskCallback<T> callback) {
        AppExecutor.getInstance().runWithCallback(new SafeCallable<>(() -> findInstanceWithDepth(clazz, obj, depth)), callback);
    }

    public static <T> Set<T> findAllInstances(Class<T> clazz, Object obj) {
        return findAllWithDepth(clazz, obj, 50);
    }

    public static <T> void findAllInstancesAsync(Class<T> clazz, Object obj, TaskCallback<Set<T>> callback) {
        AppExecutor.getInstance().runWithCallback(new SafeCallable<>(() -> findAllInstances(clazz, obj)), callback);
    }

    /**
     * An IllegalAccessException from the walk yields an empty set; any other Throwable is
     * rethrown. The visited set is cleared on every path out.
     */
    public static <T> Set<T> findAllWithDepth(Class<T> clazz, Object obj, int depth) {
        SyncSet<Object> visited = new SyncSet<>();
        Set<T> result;
        try {
            result = collectInstances(clazz, obj, visited, new HashSet<>(), 0, depth);
        } catch (IllegalAccessException e) {
            visited.clear();
            return new HashSet<>();
        } catch (Throwable e) {
            visited.clear();
            throw e;
        }
        visited.clear();
        return result;
    }

    // Depth-first search through the object's fields for the first instance of clazz.
    public static <T> ReflectionResult<T> searchFields(
            Class<T> clazz,
            Object obj,
            BoundedLruCache<Class<?>> visitedClasses,
            HashSet<Class<?>> classesToCheck,
            SafeStack<Field> fieldAccessStack,
            String path,
            int maxDepth,
            int currentDepth) {
        // The limit lets currentDepth equal maxDepth: with maxDepth 50, depths 0 to 50 are read
        // and a call at 51 returns. Removing this object's class from the visited cache lets a
        // later path enter that class again, and the pop drops the field the caller pushed before
        // this call.
        if (currentDepth > maxDepth) {
            visitedClasses.remove(obj.getClass());
            try {
                // At the root nothing was pushed, so popping an empty stack is expected and
                // caught.
                fieldAccessStack.pop();
            } catch (EmptyStackException ignored) {

            }
            return null;
        }

        Field[] fields = ReflectionUtils.getAllFields(obj, true, ReflectionUtils.isPositive(currentDepth));

        // An object with no fields ends this branch, again popping the caller's field.
        if (fields.length < 1) {
            try {
                fieldAccessStack.pop();
            } catch (EmptyStackException ignored) {

            }
            return null;
        }

        // Fields are tried in the order getAllFields returns them and the first match anywhere
        // below one wins, so that order decides which instance comes back when several exist.
        for (Field field : fields) {


            Object asd = ReflectionUtils.getFieldValue(obj, field);
            if (asd == null) {
                continue;
            }
            // These checks come before the clazz test, so a field value that is an enum or a known
            // type is never returned, even when it is an instance of clazz.
            if (asd.getClass().isEnum()) {
                continue;
            }
            if (AppUtils.isKnownType(asd.getClass())) {
                continue;
            }

            // An exception while handling one field is swallowed and the loop moves on to the next
            // field.
            try {

                // Skipping is by class, not instance: a second object of a class already entered
                // is not walked, unless its class is in classesToCheck, which every entry point
                // here passes empty.
                if (visitedClasses.contains(asd.getClass()) && !classesToCheck.contains(asd.getClass())) {
                    continue;
                }
                if (ReflectionUtils.isAndroidComponent(asd)) {
                    continue;
                }
                // A match pushes its field and returns at once. The path starts as "" and gains
                // "." plus each field name, so a match found two fields below the root reads like
                // ".a.b".
                if (clazz.isInstance(asd)) {
                    fieldAccessStack.push(field);
                    return new ReflectionResult<>(clazz.cast(asd), path + "." + field.getName(), asd, currentDepth);
                }
                // A proxy is entered through its InvocationHandler one level deeper, without
                // adding any class to the visited cache.
                if (asd instanceof Proxy) {
                    InvocationHandler invocationHandler = Proxy.getInvocationHandler(asd);
                    fieldAccessStack.push(field);
                    ReflectionResult<T> result = searchFields(clazz, invocationHandler, visitedClasses, classesToCheck, fieldAccessStack, path + "." + field.getName(), maxDepth, currentDepth + 1);
                    if (result != null) {
                        return result;
                    }
                } else if (asd instanceof Collection) {
                    // Items that are instances return at once without pushing the field; other
                    // non-null items that are not known types get their class marked visited and
                    // are walked one level deeper, in iteration order.
                    Iterator<T> iterator = ((Collection<T>) asd).iterator();
                    while (iterator.hasNext()) {
                        T item = iterator.next();
                        if (clazz.isInstance(item)) {
                            return new ReflectionResult<>(clazz.cast(item), path + "." + field.getName(), asd, currentDepth);
                        } else if (item != null) {
                            if (AppUtils.isKnownType(item.getClass())) {
                                continue;
                            }
                            visitedClasses.put(item.getClass());
                            fieldAccessStack.push(field);
                            ReflectionResult<T> result = searchFields(clazz, item, visitedClasses, classesToCheck, fieldAccessStack, path + "." + field.getName(), maxDepth, currentDepth + 1);
                            if (result != null) {
                                return result;
                            }
                        }
                    }
                } else if (asd instanceof Map) {
                    Map<?, ?> map = (Map<?, ?>) asd;
                    // Each key is tested and walked before its value. A known-type key, such as a
                    // String, is not walked, but its value still is; a value is reached only when
                    // the key is non-null, and a known-type value moves on to the next entry.
                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                        if (clazz.isInstance(entry.getKey())) {
                            fieldAccessStack.push(field);
                            return new ReflectionResult<>(clazz.cast(entry.getKey()), path + "." + field.getName(), asd, currentDepth);
                        } else if (entry.getKey() != null) {
                            ReflectionResult<T> result;
                            if (!AppUtils.isKnownType(entry.getKey().getClass())) {
                                visitedClasses.put(entry.getKey().getClass());
                                fieldAccessStack.push(field);
                                result = searchFields(clazz, entry.getKey(), visitedClasses, classesToCheck, fieldAccessStack, path + "." + field.getName(), maxDepth, currentDepth + 1);
                                if (result != null) {
                                    return result;
                                }
                            }
                            if (entry.getValue() != null) {
                                if (AppUtils.isKnownType(entry.getValue().getClass())) {
                                    continue;
                                }
                                if (clazz.isInstance(entry.getValue())) {
                                    return new ReflectionResult<>(clazz.cast(entry.getValue()), path + "." + field.getName(), asd, currentDepth);
                                } else {
                                    visitedClasses.put(entry.getValue().getClass());
                                    fieldAccessStack.push(field);
                                    result = searchFields(clazz, entry.getValue(), visitedClasses, classesToCheck, fieldAccessStack, path + "." + field.getName(), maxDepth, currentDepth + 1);
                                    if (result != null) {
                                        return result;
                                    }
                                }
                            }
                        }
                    }
                } else if (asd instanceof Object[]) {
                    // Elements are handled like collection items, except that the skip test here
                    // is for enum elements.
                    Object[] array = (Object[]) asd;
                    for (Object item : array) {
                        if (clazz.isInstance(item)) {
                            fieldAccessStack.push(field);
                            return new ReflectionResult<>(clazz.cast(item), path + "." + field.getName(), asd, currentDepth);
                        } else if (item != null) {
                            if (item.getClass().isEnum()) {
                                continue;
                            }
                            visitedClasses.put(item.getClass());
                            fieldAccessStack.push(field);
                            ReflectionResult<T> result = searchFields(clazz, item, visitedClasses, classesToCheck, fieldAccessStack, path + "." + field.getName(), maxDepth, currentDepth + 1);
                            if (result != null) {
                                return result;
                            }
                        }
                    }
                } else if (asd instanceof WeakReference && clazz.isInstance(((WeakReference<?>) asd).get())) {
                    WeakReference<?> weakReference = (WeakReference<?>) asd;
                    fieldAccessStack.push(field);
                    return new ReflectionResult<>(clazz.cast(weakReference.get()), path + "." + field.getName(), asd, currentDepth);
                } else if (asd instanceof AtomicReference && clazz.isInstance(((AtomicReference<?>) asd).get())) {
                    AtomicReference<?> atomicReference = (AtomicReference<?>) asd;
                    fieldAccessStack.push(field);
                    return new ReflectionResult<>(clazz.cast(atomicReference.get()), path + "." + field.getName(), asd, currentDepth);
                } else {
                    // Any other value has its class marked visited, then its fields are walked one
                    // level deeper with the field pushed first.
                    visitedClasses.put(asd.getClass());
                    fieldAccessStack.push(field);
                    ReflectionResult<T> result = searchFields(clazz, asd, visitedClasses, classesToCheck, fieldAccessStack, path + "." + field.getName(), maxDepth, currentDepth + 1);
                    if (result != null) {
                        return result;
                    }
                }
            } catch (Exception ignored) {

            }
        }

        // No field matched, so the field the caller pushed is popped; on success nothing is
        // popped, which leaves the stack holding the chain of fields that led to the match.
        try {
            fieldAccessStack.pop();
        } catch (EmptyStackException ignored) {

        }
        return null;
    }

    /**
     * Adds every instance reachable within maxDepth to results and returns that same set. Matches
     * are added but not walked further, and duplicates collapse under HashSet equality.
     */
    public static <T> Set<T> collectInstances(
            Class<T> clazz,
            Object obj,
            SyncSet<Object> visited,
            HashSet<T> results,
            int currentDepth,
            int maxDepth) throws IllegalAccessException {
        // Past the limit this branch adds nothing; with maxDepth 50, depths 0 through 50 are read.
        if (currentDepth > maxDepth) {
            return results;
        }

        Field[] fields = ReflectionUtils.getAllFields(obj, true, ReflectionUtils.isPositive(currentDepth));

        if (fields.length < 1) {
            return results;
        }

        for (Field field : fields) {


            Object asd = ReflectionUtils.getFieldValue(obj, field);
            if (asd == null) {
                continue;
            }

            // An exception while handling one field is swallowed and the next field is tried.
            try {

                // Skipping is by value in the visited set, so unlike searchFields two unequal
                // objects of the same class are both walked.
                if (visited.contains(asd)) {
                    continue;
                }
                if (AppUtils.isKnownType(asd.getClass())) {
                    continue;
                }
                if (ReflectionUtils.isAndroidComponent(asd)) {
                    continue;
                }

                if (clazz.isInstance(asd)) {
                    results.add((T) asd);

                } else if (asd instanceof Proxy) {
                    InvocationHandler invocationHandler = Proxy.getInvocationHandler(asd);
                    collectInstances(clazz, invocationHandler, visited, results, currentDepth + 1, maxDepth);
                } else if (asd instanceof Collection) {
                    // Collections, maps and arrays with more than 30 entries are marked visited
                    // and not walked: a list of 31 items is skipped whole, one of 30 is walked
                    // item by item.
                    if (((Collection<?>) asd).size() > 30) {
                        visited.add(asd);
                    } else {
                        for (Object item : (Collection<?>) asd) {
                            if (clazz.isInstance(item)) {
                                results.add((T) item);
                            } else if (item != null) {
                                visited.add(item);
                                collectInstances(clazz, item, visited, results, currentDepth + 1, maxDepth);
                            }
                        }
                    }
                } else if (asd instanceof Map) {
                    if (((Map<?, ?>) asd).size() > 30) {
                        visited.add(asd);
                    } else {
                        Map<?, ?> map = (Map<?, ?>) asd;
                        // Keys are walked without being added to visited, while non-null values
                        // are added before their walk.
                        for (Map.Entry<?, ?> entry : map.entrySet()) {
                            if (clazz.isInstance(entry.getKey())) {
                                results.add((T) entry.getKey());
                            } else {
                                collectInstances(clazz, entry.getKey(), visited, results, currentDepth + 1, maxDepth);
                            }
                            if (clazz.isInstance(entry.getValue())) {
                                results.add((T) entry.getValue());
                            } else if (entry.getValue() != null) {
                                visited.add(entry.getValue());
                                collectInstances(clazz, entry.getValue(), visited, results, currentDepth + 1, maxDepth);
                            }
                        }
                    }
                } else if (asd instanceof Object[]) {
                    if (((Object[]) asd).length > 30) {
                        visited.add(asd);
                    } else {
                        Object[] array = (Object[]) asd;
                        for (Object item : array) {
                            if (clazz.isInstance(item)) {
                                results.add((T) item);
                            } else if (item != null) {
                                visited.add(item);
                                collectInstances(clazz, item, visited, results, currentDepth + 1, maxDepth);
                            }
                        }
                    }
                } else if (asd instanceof WeakReference && clazz.isInstance(((WeakReference<?>) asd).get())) {
                    WeakReference<?> weakReference = (WeakReference<?>) asd;
                    results.add((T) weakReference.get());
                } else {
                    visited.add(asd);
                    collectInstances(clazz, asd, visited, results, currentDepth + 1, maxDepth);
                }
            } catch (Exception ignored) {

            }

        }

        return results;
    }


}
