/*
 * Result of a permission check: internet missing, external storage missing, or all granted.
 */
package p.haeg.ads;

public enum PermissionStatus {
    MISSING_INTERNET_PERMISSION,
    MISSING_EXTERNAL_STORAGE_PERMISSION,
    HAVE_ALL_PERMISSIONS
}
