package com.cysario.baconreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cysario.baconreader.data.RedditId;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

/**
 * One page of the submit form (text, image or link). Every page has the subreddit, the title, a
 * flair choice and the NSFW and inbox-reply options; subclasses add their own fields in
 * onCreateContent. Subreddit and title are shared: typing in one page copies the text to the
 * other pages through SubmitActivity.initChanges, keyed by the field's view id.
 *
 * The subreddit picker (request 10207) and the flair screen (10230) are started from the activity,
 * which hands their results to the current page's onActivityResult.
 */
public abstract class SubmitPage extends Fragment {
	protected static final String ARG_SUBREDDIT = "subreddit";
	protected static final String ARG_TITLE = "title";

	private static final int REQUEST_SUBREDDIT = 10207;
	private static final int REQUEST_FLAIR = 10230;

	protected EditText subredditView;
	protected EditText titleView;
	private TextView flairView;
	private CheckBox nsfwView;
	private CheckBox repliesView;
	private String flair;
	private String flairId;
	/**
	 * Set while text copied from another page is written, so the copy is not sent back.
	 */
	private boolean receiving;

	/**
	 * Adds the page's own fields below the title.
	 */
	protected abstract void onCreateContent(LinearLayout form, Bundle savedInstanceState);

	protected static Bundle arguments(String subreddit, String title) {
		Bundle args = new Bundle();
		args.putString(ARG_SUBREDDIT, subreddit);
		args.putString(ARG_TITLE, title);
		return args;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Activity activity = getActivity();
		ScrollView scroll = new ScrollView(activity);
		scroll.setFillViewport(true);
		LinearLayout form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);
		int padding = Utils.dpToPx(16);
		form.setPadding(padding, padding, padding, padding);
		scroll.addView(form, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// subreddit field with the picker button beside it
		LinearLayout subredditRow = new LinearLayout(activity);
		subredditRow.setOrientation(LinearLayout.HORIZONTAL);
		subredditView = createEditText(R.id.cpost_subreddit, "Subreddit", InputType.TYPE_CLASS_TEXT);
		subredditRow.addView(subredditView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		ImageView pick = new ImageView(activity);
		pick.setImageResource(ThemeHelper.getResourceId(R.attr.ic_subreddit));
		pick.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);
		pick.setOnClickListener(v -> selectSubreddit());
		subredditRow.addView(pick, new LinearLayout.LayoutParams(Utils.dpToPx(48), Utils.dpToPx(48)));
		form.addView(subredditRow);

		titleView = createEditText(R.id.cpost_title, "Title", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		form.addView(titleView);

		onCreateContent(form, savedInstanceState);

		flairView = new TextView(activity);
		flairView.setId(R.id.txt_select_flair);
		flairView.setText("Select flair");
		flairView.setPadding(0, padding, 0, padding);
		flairView.setTextColor(ThemeHelper.getData(R.attr.linkColor));
		flairView.setOnClickListener(v -> selectFlair());
		form.addView(flairView);

		nsfwView = new CheckBox(activity);
		nsfwView.setId(R.id.cpost_nsfw);
		nsfwView.setText("NSFW");
		form.addView(nsfwView);

		repliesView = new CheckBox(activity);
		repliesView.setId(R.id.cpost_inbox_reply);
		repliesView.setText("Send replies to my inbox");
		repliesView.setChecked(true);
		form.addView(repliesView);

		Bundle args = getArguments();
		if (args != null) {
			receiving = true;
			subredditView.setText(args.getString(ARG_SUBREDDIT));
			titleView.setText(args.getString(ARG_TITLE));
			receiving = false;
		}
		return scroll;
	}

	/**
	 * An EditText whose edits are copied to the other pages.
	 */
	protected EditText createEditText(int id, String hint, int inputType) {
		final EditText edit = new EditText(getActivity());
		edit.setId(id);
		edit.setHint(hint);
		edit.setInputType(inputType);
		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (getActivity() instanceof SubmitActivity) {
					((SubmitActivity) getActivity()).initChanges(edit, receiving, SubmitPage.this);
				}
			}
		});
		return edit;
	}

	/**
	 * Text typed in the field with this view id on another page.
	 */
	public void receiveChanges(int viewId, CharSequence text) {
		View view = getView() == null ? null : getView().findViewById(viewId);
		if (!(view instanceof TextView)) return;
		TextView field = (TextView) view;
		if (TextUtils.equals(field.getText(), text)) return;
		receiving = true;
		field.setText(text);
		receiving = false;
	}

	private void selectSubreddit() {
		Intent intent = new Intent(getActivity(), SubredditListActivity.class);
		intent.putExtra("PickRequest", true);
		intent.putExtra("OpenCommonTabs", true);
		getActivity().startActivityForResult(intent, REQUEST_SUBREDDIT);
	}

	private void selectFlair() {
		// Flair choices depend on the subreddit.
		String subreddit = getSubreddit();
		if (TextUtils.isEmpty(subreddit)) {
			subredditView.setError("Please select Subreddit");
			return;
		}
		// A blank Link carrying only the subreddit stands in for the post being created.
		Link link = new Link();
		link.subreddit = subreddit;
		Intent intent = new Intent(getActivity(), FlairActivity.class);
		intent.putExtra(FlairActivity.EXTRA_LINK, link);
		intent.putExtra(FlairActivity.EXTRA_LINK_NEW, true);
		getActivity().startActivityForResult(intent, REQUEST_FLAIR);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK || data == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode) {
			case REQUEST_SUBREDDIT:
				RedditId picked = RedditId.valueOf(data.getStringExtra("redditId"));
				subredditView.setText(picked.getTitle());
				break;
			case REQUEST_FLAIR:
				flair = data.getStringExtra(FlairActivity.EXTRA_FLAIR);
				flairId = data.getStringExtra(FlairActivity.EXTRA_FLAIR_ID);
				flairView.setText(TextUtils.isEmpty(flair) ? "Select flair" : "Flair: " + flair.trim());
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public String getTitle() {
		return titleView == null ? getArgument(ARG_TITLE) : titleView.getText().toString().trim();
	}

	public String getSubreddit() {
		return subredditView == null ? getArgument(ARG_SUBREDDIT) : subredditView.getText().toString().trim();
	}

	public boolean isSendRepliesToInbox() {
		return repliesView == null || repliesView.isChecked();
	}

	public boolean isNSFW() {
		return nsfwView != null && nsfwView.isChecked();
	}

	public String getFlair() {
		return flair;
	}

	public String getFlairId() {
		return flairId;
	}

	protected String getArgument(String key) {
		return getArguments() == null ? null : getArguments().getString(key);
	}
}
