/*
 * List page of the subreddits the user has excluded, read from the local database through
 * DBManager. The add button opens a dialog where a name is typed or picked from
 * SubredditListActivity. excludeSubreddit looks the name up with RedditApi.getSubredditAbout,
 * marks the returned subreddit excluded and reloads the list. A row's checkbox removes the
 * exclusion, and a long press deletes the row after confirmation.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cysario.baconreader.adapters.SubredditAdapter;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.DBManager;
import com.cysario.baconreader.data.DbReddit;
import com.cysario.baconreader.data.RedditId;
import com.cysario.baconreader.data.SubredditManager;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.SubredditThing;
import com.cysario.baconreader.utils.Utils;

import java.util.List;

public class ExcludePage extends SubredditPage {
	/**
	 * Created on first use and reused for later checks.
	 */
	private ProgressDialog progress;
	/**
	 * The open add dialog, kept so onActivityResult can write the picked subreddit into its input.
	 */
	private AlertDialog dialog;

	public static ExcludePage instance(boolean isPickRequest) {
		Bundle args = new Bundle();
		// The pick-request flag is passed in the arguments under this key.
		args.putBoolean("ARG_PICK_REQUEST", isPickRequest);
		ExcludePage instance = new ExcludePage();
		instance.setArguments(args);
		return instance;
	}
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		Button add = (Button) view.findViewById(R.id.add);
		add.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { showCustomSubredditDialog(null); }
		});
		add.setText(R.string.subreddit_to_exclude);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override public boolean onItemLongClick(AdapterView<?> listView, View view, int position, long id) {
				final DbReddit dr = ((SubredditAdapter) listView.getAdapter()).getSubreddit(position);
				// Rows with no subreddit consume the long press without showing a dialog.
				if (dr == null) { return true; }
				AlertDialog.Builder builder = Utils.getAlertBuilder(getActivity());
				builder.setTitle(R.string.select_operation)
						.setMessage(R.string.confirm_delete_excluded_subreddit)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Deletes the row from the database, then reloads everything from
								// it so the list matches storage.
								DBManager.deleteDbReddit(dr);
								adapter.fetchData();
							}
						})
						.create().show();
				return false;
			}
		});
		return view;
	}

	@Override protected SubredditAdapter getAdapter() { return new SubredditExcludedAdapter(getActivity(), isPickRequest); }

	private void showCustomSubredditDialog(String errorMessage) {
		Activity activity = getActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		LinearLayout container = (LinearLayout) inflater.inflate(R.layout.multireddit_create, null);
		// Reuses the multireddit layout with the privacy option hidden, leaving only the name
		// input and the pick button.
		container.findViewById(R.id.is_private_container).setVisibility(View.GONE);
		
		final EditText input = (EditText) container.findViewById(R.id.multireddit_name);
		input.setHint("ex, pics");
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) { input.setTextColor(-1); }

		if (errorMessage != null) { input.setError(errorMessage); }
		container.findViewById(R.id.subreddit_button).setVisibility(View.VISIBLE);
		// Opens the subreddit list in pick mode with request code 10223; onActivityResult fills
		// the chosen title into this dialog's input.
		container.findViewById(R.id.subreddit_button).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) 
		{
			Intent intent = new Intent(getActivity(), SubredditListActivity.class);
			intent.putExtra("PickRequest", true);
			intent.putExtra("OpenCommonTabs", true);
			startActivityForResult(intent, 10223);
		}});
		
		CharSequence buttonText = getString(R.string.submit);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				String subredditName = input.getText().toString();
				// An empty name reopens the dialog with an error instead of sending a request; any
				// other text is sent as typed, without trimming.
				if (subredditName == null || subredditName.length() <= 0) {
					showCustomSubredditDialog(getActivity().getString(R.string.enter_correct_subreddit));
				}
				else { excludeSubreddit(subredditName); }
			}
		};
		this.dialog = Utils.getAlertBuilder(activity)
				.setTitle(R.string.choose_subreddit)
				.setView(container)
				.setPositiveButton(buttonText, onClickListener)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {} })
				.create();
		this.dialog.show();
	}
	private void excludeSubreddit(String subredditName) {
		if (progress == null) { progress = Utils.getProgressDialog(getActivity()); }
		progress.setMessage(getActivity().getString(R.string.subreddit_is_checking));
		// Not cancelable, so the dialog stays up until the lookup completes or fails.
		progress.setCancelable(false);
		progress.show();
		
		Tasks.OnCompleteListener<SubredditThing> completeListener = new Tasks.OnCompleteListener<SubredditThing>(false) {
			// The exclusion is stored from the looked-up subreddit data, not from the typed text.
			@Override public void processInBackground(SubredditThing result) {
				DbReddit dr = DbReddit.fromSubreddit(result.data);
				SubredditManager.setSubredditExcluded(dr, true);
			}
			@Override public void onComplete(SubredditThing result) { 
				progress.dismiss();
				adapter.fetchData();
			}
			@Override public void onCancel(String error) {
				// On failure, the error text is shown and nothing is stored.
				progress.dismiss();
				Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
			}
		};
		RedditApi.getSubredditAbout(getActivity(), subredditName, completeListener);
	}
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result for request 10223 that was not cancelled is applied, and only while the
		// add dialog is still open; every result is still passed on to the superclass.
		if (requestCode == 10223 && resultCode != Activity.RESULT_CANCELED) {
			if (this.dialog != null && this.dialog.isShowing()) {
				RedditId redditId = RedditId.valueOf(data.getStringExtra("redditId"));
				TextView label = (TextView) this.dialog.findViewById(R.id.multireddit_name);
				label.setText(redditId.getTitle());
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override public int getViewResId() { return R.layout.subreddits_page_custom; }


	/**
	 * Adapter over the excluded subreddits in the database, with paging turned off; unchecking a
	 * row removes its exclusion.
	 */
	private static class SubredditExcludedAdapter extends SubredditAdapter {
		public SubredditExcludedAdapter(Activity activity, boolean isPickRequest) {
			super(activity, isPickRequest);
			// Loads the data in the constructor, then clears hasMore so no further page is
			// requested.
			fetchData();
			this.hasMore = false;
		}
		@Override public void fetchData() {
			// Clears the list before adding, so repeated calls do not duplicate rows.
			items.clear();
			List<DbReddit> list = DBManager.fetchExcludedDbSubreddits();
			items.addAll(list);
			this.loadSuccess();
			notifyDataSetChanged();
		}

		@Override protected Boolean isStarred(DbReddit reddit) { return null; }
		/**
		 * Every listed subreddit is excluded, so every checkbox starts checked.
		 */
		@Override protected Boolean isChecked(DbReddit reddit) { return true; }
		@Override protected void onCheckboxClicked(int position, CheckBox checkBox, DbReddit reddit) {
			// Clears the exclusion in storage, then drops the row locally instead of reloading
			// from the database.
			SubredditManager.setSubredditExcluded(reddit, false);
			items.remove(position);
			notifyDataSetChanged();
		}
		@Override protected void onLoadMore() {} // no loading more
	}	
}
