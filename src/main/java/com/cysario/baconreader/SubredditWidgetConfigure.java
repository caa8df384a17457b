/*
 * Runs when a widget is placed and lets the user choose its subreddit, either by typing a title or
 * by picking one from SubredditListActivity. A pick comes back through onActivityResult, which
 * only fills the text field. Nothing is stored until OK calls apply, which saves the subreddit
 * under the widget id, reports success to the host and has SubredditWidget draw the widget.
 */
package com.cysario.baconreader;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViews;

import com.cysario.baconreader.data.RedditId;

public class SubredditWidgetConfigure extends ToolbarActivity {

	private int appWidgetId = 0;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.subreddit_widget_configure);

		createToolbar();
		setToolbarTitle("Add Widget");

		// Without extras there is no widget id to configure. Finishing without setResult leaves
		// the result cancelled, so the host drops the widget.
		if (getIntent().getExtras() == null) {
			finish();
			return;
		}

		appWidgetId = getIntent().getExtras().getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);

		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
			finish();

		findViewById(R.id.subreddit_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent subredditIntent = new Intent(
								getApplicationContext(),
								SubredditListActivity.class);
						subredditIntent.putExtra("PickRequest", true);
						// Request code 10201 ties the reply to this launch in onActivityResult.
						// PickRequest marks the launch as a pick, and the answer comes back under
						// redditId.
						startActivityForResult(subredditIntent, 10201);
					}
				});

		View view = findViewById(R.id.ok);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                apply();
            }
        });
	}

	private void apply() {
		EditText edit = (EditText) findViewById(R.id.subreddit_edittext);
		String text = edit.getText().toString();

		// The typed text is turned into an id by its title, so a picked and a typed subreddit are
		// stored the same way, through toString.
		RedditId reddit = RedditId.fromTitle(text);

		Preferences.WidgetPref.setSubreddit(appWidgetId, reddit.toString());

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(SubredditWidgetConfigure.this);
		RemoteViews remoteViews = new RemoteViews(getPackageName(),
				R.layout.subreddit_widget);
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);

		// The blank layout pushed above is filled here with the title and the click intent, now
		// that the preference for this id is saved.
		SubredditWidget.update(appWidgetId, this, appWidgetManager);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != 10201) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// 0 is RESULT_CANCELED, and in that case the field keeps its text.
		if (resultCode == 0) // canceled
			return;

		String id = data.getStringExtra("redditId");
		RedditId reddit = RedditId.valueOf(id);

		EditText edit = (EditText) findViewById(R.id.subreddit_edittext);
		edit.setText(reddit.getTitle());
	}
}
