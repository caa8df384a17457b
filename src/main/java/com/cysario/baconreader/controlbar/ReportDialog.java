/*
 * Shows a dialog for reporting a link or comment. The reason comes from a subreddit rule picked in
 * a list, or from free text when no rule is picked. The static factories store the item name,
 * subreddit and kind in the fragment arguments, and onCreate copies them into fields before
 * onCreateDialog uses them. The Report button calls RedditApi.report, tells the optional listener
 * whether no reason was given, and shows a toast. Both buttons dismiss the dialog.
 */
package com.cysario.baconreader.controlbar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.cysario.baconreader.OnActionListener;
import com.cysario.baconreader.R;
import com.cysario.baconreader.adapters.ReportReasonAdapter;
import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.Rule;
import com.cysario.baconreader.utils.Utils;

public class ReportDialog extends DialogFragment {
	private static final String ARG_SUBREDDIT = "ARG_SUBREDDIT";
	/**
	 * This key holds the name of either a link or a comment, not only a link.
	 */
	private static final String ARG_ITEM_NAME = "ARG_LINK";
	private static final String ARG_KIND = "ARG_KIND";
	private ReportReasonAdapter adapter;
	private ListView listView;
	private EditText customReason;
	private String kind;
	private String name;
	private String subreddit;
	private OnActionListener<Boolean> listener;

	public static ReportDialog instance(Link link) {
		// The kind string "link" is only passed on to ReportReasonAdapter.
		return instance(link.name, link.subreddit, "link");
	}

	public static ReportDialog instance(Comment comment) {
		// Comments pass the kind "comments", which is also only forwarded to the adapter.
		return instance(comment.name, comment.subreddit, "comments");
	}

	/**
	 * Fragment arguments are restored when the fragment is recreated, so these three values
	 * outlive configuration changes.
	 */
	private static ReportDialog instance(String name, String subreddit, String kind) {
		Bundle args = new Bundle();
		args.putString(ARG_ITEM_NAME, name);
		args.putString(ARG_SUBREDDIT, subreddit);
		args.putString(ARG_KIND, kind);

		ReportDialog f = new ReportDialog();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before onCreateDialog, so name, subreddit and kind are set by the time the
		// adapter is built.
		name = getArguments().getString(ARG_ITEM_NAME);
		subreddit = getArguments().getString(ARG_SUBREDDIT);
		kind = getArguments().getString(ARG_KIND);
	}

	/**
	 * Returns this so it can be chained after instance(...).
	 */
	public ReportDialog setOnActionListener(OnActionListener<Boolean> listener) {
		this.listener = listener;

		return this;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v = inflater.inflate(R.layout.report_dialog, null);
		listView = (ListView) v.findViewById(R.id.listView);
		customReason = (EditText) v.findViewById(R.id.customReason);
		// Tapping the right-hand drawable clears the text
		customReason.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only the finger lift is checked, so a touch that starts on the icon but ends
				// elsewhere does not clear the text.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Index 2 of getCompoundDrawables() is the right drawable. For example, if
					// getRight() is 500 and the icon is 40 wide, a lift at x 460 or more clears
					// the field.
					if (event.getRawX() >= (customReason.getRight() - customReason.getCompoundDrawables()[2].getBounds().width())) {
						customReason.setText("");
						// Returning true consumes the touch, so the clearing tap does not also
						// move the cursor or open the keyboard.
						return true;
					}
				}

				return false;
			}
		});

		adapter = new ReportReasonAdapter(getActivity(), subreddit, kind);
		adapter.setOnSelectReasonListener(new ReportReasonAdapter.OnSelectReasonListener() {
			@Override
			public void onSelect(Rule rule) {
				// A chosen rule fills the field with its shortName and locks it. A null rule
				// unlocks the field but keeps whatever text is already there.
				adapter.setSelected(rule);

				if (rule != null) {
					customReason.setText(rule.shortName);
					customReason.setEnabled(false);
				} else {
					customReason.setEnabled(true);
				}
			}
		});
		listView.setAdapter(adapter);

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Hiding the keyboard is skipped when the activity is gone or closing.
				if (getActivity() != null && !getActivity().isFinishing()) {
					Utils.hideSoftKeyboard(getActivity(), customReason);
				}

				if (which == Dialog.BUTTON_POSITIVE) {
					boolean noReason = false;
					int message = R.string.reported_success;
					Rule selected = adapter.getSelected();

					// "No reason" means no rule is selected and the field is empty. Text left over
					// from an earlier rule choice counts as a reason once that rule is deselected.
					if (selected == null && customReason.getText().toString().length() == 0) {
						noReason = true;
						message = R.string.no_reason;
					} else {
						// A rule sends its shortName with no message. Free text sends the reason
						// "other" with the typed text as the message.
						String reason = selected == null ? "other" : selected.shortName;
						String message2 = selected == null ? customReason.getText().toString() : null;

						RedditApi.report(getActivity(), name, reason, message2);
					}

					if (listener != null) {
						// The listener gets true when nothing was sent and false after a report
						// request was made.
						listener.onAction(noReason);
					}

					Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
				}

				// Both buttons end here, so the dialog closes even when no reason was given.
				dialog.dismiss();
			}
		};

		Dialog alert = new AlertDialog.Builder(getActivity()).setTitle("Report this item to the moderators?").setView(v)
				.setPositiveButton(R.string.report, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).create();

		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					customReason.requestFocus();
					// The field is focused first, so the soft keyboard opens on it as soon as the
					// dialog appears.
					Utils.showSoftKeyboard(getActivity(), customReason);
				}
			}
		});

		return alert;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Hides the keyboard when the fragment pauses, so it does not stay open after the dialog
		// leaves the screen.
		Utils.hideSoftKeyboard(getActivity(), customReason);
	}
}
