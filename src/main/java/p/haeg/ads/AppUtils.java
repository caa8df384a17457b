/*
 * Static helpers shared by the ad code: thread checks and task dispatch through AppExecutor, MD5
 * hex hashing, version parsing, reflection checks against a fixed set of value types, URL
 * extraction from text or JSON, and finishing a weakly held activity. runOnMainOrPost is reused by
 * finishActivity, and both extractUrls overloads share URL_PATTERN.
 */
package p.haeg.ads;

import android.app.Activity;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import com.google.common.util.concurrent.AtomicDouble;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AppUtils {

    /**
     * Built once at class load; lookups use exact Class identity, so subclasses or unlisted array
     * shapes such as Long[][][] do not match.
     */
    public static final Set<Class<?>> KNOWN_TYPES = buildKnownTypes();
    /**
     * Case-insensitive; a match runs from the scheme and its slashes or backslashes through the
     * longest run of characters in the bracketed class.
     */
    public static final Pattern URL_PATTERN = Pattern.compile(
            "((https?|ftp|gopher|telnet|file|Unsure|http):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)",
            Pattern.CASE_INSENSITIVE
    );

    /**
     * Runs the task synchronously when already on the main looper thread; otherwise hands it to
     * the AppExecutor singleton instead of running it here.
     */
    public static void runOnMainOrPost(Runnable task) {
        if (isMainThread()) {
            task.run();
        } else {
            AppExecutor.getInstance().execute(task);
        }
    }

    /**
     * Class.forName also initializes the class when found; only ClassNotFoundException maps to
     * false, so linkage errors still propagate.
     */
    public static boolean isClassPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static String md5(final String s) {
        try {
            MessageDigest md = MessageDigest
                    .getInstance("MD5");
            md.update(s.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops sign extension of negative bytes, and padding keeps two
                // digits per byte, so byte 0x0A becomes "0a" and the digest yields 32 lowercase
                // hex characters.
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2) h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Strips every dot and parses the rest as one integer, for example "1.2.3" gives 123; null,
     * empty or non-numeric input such as "1.2-beta" gives -1.
     */
    public static Integer parseVersion(String ver) {
        if (TextUtils.isEmpty(ver)) return -1;
        try {
            return Integer.parseInt(ver.replace(".", ""));
        } catch (NumberFormatException ignored) {
        }
        return -1;
    }

    public static boolean isMainThread() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Looper.getMainLooper().isCurrentThread();
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        AppExecutor.getInstance().executeDelayed(runnable, delayMillis);
    }


    /**
     * nextFloat is uniform in [0, 1), so percent acts as a fraction: 0.25 is true about a quarter
     * of the time, 1.0 or more is always true, and null fails on unboxing.
     */
    public static boolean randomChance(Double percent) {
        return new Random().nextFloat() <= percent;
    }

    public static String stackTraceToString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * True only when clazz is in KNOWN_TYPES and is not the same Class as type; for example
     * (int.class, Integer.class) gives true and (int.class, int.class) gives false.
     */
    public static boolean isUnknownType(Class<?> clazz, Class<?> type) {
        return clazz != type && isKnownType(clazz);
    }

    public static boolean isKnownType(Class<?> type) {
        return KNOWN_TYPES.contains(type);
    }

    /**
     * Checks the package of the field's declared type, not of the class declaring the field;
     * primitive and array types have no package and yield false.
     */
    public static boolean isSdkField(Field field) {
        Class<?> type = field.getType();
        Package pkg = type.getPackage();
        return pkg != null
                && pkg.getName() != null
                && (pkg.getName().startsWith("com.mibefen.sdk") || pkg.getName().startsWith("p.haeg.w"));
    }

    public static Set<Class<?>> buildKnownTypes() {
        Set<Class<?>> knownTypes = new HashSet<>();
        knownTypes.add(Boolean[].class);
        knownTypes.add(Boolean.class);
        knownTypes.add(boolean[].class);
        knownTypes.add(boolean.class);
        knownTypes.add(Character[].class);
        knownTypes.add(Character.class);
        knownTypes.add(char.class);
        knownTypes.add(Byte[].class);
        knownTypes.add(Byte.class);
        knownTypes.add(byte[].class);
        knownTypes.add(byte.class);
        knownTypes.add(Short[].class);
        knownTypes.add(Short.class);
        knownTypes.add(short[].class);
        knownTypes.add(short.class);
        knownTypes.add(Integer[].class);
        knownTypes.add(Integer.class);
        knownTypes.add(int[].class);
        knownTypes.add(int.class);
        knownTypes.add(Long[].class);
        knownTypes.add(Long[][].class);
        knownTypes.add(Long.class);
        knownTypes.add(long[].class);
        knownTypes.add(long.class);
        knownTypes.add(Float[].class);
        knownTypes.add(Float.class);
        knownTypes.add(float[].class);
        knownTypes.add(float.class);
        knownTypes.add(Double[].class);
        knownTypes.add(Double.class);
        knownTypes.add(double[].class);
        knownTypes.add(double.class);
        knownTypes.add(Void.class);
        knownTypes.add(void.class);
        knownTypes.add(Class.class);
        knownTypes.add(Class[].class);
        knownTypes.add(String.class);
        knownTypes.add(BigInteger.class);
        knownTypes.add(BigDecimal.class);
        knownTypes.add(AtomicBoolean.class);
        knownTypes.add(AtomicInteger.class);
        knownTypes.add(AtomicLong.class);
        knownTypes.add(AtomicDouble.class);
        return knownTypes;
    }

    /**
     * Clamps only the end index: ("abcdef", 2, 10) returns "cdef", while a negative begin, or one
     * past the clamped end, still throws.
     */
    public static String safeSubstring(String input, int beginIndex, int endIndex) {
        return input.substring(beginIndex, Math.min(endIndex, input.length()));
    }

    public static Set<String> extractUrls(String content) {
        Set<String> urls = new HashSet<>();
        Matcher matcher = URL_PATTERN.matcher(content);
        while (matcher.find())
            urls.add(matcher.group(0));
        return urls;
    }

    /**
     * A null object gives an empty set; otherwise every string JsonUtils.collectStrings returns is
     * scanned and matches are merged without duplicates.
     */
    public static Set<String> extractUrls(JSONObject jsonObject) {
        Set<String> urls = new HashSet<>();
        if (jsonObject == null) {
            return urls;
        }

        for (String str : JsonUtils.collectStrings(jsonObject)) {
            Matcher matcher = URL_PATTERN.matcher(str);
            while (matcher.find()) {
                urls.add(matcher.group(0));
            }
        }
        return urls;
    }


    /**
     * A null or empty array means no restriction and returns true; otherwise membership uses
     * equals, so a null value matches only a null element.
     */
    public static <T> boolean containsOrEmpty(T[] array, T value) {
        if (array == null || array.length < 1) return true;
        return Arrays.asList(array).contains(value);
    }

    public static void finishActivity(WeakReference<Activity> activity) {
        if (activity == null
                || activity.get() == null
                || activity.get().isDestroyed()) return;

        // The state is checked again because the task may run later, when the activity can be
        // gone; clearing the reference afterward makes repeat calls stop at the first check.
        runOnMainOrPost(() -> {
            if (activity.get() == null
                    || activity.get().isDestroyed()) return;
            activity.get().finish();
            activity.clear();
        });
    }
}
