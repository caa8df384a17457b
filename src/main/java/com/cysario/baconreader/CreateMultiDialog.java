/*
 * Dialog that asks for a new multireddit name and privacy setting, then creates the multireddit
 * through SubredditManager.postMulti, optionally seeded with one subreddit. show builds a fresh
 * dialog each time, so after an invalid name or a failed request the dialog reappears with the
 * error on the input, an empty name field and the private box checked again. On success the
 * listener receives the normalized name.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.SubredditManager;
import com.cysario.baconreader.reddit.LabeledMulti;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class CreateMultiDialog {
	private final Activity activity;
	private final OnCreatedListener onCreatedListener;
	
	/**
	 * A plain class with a no-op default, so callers override onCreated only; it receives the name
	 * after trimming and lowercasing.
	 */
	public static class OnCreatedListener { public void onCreated(String newMultiName) {} }
	public CreateMultiDialog(Activity activity, OnCreatedListener onCreatedListener) {
		this.activity = activity;
		this.onCreatedListener = onCreatedListener;
	}
	/**
	 * initalSubreddit may be null, which creates an empty multi; errorMessage, when not null, is
	 * shown on the name input.
	 */
	public void show(final String initalSubreddit, String errorMessage) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		LinearLayout container = (LinearLayout) inflater.inflate(R.layout.multireddit_create, null);
		final EditText input = (EditText) container.findViewById(R.id.multireddit_name);
		input.setSingleLine(true);
		final CheckBox isPrivateControl = (CheckBox) container.findViewById(R.id.is_private);
		ThemeHelper.applyRobotoMedium(isPrivateControl);
		ThemeHelper.applyFontSize(isPrivateControl);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) { input.setTextColor(-1); }
		if (errorMessage != null) { input.setError(errorMessage); }
		isPrivateControl.setChecked(true);
		
		CharSequence buttonText = activity.getText(R.string.add);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// Normalized before validation and sending: "  Funny " becomes "funny".
				String multiName = input.getText().toString().trim().toLowerCase();
				boolean isPrivate = isPrivateControl.isChecked();
				sendMultireddit(dialog, multiName, isPrivate, initalSubreddit);
			}
		};
		Utils.getAlertBuilder(activity)
				.setTitle(R.string.multi_add)
				.setView(container)
				.setPositiveButton(buttonText, onClickListener)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private void sendMultireddit(final DialogInterface dialog, final String multiName, boolean isPrivate, final String initalSubreddit) {
		// An invalid name never reaches the network; the dialog is replaced by a fresh one that
		// shows the error.
		if (!Utils.isValidSubredditName(multiName)) {
			dialog.dismiss();
			show(initalSubreddit, "Invalid multireddit name");
			return;
		}

		final ProgressDialog progressDialog = Utils.getProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.multi_adding));
		progressDialog.show();

		List<String> subredditList = new ArrayList<String>();
		// The new multi starts with zero or one subreddit.
		if (initalSubreddit != null) { subredditList.add(initalSubreddit); }
		// Both outcomes close the input dialog and the progress dialog. On failure, the server's
		// error text is shown in a new input dialog.
		Tasks.OnCompleteListener<LabeledMulti> listener = new Tasks.OnCompleteListener<LabeledMulti>() {
			@Override public void onComplete(LabeledMulti multi) { 
				dialog.dismiss();
				progressDialog.dismiss();
				onCreatedListener.onCreated(multiName);
			}
			@Override public void onCancel(String error) {
				dialog.dismiss();
				progressDialog.dismiss();
				show(initalSubreddit, error);
			}
		};
		SubredditManager.postMulti(multiName, isPrivate, subredditList, activity, true, listener);
	}
}
