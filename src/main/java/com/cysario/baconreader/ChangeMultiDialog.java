/*
 * Shows a dialog to rename a multi and switch its private flag, then saves the change through
 * SubredditManager. show fills the fields from dr.multi, plus an optional error. The positive
 * button passes the lowercased name to sendMultireddit, which validates it and checks the local
 * database for a clash. Only when the name or privacy actually changed does it post the multi with
 * its existing subreddits, and for a rename it then deletes the old multi. Validation and post
 * failures reopen the dialog with the error; every other path ends by reporting the resulting name
 * to OnCreatedListener.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.DBManager;
import com.cysario.baconreader.data.DbReddit;
import com.cysario.baconreader.data.SubredditManager;
import com.cysario.baconreader.reddit.LabeledMulti;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.utils.Utils;

public class ChangeMultiDialog {
    private final Activity activity;
    private final OnCreatedListener onCreatedListener;

    public ChangeMultiDialog(Activity activity, OnCreatedListener onCreatedListener)
    {
        this.activity = activity;
        this.onCreatedListener = onCreatedListener;
    }

    public void show(final DbReddit dr, String errorMessage) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.multireddit_create, null);
        final EditText inputControl = (EditText)linearLayout.findViewById(R.id.multireddit_name);
        final CheckBox isPrivateControl = (CheckBox)linearLayout.findViewById(R.id.is_private);

        if (Build.VERSION.SDK_INT <= 11) {
            inputControl.setTextColor(Color.WHITE);
        }
        // The field is always refilled from dr.multi, so reopening after an error replaces
        // whatever name the user had typed.
        inputControl.setText(dr.multi.name);
        isPrivateControl.setChecked(dr.multi.is_private);
        if (errorMessage != null) {
            inputControl.setError(errorMessage);
        }

        CharSequence label = activity.getText(R.string.change);

        Utils.getAlertBuilder(activity)
                .setTitle(R.string.multi_add)
                .setView(linearLayout)
                .setPositiveButton(label, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Trimmed and lowercased before validation and comparison, so " Pics " is
                        // checked and compared as "pics".
                        String multiName = inputControl.getText().toString().trim().toLowerCase();
                        boolean isPrivate = isPrivateControl.isChecked();

                        sendMultireddit(dialog, dr, multiName, isPrivate);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void sendMultireddit(DialogInterface dialog, final DbReddit dr, final String multiName, boolean isPrivate)
    {
        // An invalid name closes this dialog and opens a fresh one carrying the error text,
        // without any network call.
        if (!Utils.isValidSubredditName(multiName)) {
            dialog.dismiss();
            show(dr, "Invalid multireddit name");
            return;
        }

        // A clash is only looked up when the name differs; keeping the current name never counts
        // as a duplicate.
        if (dr != null && !dr.multi.name.equals(multiName)) {
            DbReddit drDb = DBManager.fetchDbMulti(multiName);

            if (drDb != null) {
                dialog.dismiss();
                show(dr, activity.getString(R.string.exists_name));
                return;
            }
        }

        final ProgressDialog progressDialog = Utils.getProgressDialog(activity);
        progressDialog.setMessage(
                dr == null? activity.getString(R.string.multi_adding):
                            activity.getString(R.string.multi_changing));
        progressDialog.show();
        // Computed before the request so the completion handler knows whether an old multi must be
        // removed.
        final boolean nameChanged = !dr.multi.name.equals(multiName);

        // When neither name nor privacy changed, no request is sent and the current name is
        // reported right away.
        if (nameChanged || dr.multi.is_private != isPrivate)
        {
            // The multi is posted under the new name with the same subreddit list; on a rename
            // this creates the new multi before the old one is removed.
            SubredditManager.postMulti(multiName, isPrivate, dr.multi.subreddits, activity, false, new Tasks.OnCompleteListener<LabeledMulti>() {
                @Override
                public void onComplete(LabeledMulti result) {
                    if (nameChanged) {
                        deleteMulti(progressDialog, dr, multiName);
                    } else {
                        progressDialog.dismiss();
                        onCreatedListener.onCreated(multiName);
                    }
                }

                @Override
                public void onCancel(String error) {
                    progressDialog.dismiss();
                    show(dr, error);
                }
            });
        } else {
            progressDialog.dismiss();
            onCreatedListener.onCreated(dr.multi.name);
        }
    }

    private void deleteMulti(final ProgressDialog progressDialog, final DbReddit dr, final String multiName)
    {
        // Deletes the old multi after a rename. Even if the delete fails, the new multi already
        // exists, so the error is only shown as a toast and the new name is still reported.
        SubredditManager.deleteMulti(activity, dr, new Tasks.OnCompleteListener<Void>() {
            @Override
            public void onComplete(Void result) {
                progressDialog.dismiss();
                onCreatedListener.onCreated(multiName);
            }

            @Override
            public void onCancel(String error) {
                progressDialog.dismiss();
                Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                onCreatedListener.onCreated(multiName);
            }
        });
    }

    /**
     * A class with a no-op onCreated rather than an interface, so callers override only when they
     * need the name.
     */
    public static class OnCreatedListener
    {
        public void onCreated(String multiName)
        {
        }
    }
}
