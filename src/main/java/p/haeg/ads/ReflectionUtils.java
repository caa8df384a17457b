/*
 * Reflection helpers. They look up fields by name or by type name, collect an object's declared
 * fields up a bounded part of its class hierarchy, and find the resumed activity through the
 * framework's ActivityThread. getAllFields stops at the framework classes listed in
 * frameworkClassNames and can skip Context objects. It then filters the collected fields with
 * either filterFields or filterNonStringFields. Reflection failures are caught and turned into
 * null or empty results.
 */
package p.haeg.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Trace;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class ReflectionUtils {

    /**
     * Searches only the class's own declared fields, not its superclasses, and compares simple
     * names. Types with the same simple name in different packages therefore match, and the first
     * hit depends on getDeclaredFields order.
     */
    public static Field findFieldByTypeName(Class<?> clazz, String typeName) {
        for (Field field : clazz.getDeclaredFields()) {
            if (TextUtils.equals(field.getType().getSimpleName(), typeName)) {
                return field;
            }
        }
        return null;
    }

    /**
     * Walks from the given class up through its superclasses and returns the first declaration
     * found. Returns null once the superclass after Object is reached.
     */
    public static Field findDeclaredField(Class<?> clazz, String fieldName) {
        while (true) {
            try {
                return clazz.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
                if (clazz == null) {
                    return null; // Field not found in class hierarchy
                }
            }
        }
    }

    /**
     * Reads the framework's private mActivities map and returns the activity of the first record
     * whose paused flag is false. When several records are unpaused, the map's iteration order
     * decides which one is returned. Only the listed checked exceptions are caught, so runtime
     * exceptions such as a failing setAccessible still propagate.
     */
    public static Activity getCurrentActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = activityThreadClass.getMethod("currentActivityThread");
            Object currentActivityThread = currentActivityThreadMethod.invoke(null);
            Field mActivitiesField = activityThreadClass.getDeclaredField("mActivities");
            mActivitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) mActivitiesField.get(currentActivityThread);
            if (activities == null) {
                return null;
            }
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                boolean paused = pausedField.getBoolean(activityRecord);
                if (!paused) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException | NoSuchMethodException |
                 NoSuchFieldException ignored) {
        }
        return null;
    }

    public static Field[] filterNonStringFields(List<Field> allFields) {
        List<Field> filteredFields = new ArrayList<>();
        for (Field field : allFields) {
            // Keeps a field only when AppUtils judges its type not unknown relative to String and
            // does not treat it as an SDK field.
            if (!AppUtils.isUnknownType(field.getType(), String.class) && !AppUtils.isSdkField(field)) {
                filteredFields.add(field);
            }
        }
        // Convert filteredFields List to an array and return
        return filteredFields.toArray(new Field[0]);
    }

    /**
     * Built during class initialisation, before isSystemClass can read it.
     */
    public static final Set<String> frameworkClassNames = buildFrameworkClassNames();
    public static final boolean appCompatPresent = AppUtils.isClassPresent("androidx.appcompat.app.AppCompatActivity");

    /**
     * Matches exact class names, not subclasses. Walking up from a class C that extends B, which
     * extends View, collects C and B and then stops at View, so View's own fields are left out.
     */
    public static Set<String> buildFrameworkClassNames() {
        Set<String> classNames = new HashSet<>();

        classNames.add(View.class.getName());
        classNames.add(TelephonyManager.class.getName());
        classNames.add(Intent.class.getName());
        classNames.add(Method.class.getName());
        classNames.add(Logger.class.getName());
        classNames.add(Trace.class.getName());
        classNames.add(Sensor.class.getName());

        return classNames;
    }

    /**
     * Also returns null when the field's value is itself null, so callers cannot tell that case
     * apart from an access failure.
     */
    public static Object getFieldValue(Object object, Field field) {
        try {
            field.setAccessible(true);
            return field.get(object);
        } catch (IllegalAccessException | TypeNotPresentException e) {
        }
        return null;
    }

    /**
     * A null object, or a Context when the instance check is requested, gives an empty array.
     */
    public static Field[] getAllFields(Object object, boolean recursive, boolean shouldCheckInstance) {
        // Check if the object is null or if we should check if it's an instance of a context object
        if (object == null || (shouldCheckInstance && isAndroidComponent(object))) {
            return new Field[0]; // Return an empty array
        }

        // Initialize variables
        List<Field> allFields = new ArrayList<>();
        Class<?> targetClass = object.getClass();
        int level = 0;

        // Traverse the class hierarchy through at most six classes or until a framework class is reached
        try {
            // level runs from 0 to 5, so at most six classes are read. If NoClassDefFoundError
            // interrupts the walk, the fields gathered so far are still filtered and returned.
            while (targetClass != null && level <= 5 && !isSystemClass(targetClass)) {
                allFields.addAll(Arrays.asList(targetClass.getDeclaredFields()));
                targetClass = targetClass.getSuperclass();
                level++;
            }
        } catch (NoClassDefFoundError ignored){

        }
        // Pick the filter for the collected fields by the flag
        return recursive ? filterFields(allFields) : filterNonStringFields(allFields);
    }

    public static Field[] filterFields(List<Field> allFields) {
        List<Field> filteredFields = new ArrayList<>();
        for (Field field : allFields) {
            // Unlike filterNonStringFields, this drops every field whose type AppUtils considers
            // known.
            if (!AppUtils.isKnownType(field.getType()) && !AppUtils.isSdkField(field)) {
                filteredFields.add(field);
            }
        }
        // Convert filteredFields List to an array and return
        return filteredFields.toArray(new Field[0]);
    }

    public static boolean isAndroidComponent(Object object) {
        // Activity, including AppCompatActivity, is already a Context. The appCompatPresent check
        // comes first so that AppCompatActivity is never resolved when the library is absent.
        return object instanceof Context || (appCompatPresent && object instanceof AppCompatActivity);
    }

    public static boolean isSystemClass(Class<?> clazz) {
        // Treats null as a system class, which also ends the hierarchy walk.
        return clazz == null || frameworkClassNames.contains(clazz.getName());
    }

    public static boolean isPositive(int value) {
        return value > 0;
    }
}
