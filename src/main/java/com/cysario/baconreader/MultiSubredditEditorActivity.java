/*
 * Lets the user view, add and remove the subreddits of one stored multireddit, keeping the server
 * copy in step with a local list. onCreate loads the multireddit named in the intent and copies
 * its subreddits into a list that the adapter displays directly. Adding goes through a dialog:
 * addSubreddit validates the name and checks that the subreddit exists, then changeMultiSubreddit
 * changes the list, posts the whole list and undoes the change if the post fails. A subreddit
 * picker launched from the dialog returns its choice through onActivityResult into the dialog
 * while it is still open.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.DBManager;
import com.cysario.baconreader.data.DbReddit;
import com.cysario.baconreader.data.RedditId;
import com.cysario.baconreader.data.SubredditManager;
import com.cysario.baconreader.reddit.LabeledMulti;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.SubredditThing;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;

public class MultiSubredditEditorActivity extends ToolbarActivity implements View.OnClickListener {
	public static final String EXTRA_MULTINAME = "multi_name";
	private static final String TAG = "MultiSubredditEditorActivity";
	

	private static class ViewHolder {
		private TextView title;
		private View delete;

		public ViewHolder(View v) {
			title = (TextView) v.findViewById(R.id.blacklistName);
			delete = v.findViewById(R.id.blacklistDelete);
		}
	}
	
	/**
	 * Renders the same list object the activity edits, so changing subreddits and calling
	 * notifyDataSetChanged is enough to refresh the rows.
	 */
	private class BlacklistAdapter extends ArrayAdapter<String> {
		private ArrayList<String> filtered;
		
		public BlacklistAdapter(Context context, int textViewResourceId, ArrayList<String> filtered) {
			super(context, textViewResourceId, filtered);
			this.filtered = filtered;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.blacklistterm, null);
				ViewHolder holder = new ViewHolder(v);
				// Every delete button reports to the activity's onClick. The clicked name travels
				// in the button's tag, which is set below each time the row is bound.
				holder.delete.setOnClickListener(MultiSubredditEditorActivity.this);
				v.setTag(holder);
			}

			String term = filtered.get(position);
			if (term != null) {
				ViewHolder holder = (ViewHolder) v.getTag();
				// Rows are recycled, so the tag must be reset on every bind; otherwise a reused
				// view would delete the name it showed before.
				holder.delete.setTag(term);
				holder.title.setText(term);
			}        
			return v;
		}
	}

	private DbReddit dbReddit;
	private BlacklistAdapter adapter;
	private ListView listView;
	private ArrayList<String> subreddits;
	private ProgressDialog progress; 
	private AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Preferences.getTheme());

		setContentView(R.layout.activity_multi_editor);
		createToolbar();
		setToolbarTitle(getString(R.string.multi_editor));
		listView = (ListView) findViewById(R.id.blacklistview);
		listView.setDividerHeight(0);
		listView.setDivider(null);
		
		String multiTitle = getIntent().getStringExtra(EXTRA_MULTINAME);
		// If no multireddit is found, the screen closes at once, before any list or listener is
		// set up.
		dbReddit = DBManager.fetchDbMulti(multiTitle);
		if(dbReddit == null){
			Log.e(TAG, "failed to fetch multi " + multiTitle);
			this.finish();
			return;
		}		
		
		subreddits = new ArrayList<String>();
		subreddits.addAll(dbReddit.multi.subreddits);
		adapter = new BlacklistAdapter(this.getApplicationContext(), R.layout.blacklistterm, subreddits);
		listView.setAdapter(adapter);
		
		Button addButton = (Button)findViewById(R.id.addBlacklistBtn);
		addButton.setOnClickListener(this);
		addButton.setText("Add Subreddit");
		
		TextView headerText = (TextView)findViewById(R.id.blacklistHeaderText);
		headerText.setText(String.format(getString(R.string.multi_list_subs), dbReddit.getTitle()));		
	}

    @Override
    public void finish() {
        // The result is always RESULT_OK, whether or not anything changed, including when onCreate
        // finishes early.
        setResult(Activity.RESULT_OK);
        super.finish();
	}
    
	@Override
	public void onClick(View v) {		
		int id = v.getId();
		switch (id) {
		case R.id.addBlacklistBtn:
			showCustomSubredditDialog(null, null);		
			break;
		case R.id.blacklistDelete:
			// The row disappears at once. changeMultiSubreddit then calls removeCaseInsensitive
			// with the same name before posting the list.
			subreddits.remove((String)v.getTag());
			adapter.notifyDataSetChanged();
			changeMultiSubreddit((String)v.getTag(), true);
			break;
		}	
	}
	
  
    private void showCustomSubredditDialog(String subname, String errorMessage) {
    	LayoutInflater inflater = LayoutInflater.from(MultiSubredditEditorActivity.this);
    	LinearLayout view = (LinearLayout)inflater.inflate(R.layout.multireddit_create, null);
    	view.findViewById(R.id.is_private_container).setVisibility(View.GONE);
        final EditText input = (EditText)view.findViewById(R.id.multireddit_name);
        input.setHint("ex, pics");
        if (subname != null) input.setText(subname);
        if(Build.VERSION.SDK_INT <= 11)
        input.setTextColor(Color.WHITE);

    	if (errorMessage != null) input.setError(errorMessage);
    	view.findViewById(R.id.subreddit_button).setVisibility(View.VISIBLE);
    	view.findViewById(R.id.subreddit_button).setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			Intent intent = new Intent(getApplicationContext() , SubredditListActivity.class);
    			intent.putExtra("PickRequest", true);
    			intent.putExtra("OpenCommonTabs", true);
    			startActivityForResult(intent, 10201);
    		}
    	});    	
    	// Keeping the dialog in a field lets onActivityResult write the picked subreddit into its
    	// input. Each call builds a fresh dialog, so when an error is shown the typed name
    	// reappears with the error attached.
    	dialog = Utils.getAlertBuilder(this)
    	.setTitle(R.string.choose_subreddit)
    	.setView(view)
    	.setPositiveButton(getString(R.string.submit), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			addSubreddit(input.getText().toString().trim());
    		}
    	})
    	.setNegativeButton(android.R.string.cancel, null)
    	.create();
    	
    	dialog.show();
    }
    
	public void addSubreddit(final String subname) {
		// Blank input just lets the dialog close. A bad or duplicate name reopens it with the text
		// kept and an error shown. The duplicate check ignores case, so with pics already listed,
		// entering Pics is rejected.
		if(TextUtils.isEmpty(subname)) return;
		if(!Utils.isValidSubredditName(subname)) {
			showCustomSubredditDialog(subname, "Invalid subreddit name");
			return;
		}
		
		int index = Utils.indexOfCaseInsensitive(subreddits, subname);
		if(index >= 0) {
			showCustomSubredditDialog(subname, getString(R.string.subreddit_already_in_multi));
			return;
		}
		
		showProgressDialog(getString(R.string.subreddit_is_checking));
		// The subreddit is added only after the about request succeeds; a cancel reopens the
		// dialog with a does-not-exist error.
		RedditApi.getSubredditAbout(this, subname, new Tasks.OnCompleteListener<SubredditThing>(true) {
			@Override
			public void onComplete(SubredditThing result) {
				progress.dismiss();
				changeMultiSubreddit(subname, false);
				
			}
			
			@Override
			public void onCancel(String message) {
				progress.dismiss();
				showCustomSubredditDialog(subname, getString(R.string.subreddit_does_not_exist));
				
			}
		});		
	}
	
	private void showProgressDialog(String message) {
		// One ProgressDialog is created lazily and reused for every request. It is made
		// non-cancelable so the user cannot start another change while one is pending.
		if(progress == null) progress = Utils.getProgressDialog(this);
		progress.setMessage(message);
		progress.setCancelable(false);
		progress.show();
	}
	
	private void changeMultiSubreddit(final String subname, final boolean isRemove) {
		String progressMessage = isRemove ? getString(R.string.tpl_removing_sub_in_multi) : getString(R.string.tpl_adding_sub_in_multi);
		showProgressDialog(String.format(getString(R.string.progress_tpl_adding_sub_in_multi), progressMessage));
		
		// The local list changes before the request so that the full updated list can be posted.
		// The server receives the whole list rather than the single added or removed name.
		if(isRemove) {
			Utils.removeCaseInsensitive(subreddits, subname);
		} else {
			subreddits.add(subname);
		}
		
		SubredditManager.postMulti(dbReddit.multi.name, dbReddit.multi.is_private, subreddits, MultiSubredditEditorActivity.this, false, new Tasks.OnCompleteListener<LabeledMulti>() {

			@Override
			public void onComplete(LabeledMulti result) {
				progress.dismiss();
				adapter.notifyDataSetChanged();
			}
			
			// On failure the change is reversed. A reverted removal is appended at the end, so the
			// row may come back in a different position, and the error reopens an empty add
			// dialog.
			@Override
			public void onCancel(String message) {
				progress.dismiss();
				if(isRemove) {
					subreddits.add(subname);
				} else {
					Utils.removeCaseInsensitive(subreddits, subname);
				}
				adapter.notifyDataSetChanged();
				showCustomSubredditDialog(null, message);
			}
		}); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 10201) {
			// The result is ignored if the picker was cancelled or the add dialog is no longer
			// showing, since then there is no input to fill.
			if(resultCode == Activity.RESULT_CANCELED || dialog == null || !dialog.isShowing()) return;
			RedditId redditId = RedditId.valueOf(data.getStringExtra("redditId"));
			((TextView)dialog.findViewById(R.id.multireddit_name)).setText(redditId.getTitle());
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
