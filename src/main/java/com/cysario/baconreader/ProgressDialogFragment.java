/*
 * Shows a ProgressDialog whose message and cancel setting come from the fragment arguments, and
 * keeps the fragment across configuration changes.
 */
package com.cysario.baconreader;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
	private static final String ARG_MESSAGE = "ARG_MESSAGE";
	private static final String ARG_CANCELABLE = "ARG_CANCELABLE";

	private String message;
	private boolean cancelable = true;

	/**
	 * Create instances through this factory, since onCreate reads the arguments without a null
	 * check.
	 */
	public static ProgressDialogFragment instance(String message, boolean cancelable) {
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		args.putBoolean(ARG_CANCELABLE, cancelable);
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		message = getArguments().getString(ARG_MESSAGE);
		cancelable = getArguments().getBoolean(ARG_CANCELABLE, true);
		setCancelable(cancelable);
		// A retained instance keeps the message and the cancelable flag across recreation.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(message);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message stops the dialog that is torn down with the view from
		// dismissing the retained fragment.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}

		super.onDestroyView();
	}
}
