/*
 * Finds a JSONObject held somewhere in another object's field graph, using reflection.
 * findJsonObject sets defaults and one shared visited set. searchJsonObject then walks field
 * values depth first, unwrapping proxies, weak references, collections, map values and object
 * arrays. It returns the first JSONObject that matchesJsonObject accepts, together with the dotted
 * field path that led to it. The first match in field order wins, not the closest or fullest one.
 */
package p.haeg.ads;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class JsonFieldSearcher {

    /**
     * The object passed in is never tested itself, only values reached through its fields. A null
     * minJsonFields means 0, so any size passes, and a null searchDepth means 50. Only the
     * JSONObject is returned, and the path and depth are dropped.
     */
    public static JSONObject findJsonObject(Object mainObject, Integer minJsonFields, String[] requiredJsonFields, Integer searchDepth) {
        if (mainObject == null) return null;

        // One visited set with room for 2000 entries serves the whole walk and is emptied in
        // finally whatever the outcome.
        BoundedLruCache<Object> visitedNodeSet = new BoundedLruCache<>(2000);
        try {
            ReflectionResult<JSONObject> result = searchJsonObject(
                    mainObject,
                    minJsonFields == null ? 0 : minJsonFields,
                    requiredJsonFields,
                    visitedNodeSet,
                    "",
                    searchDepth == null ? 50 : searchDepth,
                    0
            );
            if (result == null) {
                return null;
            } else {
                return result.getObject();
            }
        } catch (IllegalAccessException e) {
            // An IllegalAccessException that escapes the walk, for example from getFieldValue,
            // which runs outside the per-field try, abandons the whole search rather than one
            // field.
            return null;
        } finally {
            visitedNodeSet.clear();
        }
    }

    // Walks the fields of the object by reflection, descending into proxies, collections,
    // maps, arrays and plain objects, until a matching JSONObject is found
    public static ReflectionResult<JSONObject> searchJsonObject(
            Object object,
            int minJsonFields,
            String[] requiredJsonFields,
            BoundedLruCache<Object> visitedObjectInstances,
            String propertyChain,
            int maxDepth,
            int depth
    ) throws IllegalAccessException {

        // The flag passed to getAllFields differs between the root call at depth 0 and nested
        // calls.
        Field[] allFields = ReflectionUtils.getAllFields(
                object,
                true,
                ReflectionUtils.isPositive(depth)
        );

        if (allFields.length < 1) return null;

        for (Field field : allFields) {
            Object fieldValue = ReflectionUtils.getFieldValue(object, field);

            if (fieldValue == null || fieldValue.getClass().isEnum()) continue;

            try {

                // A value already in the shared visited set is skipped, so an object reachable by
                // two paths or through a cycle is walked once.
                if (visitedObjectInstances.contains(fieldValue)) continue;

                if (AppUtils.isUnknownType(fieldValue.getClass(), String.class)) continue;

                // A JSONObject that fails the match is not descended into, so JSONObjects nested
                // inside a rejected one are not examined through it. Path example: root chain ""
                // plus field data gives ".data", and reached through field holder it becomes
                // ".holder.data".
                if (fieldValue instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) fieldValue;
                    if (matchesJsonObject(jsonObject, minJsonFields, requiredJsonFields)) {
                        return new ReflectionResult<>(jsonObject, propertyChain + "." + field.getName(), fieldValue, depth);
                    }
                    continue;
                }

                // This check follows the JSONObject test, so it stops only descent into Android
                // components, never a direct match.
                if (ReflectionUtils.isAndroidComponent(fieldValue)) continue;

                // Only a WeakReference holding a JSONObject is unwrapped here, and any other
                // WeakReference falls through to the generic descent at the end.
                if (fieldValue instanceof WeakReference<?> && ((WeakReference<?>) fieldValue).get() instanceof JSONObject) {
                    JSONObject wrappedJsonObject = (JSONObject) ((WeakReference<?>) fieldValue).get();
                    if (matchesJsonObject(wrappedJsonObject, minJsonFields, requiredJsonFields)) {
                        return new ReflectionResult<>(wrappedJsonObject, propertyChain + "." + field.getName(), fieldValue, depth);
                    }
                    continue;
                }

                // The proxy's InvocationHandler is searched one level deeper under the proxy
                // field's path, and the proxy itself is not added to the visited set.
                if (fieldValue instanceof Proxy) {
                    InvocationHandler invocationHandler = Proxy.getInvocationHandler(fieldValue);
                    int childDepth = depth + 1;
                    if (childDepth < maxDepth) {
                        ReflectionResult<JSONObject> proxyResult = searchJsonObject(
                                invocationHandler,
                                minJsonFields,
                                requiredJsonFields,
                                visitedObjectInstances,
                                propertyChain + "." + field.getName(),
                                maxDepth,
                                childDepth
                        );
                        if (proxyResult != null) {
                            return proxyResult;
                        }
                    }
                    continue;
                }

                if (fieldValue instanceof Collection<?>) {
                    Iterator<?> iterator = ((Collection<?>) fieldValue).iterator();
                    while (iterator.hasNext()) {
                        Object instance = iterator.next();
                        if (instance instanceof JSONObject) {
                            if (matchesJsonObject((JSONObject) instance, minJsonFields, requiredJsonFields)) {
                                return new ReflectionResult<>((JSONObject) instance, propertyChain + "." + field.getName(), fieldValue, depth);
                            }
                            continue;
                        }
                        if (instance == null) continue;

                        // The collection, not the element, is marked visited, and only once a
                        // non-JSON element is reached, so a collection holding only JSONObjects is
                        // never marked. All elements share a path ending in the field name, with
                        // no index.
                        visitedObjectInstances.put(fieldValue);
                        int childDepth = depth + 1;
                        if (childDepth < maxDepth) {
                            ReflectionResult<JSONObject> adObject = searchJsonObject(
                                    instance,
                                    minJsonFields,
                                    requiredJsonFields,
                                    visitedObjectInstances,
                                    propertyChain + "." + field.getName(),
                                    maxDepth,
                                    childDepth
                            );

                            if (adObject != null) {
                                return adObject;
                            }
                        }
                    }
                    continue;
                }


                if (fieldValue instanceof Map<?, ?>) {
                    Map<?, ?> map = (Map<?, ?>) fieldValue;
                    // Only values are searched and keys are ignored, and the map is marked visited
                    // the same way as a collection.
                    for (Map.Entry<?, ?> entry : map.entrySet()) {
                        if (!(entry.getValue() instanceof JSONObject)) {
                            if (entry.getValue() == null) continue;
                            visitedObjectInstances.put(fieldValue);

                            int childDepth = depth + 1;
                            if (childDepth < maxDepth) {
                                ReflectionResult<JSONObject> adObject = searchJsonObject(
                                        entry.getValue(),
                                        minJsonFields,
                                        requiredJsonFields,
                                        visitedObjectInstances,
                                        propertyChain + "." + field.getName(),
                                        maxDepth,
                                        childDepth
                                );

                                if (adObject != null) {
                                    return adObject;
                                }
                            }
                            continue;
                        }
                        if (matchesJsonObject((JSONObject) entry.getValue(), minJsonFields, requiredJsonFields)) {
                            return new ReflectionResult<>((JSONObject) entry.getValue(), propertyChain + "." + field.getName(), fieldValue, depth);
                        }
                    }
                    continue;
                }

                // Only reference arrays match here, while primitive arrays are not Object[] and go
                // on to the generic branch.
                if (fieldValue instanceof Object[]) {
                    Object[] objectArray = (Object[]) fieldValue;
                    for (Object arrayNode : objectArray) {
                        if (arrayNode instanceof JSONObject) {
                            if (matchesJsonObject((JSONObject) arrayNode, minJsonFields, requiredJsonFields)) {
                                return new ReflectionResult<>((JSONObject) arrayNode, propertyChain + "." + field.getName(), fieldValue, depth);
                            }
                            continue;
                        }
                        if (arrayNode == null) continue;

                        visitedObjectInstances.put(fieldValue);
                        int childDepth = depth + 1;
                        if (childDepth < maxDepth) {
                            ReflectionResult<JSONObject> adObject = searchJsonObject(
                                    arrayNode,
                                    minJsonFields,
                                    requiredJsonFields,
                                    visitedObjectInstances,
                                    propertyChain + "." + field.getName(),
                                    maxDepth,
                                    childDepth
                            );

                            if (adObject != null) {
                                return adObject;
                            }
                        }
                    }
                    continue;
                }

                visitedObjectInstances.put(fieldValue);
                // Depth example: with maxDepth 50 the deepest nested call runs at depth 49, and
                // with maxDepth 1 nothing recurses, so only the root's own fields are checked.
                int childDepth = depth + 1;
                if (childDepth < maxDepth) {
                    ReflectionResult<JSONObject> adObject = searchJsonObject(
                            fieldValue,
                            minJsonFields,
                            requiredJsonFields,
                            visitedObjectInstances,
                            propertyChain + "." + field.getName(),
                            maxDepth,
                            childDepth
                    );

                    if (adObject != null) {
                        return adObject;
                    }
                }

            } catch (Exception ignored) {
            }
        }

        // Reached when no field yields a match, including when every field's check threw and the
        // exception was ignored.
        return null;
    }

    /**
     * Example: minJsonFields 3 with required {"id"} rejects {"id":1,"x":2} on size alone. A null
     * or empty required array accepts any object of sufficient size.
     */
    public static boolean matchesJsonObject(JSONObject jsonObject, int minJsonFields, String[] requiredJsonFields) {
        if (jsonObject == null) return false;

        if (jsonObject.length() < minJsonFields) return false;

        if (requiredJsonFields == null) return true;

        for (String field : requiredJsonFields) {
            if (!jsonObject.has(field)) {
                return false;
            }
        }
        return true;
    }
}
