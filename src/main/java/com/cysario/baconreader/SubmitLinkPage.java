/*
 * Adds a URL field to the submit form and exposes its trimmed text through getLink.
 */
package com.cysario.baconreader;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Submit page for a link post: the URL to share.
 */
public class SubmitLinkPage extends SubmitPage {
	private static final String ARG_LINK = "link";
	private static final String STATE_LINK = "link";

	private EditText linkView;

	public static SubmitLinkPage instance(String subreddit, String title, String link) {
		SubmitLinkPage page = new SubmitLinkPage();
		Bundle args = arguments(subreddit, title);
		args.putString(ARG_LINK, link);
		page.setArguments(args);
		return page;
	}

	@Override
	protected void onCreateContent(LinearLayout form, Bundle savedInstanceState) {
		linkView = new EditText(getActivity());
		linkView.setHint("URL");
		linkView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		// Saved state wins over the argument, so edits survive recreation; the "link" argument
		// only seeds a fresh page.
		linkView.setText(savedInstanceState != null && savedInstanceState.containsKey(STATE_LINK)
				? savedInstanceState.getString(STATE_LINK) : getArgument(ARG_LINK));
		form.addView(linkView);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_LINK, getLink());
	}

	public String getLink() {
		// Before the view exists this falls back to the argument, which is returned untrimmed.
		return linkView == null ? getArgument(ARG_LINK) : linkView.getText().toString().trim();
	}
}
