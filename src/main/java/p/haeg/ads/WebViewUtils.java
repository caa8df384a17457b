/*
 * Small Android helpers: a depth-first search for the first WebView in a view tree, a check for
 * empty JSON text, and extraction of the Chrome major version from a user-agent string.
 */
package p.haeg.ads;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.VideoView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class WebViewUtils {

    /**
     * Children are visited in index order and the first WebView found at any depth is returned.
     * ViewStub and VideoView yield null without further checks.
     */
    public static WebView findWebView(View view) {
        if (view == null) return null;
        if (view instanceof WebView) {
            return (WebView) view;
        } else if (view instanceof ViewStub) {
            return null;
        } else if (view instanceof VideoView) {
            return null;
        } else if (view instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view;
            for (int i = 0; i < parent.getChildCount(); i++) {
                WebView webView = findWebView(parent.getChildAt(i));
                if (webView != null) {
                    return webView;
                }
            }
            return null;
        }
        return null;
    }

    public static boolean isEmptyJson(String json){
        // "{}" is not treated as empty; only null or empty text, "[]" and "null" are.
        return TextUtils.isEmpty(json) || json.equals("[]") || json.equals("null");
    }
    public static int parseChromeVersion(String userAgent) {
        if (TextUtils.isEmpty(userAgent)) {
            return 0;
        }
        // Example: "x Chrome/12.3.4" matches " Chrome/12.3.4", and splitting on "/" and then "."
        // yields 12. A version with no dot, such as "Chrome/12", returns 0, as does a string
        // without a match.
        Pattern pattern = Pattern.compile("(\\n\\r)*.[C|c]hrome/(([0-9]|\\.)+)");
        Matcher matcher = pattern.matcher(userAgent);
        if (matcher.find()) {
            String group = matcher.group(0);
            String[] s = group.split("/");
            if (s.length > 1) {
                String[] s1 = s[1].split("\\.");
                if (s1.length > 1) {
                    return Integer.parseInt(s1[0]);
                }
            }
        }
        return 0;
    }
}
