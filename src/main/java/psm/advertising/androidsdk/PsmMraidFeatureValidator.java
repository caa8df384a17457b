/*
 * Reports whether the device and app can carry out each native MRAID feature, and logs every
 * answer. Each check except inline video asks whether the app holds a given Android permission.
 * Calendar support also needs API level 14 or higher and at least one activity that handles an
 * insert intent for an event item.
 */
package psm.advertising.androidsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;

class PsmMraidFeatureValidator {
    private static final String TAG = "MRAIDNativeFeatureManager";

    private PsmMraidFeatureValidator() {
    }

    static boolean isCalendarSupported(Context context) {
        boolean supported = false;
        if (Build.VERSION.SDK_INT >= 14 && hasPermission(context, "android.permission.WRITE_CALENDAR"))
        {
            Intent intent = new Intent("android.intent.action.INSERT")
                    .setType("vnd.android.cursor.item/event");
            // The query runs only after the version and permission checks pass. An empty list of
            // matching activities means no app can take the event, so the answer stays false.
            List list = context.getPackageManager().queryIntentActivities(intent, 0);
            supported = list.size() > 0;
        }
        PsmLog.d(TAG, "isCalendarSupported " + supported);
        return supported;
    }

    /**
     * Returns true whatever the context.
     */
    static boolean isInlineVideoSupported(Context context) {
        PsmLog.d(TAG, "isInlineVideoSupported " + true);
        return true;
    }

    static boolean isSmsSupported(Context context) {
        boolean supported = hasPermission(context, "android.permission.SEND_SMS");
        PsmLog.d(TAG, "isSmsSupported " + supported);
        return supported;
    }

    static boolean isStorePictureSupported(Context context) {
        boolean supported = hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        PsmLog.d(TAG, "isStorePictureSupported " + supported);
        return supported;
    }

    static boolean isTelSupported(Context context) {
        boolean supported = hasPermission(context, "android.permission.CALL_PHONE");
        PsmLog.d(TAG, "isTelSupported " + supported);
        return supported;
    }

    private static boolean hasPermission(Context context, String androidPermission) {
        boolean hasPermission;
        int result = context.checkCallingOrSelfPermission(androidPermission);
        // 0 is PackageManager.PERMISSION_GRANTED. Any other result counts as not held.
        hasPermission = result == 0;
        return hasPermission;
    }
}
