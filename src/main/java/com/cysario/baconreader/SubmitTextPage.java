/*
 * Adds the self-post body field and, when the host is a SubmitActivity with a format container, a
 * PostFormatHelper bound to that container. Format actions insert text at the body's cursor.
 * Changes to the bar's visibility and to whether formatting is possible are passed to the host
 * only if it implements OnFormatListener. The body survives recreation through saved state, with
 * the "text" argument as fallback.
 */
package com.cysario.baconreader;

import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Submit page for a self post: the text body, with the markdown format bar of the hosting
 * activity's format container while the body has focus.
 */
public class SubmitTextPage extends SubmitPage {
	private static final String ARG_TEXT = "text";
	/**
	 * Kept separate from ARG_TEXT so a saved edit is told apart from the initial argument.
	 */
	private static final String STATE_MESSAGE = "message";

	/**
	 * Implemented by the host activity, which shows the format action for the format bar.
	 */
	public interface OnFormatListener {
		void onChangeFormatterVisibility(boolean state);

		void onCanFormat(boolean state);
	}

	private EditText messageView;
	/**
	 * Stays null when the host is not a SubmitActivity or has no format container;
	 * toggleFormatHelper checks for that.
	 */
	private PostFormatHelper postFormat;

	public static SubmitTextPage instance(String subreddit, String title, String text) {
		SubmitTextPage page = new SubmitTextPage();
		Bundle args = arguments(subreddit, title);
		args.putString(ARG_TEXT, text);
		page.setArguments(args);
		return page;
	}

	@Override
	protected void onCreateContent(LinearLayout form, Bundle savedInstanceState) {
		messageView = new EditText(getActivity());
		messageView.setHint("Text (optional)");
		messageView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		messageView.setGravity(Gravity.TOP | Gravity.START);
		messageView.setMinLines(5);
		messageView.setText(savedInstanceState != null && savedInstanceState.containsKey(STATE_MESSAGE)
				? savedInstanceState.getString(STATE_MESSAGE) : getArgument(ARG_TEXT));
		form.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		if (getActivity() instanceof SubmitActivity && ((SubmitActivity) getActivity()).getFormatContainer() != null) {
			// The helper is single-line, not shown on first focus, follows the body's focus and
			// starts hidden.
			postFormat = new PostFormatHelper.Builder()
					.setView(((SubmitActivity) getActivity()).getFormatContainer())
					.setOnPostFormatListener(new PostFormatHelper.OnPostFormatListener(getActivity()) {
						@Override
						public void addText(String text) {
							// A null insert is ignored, so the cursor and focus stay as they were.
							if (text == null) return;
							// Inserted at the cursor, which then moves after the insert.
							int start = Math.max(messageView.getSelectionStart(), 0);
							messageView.getText().insert(start, text);
							messageView.requestFocus();
							// For example, a cursor at 4 and the text "**" leave the cursor at 6.
							// With no cursor, getSelectionStart gives -1, which is clamped to 0,
							// so text goes at the start.
							messageView.setSelection(start + text.length());
						}

						@Override
						public void onChangeFormatterVisibility(boolean visible) {
							// Hosts that do not implement the interface get no formatter
							// callbacks.
							if (getActivity() instanceof OnFormatListener) {
								((OnFormatListener) getActivity()).onChangeFormatterVisibility(visible);
							}
						}

						@Override
						public void onCanFormat(boolean canFormat) {
							if (getActivity() instanceof OnFormatListener) {
								((OnFormatListener) getActivity()).onCanFormat(canFormat);
							}
						}
					})
					.setSingleLine(true)
					.setShowOnFirstFocus(false)
					.setHandleFocusView(messageView)
					.setHideOnInit(true)
					.create();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_MESSAGE, getMessage());
	}

	public void toggleFormatHelper() {
		if (postFormat != null) {
			// Does nothing when no format helper was built.
			postFormat.toggle(false);
		}
	}

	public String getMessage() {
		// Unlike getTitle and getLink, the body is returned untrimmed, keeping leading and
		// trailing whitespace.
		return messageView == null ? getArgument(ARG_TEXT) : messageView.getText().toString();
	}
}
