/*
 * Checks whether the app holds the INTERNET permission, using a Context held weakly so this
 * singleton does not keep it alive. setContext must be called before any check, and clearContext
 * undoes it.
 */
package p.haeg.ads;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public enum AdPermissionChecker {

    INSTANCE;

    public WeakReference<Context> appContext;

    public void setContext(Context context) {
        this.appContext = new WeakReference<>(context);
    }

    public PermissionStatus checkInternetPermission() {
        PermissionStatus status = getInternetPermissionState();
        // Any status other than HAVE_ALL_PERMISSIONS is reported as MISSING_INTERNET_PERMISSION.
        if (status != PermissionStatus.HAVE_ALL_PERMISSIONS) {
            return PermissionStatus.MISSING_INTERNET_PERMISSION;
        }
        return status;
    }

    public void clearContext() {
        this.appContext = null;
    }

    public PermissionStatus getInternetPermissionState() {
        return (ContextCompat.checkSelfPermission(appContext.get(), android.Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) ?
                PermissionStatus.HAVE_ALL_PERMISSIONS :
                PermissionStatus.MISSING_INTERNET_PERMISSION;
    }
}
