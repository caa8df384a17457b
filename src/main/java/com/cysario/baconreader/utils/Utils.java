/*
 * Collects stateless helpers used across the app: URL and string parsing, case-insensitive list
 * lookups, version comparison, unit and screen-size conversion, storage directory selection,
 * dialogs, keyboard and tooltip display, link opening and ad or WebView setup. The only shared
 * state is lazily cached values: screen size, display density and one time formatter. Zero in the
 * screen-size and density fields means "not read yet", so the getters fill them on first use. Most
 * screen and unit helpers read the application object or system resources directly, so they assume
 * the application has been created before they are called.
 */
package com.cysario.baconreader.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ocpsoft.pretty.time.PrettyTime;
import com.cysario.baconreader.BaconReader;
import com.cysario.baconreader.Preferences;
import com.cysario.baconreader.R;
import com.cysario.baconreader.reddit.Link;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils
{
    private static final String TAG = "Utils";

    /**
     * Display density factor; 0 until getDIP or getPx first reads it from system resources.
     */
    public static float scale;

    private static final int SDK_VERSION;
    /**
     * Values 0, 1 and 2 (set in the static block) match MenuItem's never, if-room and always
     * action flags.
     */
    public static int SHOW_AS_ACTION_NEVER;
    public static int SHOW_AS_ACTION_ALWAYS;
    public static int SHOW_AS_ACTION_IFROOM;

    /**
     * Physical screen size in pixels, cached by initScreenSize; 0 means it has not been measured
     * yet.
     */
    private static int screenHeight;
    private static int screenWidth;

    /**
     * Shared formatter for relative times, created once in the static block.
     */
    private static PrettyTime prettyTime;

    /**
     * Forces software rendering for the view; on API 11 and lower nothing is changed.
     */
    public static void setSoftwareLayer(View v) {
        if (Build.VERSION.SDK_INT > 11) v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Measures lazily on the first call, then returns the cached width.
     */
    public static int getScreenWidth() {
        if (screenWidth == 0) initScreenSize();
        return screenWidth;
    }

    public static int getScreenHeight() {
        if (screenHeight == 0) initScreenSize();
        return screenHeight;
    }

    /**
     * Orientation-independent size: on a 1080x2340 screen, min is 1080 whichever way the device is
     * held.
     */
    public static int getScreenMin() { return Math.min(getScreenWidth(), getScreenHeight()); }
    public static int getScreenMax() { return Math.max(getScreenWidth(), getScreenHeight()); }

    /**
     * Fills screenWidth and screenHeight from the application's default display, trying
     * full-screen sizes by reflection first because they include system bars.
     */
    private static void initScreenSize() {
        BaconReader application = BaconReader.getApplication();
        WindowManager windowManager = (WindowManager)application.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Any reflection failure is swallowed and leaves the fields at 0, which sends control to
        // the fallback below.
        if (Build.VERSION.SDK_INT >= 17) {
            // hack to get Display.getRealSize for API 17 and up
            try {
                Point size = new Point();
                Method m = Display.class.getMethod("getRealSize", Point.class);
                m.invoke(display, size);
                screenWidth = size.x;
                screenHeight = size.y;
            }
            catch (Exception e) { }
        }
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
            // hack to get Display.getRawWidth + getRawHeight for API 14 to 16
            try {
                screenWidth = (Integer)Display.class.getMethod("getRawWidth").invoke(display);
                screenHeight = (Integer)Display.class.getMethod("getRawHeight").invoke(display);
            }
            catch (Exception e) { }
        }
        // Fallback for older APIs or failed reflection: the deprecated getWidth and getHeight,
        // which may exclude decoration areas.
        if (screenWidth == 0 || screenHeight == 0) {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
    }

    public static boolean isValidUsername(String username) {
        // Accepts one or more letters, digits, underscores or hyphens; null and empty fail.
        return !TextUtils.isEmpty(username) && username.matches("^[A-Za-z0-9_\\-]+$");
    }

    public static boolean isValidSubredditName(String name) {
        // Needs at least two characters, the first a letter or digit; hyphens are rejected here,
        // unlike usernames.
        return !TextUtils.isEmpty(name) && name.matches("^[A-Za-z0-9][A-Za-z0-9_]+$");
    }

    public static boolean objectsEqual(Object object1, Object object2) {
        // Null-safe equality: two nulls are equal, one null never equals a non-null.
        return (object1 == null && object2 == null) || (object1 != null && object2 != null && object1.equals(object2));
    }

    // Returns lowercase extension
    public static String getUrlExtension(String url) {
        if (url == null) return "";
        Uri uri = Uri.parse(url);
        String lastSegment = uri.getLastPathSegment();
        if (lastSegment == null) return "";
        int lastDot = lastSegment.lastIndexOf(".");
        if (lastDot == -1 || lastDot == lastSegment.length()-1) return "";
        return lastSegment.substring(lastDot+1).toLowerCase();
    }

    /**
     * Returns "" when the URL is null or has no host, so callers can compare without null checks.
     */
    public static String getUrlHost(String url) {
        if (url == null) return "";
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host == null) return "";
        return host.toLowerCase();
    }

    /**
     * Matches the domain itself or any subdomain, case-insensitively: "m.example.com" is on
     * "example.com", but "notexample.com" is not because a dot must precede the domain.
     */
    public static boolean isHostOnDomain(String host, String domain) {
        if (host == null || domain == null) return false;
        host = host.toLowerCase();
        domain = domain.toLowerCase();
        return host.equals(domain) || host.endsWith("." + domain);
    }

    public static boolean isUrlOnDomain(String url, String domain) {
        return isHostOnDomain(getUrlHost(url), domain);
    }

    /**
     * Cuts at the first "?", so any fragment after the query is dropped too.
     */
    public static String getUrlWithoutQuery(String url) {
        if (url == null) return "";
        int questionMark = url.indexOf("?");
        if (questionMark == -1) return url;
        return url.substring(0, questionMark);
    }

    public static String getUrlQuery(String url) {
        if (url == null) return "";
        int questionMark = url.indexOf("?");
        // "page?a=1" gives "a=1"; both "page" and "page?" give "".
        if (questionMark == -1 || questionMark == url.length()-1) return ""; // no "?" or empty query
        return url.substring(questionMark+1);
    }

    /**
     * Encodes for a query component (spaces become "+"); null is returned only if UTF-8 were
     * unsupported.
     */
    public static String urlEncode(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        }
        catch (UnsupportedEncodingException e) { return null; }
    }

    public static String urlDecode(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        }
        catch (UnsupportedEncodingException e) { return null; }
    }

    /**
     * Keeps empty fields: "a,,b" gives [a, "", b], "a," gives [a, ""], ",a" gives ["", a]; ""
     * gives an empty list and null gives null.
     */
    public static List<String> split(String str, char separate) {
        if (str == null) return null;
        List<String> list = new ArrayList<String>();
        int pos = 0;
        while (pos < str.length()) {
            int next = pos;
            while (next < str.length() && str.charAt(next) != separate) next++;
            list.add(str.substring(pos, next));
            pos = next+1;
            // Without this, a string ending in the separator would lose its final empty field,
            // because the loop ends once pos reaches the length.
            if (pos == str.length()) list.add(""); // trailing separator indicates empty
        }
        return list;
    }

    /**
     * Scans from the end, so with duplicates the last matching index is returned; -1 when none
     * match.
     */
    public static int indexOfCaseInsensitive(String[] str, String value) {
        for (int i = str.length-1; i >= 0; i--) {
            if (value.equalsIgnoreCase(str[i])) return i;
        }
        return -1;
    }

    public static int indexOfCaseInsensitive(List<String> list, String value) {
        for (int i = list.size()-1; i >= 0; i--) {
            if (value.equalsIgnoreCase(list.get(i))) return i;
        }
        return -1;
    }

    /**
     * Case-insensitive membership test; stops at the first match.
     */
    public static boolean containsCaseInsensitive(Iterable<String> c, String value) {
        for (String s : c) {
            if (s.equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    /**
     * Removes only one entry, the last case-insensitive match, via indexOfCaseInsensitive.
     */
    public static boolean removeCaseInsensitive(List<String> list, String value) {
        int index = indexOfCaseInsensitive(list, value);
        if (index < 0) return false;
        list.remove(index);
        return true;
    }

    /**
     * Clears the list in place so existing references see the new content; a null collection
     * leaves it empty.
     */
    public static <T> void replaceListContents(List<T> list, Collection<T> newContent) {
        list.clear();
        if (newContent != null) list.addAll(newContent);
    }

    // compare version (in the form of "x.y.z") against a version (in the from of [x, y, z])
    // return -1 if version is less than target, 0 if version equals target, 1 if version is greater than target
    public static int compareVersion(String version, int[] target) {
        // Inputs shorter than three characters, such as "2", always compare as lower, whatever
        // their value.
        if (version == null || version.length() < 3 || target.length != 3) return -1;
        int tPos = 0, tLast = 0;
        // Compares component by component and returns at the first difference: "1.10.3" against
        // [1, 9, 0] returns 1 at the second part because 10 > 9.
        for (int vPos = 0; vPos < 3; vPos++) {
            // find the next period as long as we're not past the end
            tPos = version.indexOf('.', tLast);
            // A missing period means the current part runs to the end of the string.
            if (tPos == -1) tPos = version.length();
            // try to parse the token; unparsable parts count as 0
            int vPart = 0;
            try {
                // Components past the end count as 0, so "1.2" equals [1, 2, 0]: for the third
                // part tLast is 4, past the length 3, and vPart stays 0.
                if (tLast < version.length() && tPos > tLast) vPart = Integer.parseInt(version.substring(tLast, tPos));
            }
            catch (NumberFormatException e) { }
            if (vPart < target[vPos]) return -1;
            if (vPart > target[vPos]) return 1;
            tLast = tPos+1;
        }
        return 0;
    }

    /**
     * Strips leading and trailing newline characters only; inner blank lines stay. "\n\nab\n"
     * gives "ab".
     */
    public static CharSequence removeExtraLines(CharSequence source) {
        int len = source.length();
        if (len == 0) return source;
        int start = 0;
        for (int i = 0; i < source.length() && source.charAt(i) == '\n'; i++) {
            start = i+1;
        }
        int end = source.length() - 1;
        for (int i = end; i >= 0 && source.charAt(i) == '\n'; i--) {
            end = i-1;
        }
        // Math.max keeps the range valid for all-newline input: "\n\n" ends with start 2 and end
        // -1, producing the empty subsequence (2, 2).
        return source.subSequence(start, Math.max(start, end + 1));
    }

    /**
     * Returns the index of v in values, using 0 both for a match at index 0 and for null or
     * unmatched input.
     */
    public static int getValue(String[] values, String v) {
        if (v == null) return 0;
        for (int i = 0; i < values.length; i++) {
            if (v.equals(values[i])) return i;
        }
        return 0;
    }

    static {
        scale = 0;

        SDK_VERSION = Build.VERSION.SDK_INT;
        SHOW_AS_ACTION_NEVER = 0;
        SHOW_AS_ACTION_IFROOM = 1;
        SHOW_AS_ACTION_ALWAYS = 2;

        prettyTime = new PrettyTime(new Locale(""));
    }

    /**
     * Hides thumbnails for adult links unless the user allows them, and requires a thumbnail
     * starting with "http" (covering "https"), so placeholder values without a URL are rejected.
     */
    public static boolean canShowThumbnail(Link link) {
        if (link.over_18 && !Preferences.getShowNSFWImages()) return false;
        String thumbnail = link.thumbnail;
        if (thumbnail == null || thumbnail.length() <= 0 || !thumbnail.startsWith("http")) return false;
        return true;
    }

    /**
     * Read from system resources, so the result is the device's density regardless of any
     * app-level resource configuration.
     */
    public static int getDensity() {
        return Resources.getSystem().getDisplayMetrics().densityDpi;
    }

    public static boolean isLowDensity() {
        return Resources.getSystem().getDisplayMetrics().densityDpi < DisplayMetrics.DENSITY_MEDIUM;
    }

    /**
     * The tablet layout is a user preference, kept separately for landscape and portrait and
     * chosen by the current orientation.
     */
    public static boolean showTabletDesign(Activity activity) {
        int orientation = activity.getResources().getConfiguration().orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Preferences.getLandscapeTabletDesign();
        } else {
            return Preferences.getPortraitTabletDesign();
        }
    }

    public static boolean isLandscape(Context context) {
        int orientation = context.getResources().getConfiguration().orientation;
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Multiplies by density and rounds: with density 2.75, 10 becomes 28 (27.5 rounded).
     */
    public static int getDIP(double px) {
        if (scale == 0) scale = Resources.getSystem().getDisplayMetrics().density;
        return (int)Math.round(px*scale);
    }
    /**
     * The inverse of getDIP, dividing by density and rounding: with density 2.75, 28 becomes 10.
     */
    public static int getPx(double dip) {
        if (scale == 0) scale = Resources.getSystem().getDisplayMetrics().density;
        return (int)Math.round(dip/scale);
    }

    /**
     * Reports no permanent menu key on every device; the context is not consulted.
     */
    public static Boolean hasPermanentMenuKey(Context context) {
        return false;
    }

    /**
     * Pins the activity to portrait or landscape until disableLockScreen restores the unspecified
     * orientation.
     */
    public static void lockScreen(Activity activity, boolean portrait) {
        activity.setRequestedOrientation(portrait? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public static void disableLockScreen(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public static AlertDialog.Builder getAlertBuilder(Context context) { return new AlertDialog.Builder(context); }


    public static ProgressDialog getProgressDialog(Context context) {
        return new ProgressDialog(context);
    }

    // copies CharSequence content to Clip Board
    public static void clipBoard(Context context, CharSequence text){
    	try{
            // API 11 and up use the ClipData clipboard; older versions use the text-only
            // android.text clipboard service.
            if (Build.VERSION.SDK_INT >= 11) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipboardData = ClipData.newPlainText("", text);
                clipboard.setPrimaryClip(clipboardData);
            } else{
                android.text.ClipboardManager clipboard =
                        (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            }
            Toast.makeText(context, "Text copied to clipboard", Toast.LENGTH_SHORT).show();
        } catch (Exception e){
            ExtensionHelperKt.log("CrashFix", "Utils ExceptionLogging | Unable to copy content: " + e.getLocalizedMessage(), true);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    
    /**
     * Null and empty strings are returned unchanged; everything else goes through
     * StringUtils.unescapeHtml3.
     */
    public static String htmlDecode(String str){
        if (str == null) return null;
        if (str.length() == 0) return str;
        return StringUtils.unescapeHtml3(str);
    }
    
    public static void hideSoftKeyboard(Context context, EditText editText) {
    	InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE ); 
    	// Needs the EditText's window token, so it only works once the view is attached to a
    	// window.
    	inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0); 
    }
    
    public static void showSoftKeyboard(Context context, EditText editText) {
    	InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE ); 
    	inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED); 
    }
    
    /**
     * Falls back to the simple class name, so an exception without a message yields for example
     * "NullPointerException".
     */
    public static String getExceptionMessage(Throwable t) {
    	String message = t.getMessage();
    	if(message == null) message = t.getClass().getSimpleName();
    	return message;    	
    }
    
    public static void logWarning(String TAG, Throwable t) {
    	String message = getExceptionMessage(t); 
    	Log.w(TAG, message);
    }
    
    public static void logError(String TAG, Throwable t, String message) {
    	message = getExceptionMessage(t);
    	Log.e(TAG, message);
    	t.printStackTrace();
    }

    /**
     * Shows a short toast positioned next to the anchor view, in place of a real tooltip; empty or
     * null descriptions show nothing.
     */
    public static void showTooltip(Activity activity, View anchor, String description) {
        if (TextUtils.isEmpty(description)) return;

        Toast toast = Toast.makeText(activity, description, Toast.LENGTH_SHORT);

        Rect visibleFrame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        int[] loc = new int[2];
        anchor.getLocationInWindow(loc);
        // Anchor position relative to the visible frame, which removes the status bar offset from
        // window coordinates.
        int xOffset = loc[0]-visibleFrame.left, yOffset = loc[1]-visibleFrame.top;

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        int widthSpec = View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(screenHeight, View.MeasureSpec.UNSPECIFIED);
        // The toast view is measured up front so its width and height can be used to place it
        // before it is shown.
        toast.getView().measure(widthSpec, heightSpec);
        int width = toast.getView().getMeasuredWidth(), height = toast.getView().getMeasuredHeight();

        // Centres the toast on the anchor and clamps it to the screen: an anchor at x 100 and 40
        // wide with a 200-wide toast gives 100+20-100 = 20, kept because 20 is between 0 and
        // screenWidth-200.
        xOffset = Math.min(screenWidth-width, xOffset+anchor.getWidth()/2-width/2);
        xOffset = Math.max(0, xOffset);
        // Anchors in the upper half get the toast 3 px below them, anchors in the lower half get
        // it 3 px above, so it stays on screen.
        yOffset = (yOffset < screenHeight/2)? yOffset+anchor.getHeight()+3 : yOffset-height-3;
        toast.setGravity(Gravity.TOP | Gravity.LEFT, xOffset, yOffset);

        toast.show();
    }

    /**
     * Null streams are ignored and close failures are only printed, so it can be called from
     * finally blocks.
     */
    public static void closeStream(Closeable stream) {
        if (stream == null) return;
        try {
            stream.close();
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Creates the app folder under external storage if needed; returns null when it neither exists
     * nor can be created.
     */
    private static File getExternalAppDir() {
        File extDir = new File(Environment.getExternalStorageDirectory(), "CysaRio/BaconReader");
        if (extDir.exists() || extDir.mkdirs()) return extDir;
        return null;
    }

    // Tries to use the external cache dir if SD is mounted. Otherwise, fall back to app cache.
    public static File getCacheDir(Context context) {
        // Falls through three choices in order: the context's external cache, the app folder on
        // external storage, then internal cache; the last is used when storage is not mounted or
        // both external options fail.
        String state = null;
        try { state = Environment.getExternalStorageState(); } catch (NullPointerException e) { Utils.logError(TAG, e, null); }
        if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
            File file = null;
            try { file = context.getExternalCacheDir(); } catch (NullPointerException e) { Utils.logError(TAG, e, null); }
            if (file == null) file = getExternalAppDir();
            if (file != null) return file;
        }
        // fall back to default
        return context.getCacheDir();
    }

    /**
     * True only when external storage is mounted read-write.
     */
    public static boolean checkSD() { return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); }

    // folder in external or internal storage. creates dir/.nomedia if it doesn't exist
    public static File getDir(File parent, String dir) {
        File file = new File(parent, dir);
        if (!file.exists()) {
            if (!file.mkdir()) {
                Log.w(TAG, "Failed to create dir "+dir);
                return null;
            }
            try { new File(file,".nomedia").createNewFile(); }
            catch (IOException e) { Log.w(TAG, "Failed to create .nomedia in "+dir); }
        }
        return file;
    }

    /**
     * Uses the application's display metrics including font scaling, and truncates rather than
     * rounds.
     */
    public static int spToPx(int sp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp,
                BaconReader.getApplication().getResources().getDisplayMetrics());
    }

    public static int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp,
                BaconReader.getApplication().getResources().getDisplayMetrics());
    }

    /**
     * Divides by the pixel size of 1 dp and truncates: 1080 px at density 2.75 gives 392 (392.7).
     */
    public static int pxToDp(int px) {
        return (int)(px / TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1,
                BaconReader.getApplication().getResources().getDisplayMetrics()));
    }

    /**
     * The input is in seconds, hence the multiplication by 1000 to make milliseconds for Date.
     */
    public static String getPrettyTime(long timeUTC) {
        Date time = new Date(timeUTC*1000);
        return prettyTime.format(time);
    }

    public static String getVersionInfo(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // Package names containing "premium" get a "Premium " prefix; a fixed parenthesized
            // suffix is appended after the version name.
            String version = packageInfo.packageName.contains("premium") ? "Premium " : "";
            version += "Version " + packageInfo.versionName;
            version += " (1458)";

            return version;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    // Change button rows into a column and view them stacked. Skipped on tablets before Lollipop
    // unless forceStack is set.
    public static void showButtonsAsStack(AlertDialog dialog, boolean forceStack) {
        LinearLayout.LayoutParams layoutParams;
        Button[] button = {null, null, null};
        LinearLayout linearLayout = null;

        // A screen is treated as a tablet when its smaller side is at least 600 dp.
        int dp = pxToDp(getScreenMin());
        boolean tablet = (dp >= 600);

        if (Build.VERSION.SDK_INT >= 21 || !tablet || forceStack) {

            try {
                linearLayout = null;
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.RIGHT;
                // Missing buttons come back null and are skipped below; the parent of the first
                // present button is taken as the row to restack.
                button[0] = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                button[1] = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                button[2] = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);

                for (Button button1 : button) {
                    if (button1 != null) {
                        button1.setLayoutParams(layoutParams);
                        if (linearLayout == null) {
                            linearLayout = (LinearLayout) button1.getParent();
                        }
                    }
                }

                // Turning the button row vertical and right-aligned stacks the buttons in one
                // column; any layout error is ignored so the dialog still shows with its default
                // layout.
                if (linearLayout != null) {
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setGravity(Gravity.RIGHT);
                }
            }
            catch (Exception e) { /* no big deal */}
        }
    }

    /**
     * Walks up the parents to the nearest ViewPager and asks it to stop intercepting touches for
     * the current gesture; without an enclosing ViewPager nothing happens.
     */
    public static void disableViewPagerPaging(View view){
        ViewParent viewParent = view.getParent();

        // walk up the hierarchy until a ViewPager is found
        while (!(viewParent instanceof ViewPager)) {
            if (viewParent == null) return;
            viewParent = viewParent.getParent();
        }
        viewParent.requestDisallowInterceptTouchEvent(true);
    }

    // only use activity as input to ensure the correct caller
    public static void openLinkInBrowser(final Activity activity, final String url) {
        // The extras carry the calling activity's class name and a force-browser flag for whatever
        // handles the view intent.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        browserIntent.putExtra("EXTRA_CALLER", activity.getClass().getName());
        browserIntent.putExtra("EXTRA_FORCE_BROWSER", true);
        try {
            activity.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            if(!activity.isFinishing()) {
                Toast.makeText(activity, R.string.link_cant_be_opened, Toast.LENGTH_SHORT).show();
            }
            e.printStackTrace();
        }
    }

    /**
     * Video links are opened through their fallback URL when one is present; other links use their
     * URL directly.
     */
    public static void openLinkInBrowser(final Activity activity, final Link link) {
        final String url = link.url;
        openLinkInBrowser(activity, link.isRedditVideo() ? getRedditVideoUrl(link) : url);
    }

    private static String getRedditVideoUrl(Link link) {
        // Try to grab the RedditVideo URL. Use fallback or Link url.
        String fallbackUrl = link.media().redditVideo.fallbackUrl;

        return !TextUtils.isEmpty(fallbackUrl) ? fallbackUrl : link.url;
    }

    /**
     * Finds the running process whose pid equals this process's pid; returns null when the
     * activity manager or the process list is unavailable or no entry matches.
     */
    private static String getProcessName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return null;
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();

        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo process : runningAppProcesses) {
                if (process.pid == android.os.Process.myPid()) return process.processName;
            }
        }

        return null;
    }

    // Logic to handle possible exception when using the Webview in other processes
    public static void handleMultiProcessWebViewData(Context context) {
        // WebView.setDataDirectorySuffix exists only from API 28, so older versions return early.
        if (Build.VERSION.SDK_INT < 28) return;

        String processName = getProcessName(context);
        Log.d(TAG, "ProcessName: " + processName);
        // Only processes other than the main one, whose name equals the package name, get a
        // separate WebView data directory suffix.
        if (!context.getPackageName().equals(processName)) {
            WebView.setDataDirectorySuffix(processName);
        }
    }

    /**
     * Only lowercase "http" and "https" schemes pass; other schemes and relative URLs fail.
     */
    public static boolean isValidScheme(String url) {
        Uri uri = Uri.parse(url);
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /**
     * Returns true if Play Services are available and the user has limited ad tracking.
     */
    public static boolean isLimitAdTracking(final Context context) {
        try{
            if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
                return false;
            }
            // The advertising-ID lookup is a blocking call; any failure here is logged and treated
            // as tracking not limited.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return adInfo.isLimitAdTrackingEnabled();
        }
        catch (Exception e){
            Log.d(TAG, "Exception while getting AdvertisingIdClientInfo", e);
        }
        return false;
    }

    /**
     * Uses the container's width, or the full display width when the container is null or not yet
     * laid out and so reports 0.
     */
    public static int getAdWidth(Context context, ViewGroup adContainer) {
        float adWidthPixels = adContainer != null ? adContainer.getWidth() : 0;
        if (adWidthPixels == 0) adWidthPixels = context.getResources().getDisplayMetrics().widthPixels;
        return (int) adWidthPixels;
    }

    public static String getDistribution() {
        return "GoogleMarket";
    }
}
