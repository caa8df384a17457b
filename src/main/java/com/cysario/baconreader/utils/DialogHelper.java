/*
 * Builds and shows alert dialogs through the app's alert builder. Two of them ask the user to log
 * in and open OAuthActivity from the positive button. The third explains choosing an image save
 * location and then hands control back to the caller's listener. Each method reads its strings
 * from the activity's resources and shows the dialog at once.
 */
package com.cysario.baconreader.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.cysario.baconreader.OAuthActivity;
import com.cysario.baconreader.R;
import com.cysario.baconreader.data.SessionManager;

/**
 * <br>Helper class for showing Dialogs.
 */
public class DialogHelper {

    /**
     * <br>Helper method for dialogs that require user to be logged in to use a specific feature.
     * @param activity
     */
    public static void loginRequiredDialog(final Activity activity,
                                           final int intentRequestCode) {
        final Resources res = activity.getResources();
        // Cancel is a neutral button that only dismisses the dialog.
        Utils.getAlertBuilder(activity).setTitle(res.getString(R.string.logged_in))
                .setMessage(res.getString(R.string.msg_not_logged_in))
                .setPositiveButton(res.getString(R.string.login), (arg0, arg1) -> {
                    Intent i = new Intent(activity, OAuthActivity.class);
                    // A code above zero starts login for a result, delivered to the activity's
                    // onActivityResult. Zero or a negative code starts it without expecting a
                    // result.
                    if (intentRequestCode > 0) {
                        activity.startActivityForResult(i, intentRequestCode);
                    } else {
                        activity.startActivity(i);
                    }
                }).setNeutralButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * <br>Helper method for dialogs that require user to login with particular scope. This method prompts the user to
     *  login again
     *
     * @param activity
     */
    public static void showLoginPromptForFeatureAccess(final Activity activity, final String feature) {
        final Resources res = activity.getResources();
        // Logged under the same "BR-1006" tag as the preferences screen's logging.
        ExtensionHelperKt.log("BR-1006", "DialogHelper Prompted dialog for " + feature + " feature access", true);
        // feature fills the format argument of notify_msg_scope_access_error.
        Utils.getAlertBuilder(activity).setTitle(res.getString(R.string.logged_in))
                .setMessage(res.getString(R.string.notify_msg_scope_access_error, feature))
                .setPositiveButton(res.getString(R.string.login), (arg0, arg1) -> {
                    // Dismisses the dialog before starting login, so it is not left on the
                    // activity underneath.
                    arg0.dismiss();
                    ExtensionHelperKt.log("BR-1006", "DialogHelper" + " Redirecting user to re-login", true);
                    //redirecting user to log in again
                    Intent i = new Intent(activity, OAuthActivity.class);
                    // The current session's username goes to OAuthActivity under the "username"
                    // extra. Unlike loginRequiredDialog, this dialog never asks for a result.
                    i.putExtra("username", SessionManager.getUsername());
                    activity.startActivity(i);
                }).setNeutralButton(res.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * <br> Helper dialog for asking the user to choose a save location for images.
     */
    public static void showSaveLocationAccessDialog(final Activity activity, final View.OnClickListener listener) {
        final Resources res = activity.getResources();
        ExtensionHelperKt.log("targetSDK30", "" + "DialogHelper" + " Document-tree dialog shown", true);
        // Only a positive button is set, so the listener runs only when that button is pressed.
        Utils.getAlertBuilder(activity).setTitle(res.getString(R.string.action_title_image_storage_location))
                .setMessage(res.getString(R.string.notify_msg_select_save_location))
                .setPositiveButton(res.getString(R.string.action_permission_open), (arg0, arg1) -> {
                    arg0.dismiss();
                    ExtensionHelperKt.log("targetSDK30", "" + "DialogHelper" + " Document-tree dialog dismissed", true);
                    // The listener receives a null View and must not rely on its argument.
                    listener.onClick(null);
                }).create().show();
    }

}
