/*
 * Shows the sidebar of one subreddit and lets the user pick a user flair, with a search box for
 * jumping to another subreddit. The subreddit comes from saved state or else the launching intent,
 * and anything that is not a pure subreddit is rejected. SidebarFragment is added first; opening
 * flair config adds a FlairFragment above it and hides it, and back presses pop that stack while
 * the current field and the toolbar ViewFlipper follow along. Activity results reach the fragment
 * only while the sidebar is current.
 */
package com.cysario.baconreader;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cysario.baconreader.data.RedditId;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.reddit.FlairSelector;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.utils.Utils;
import com.cysario.baconreader.ui.main.MainActivity;

public class SidebarActivity extends ToolbarActivity implements FlairListener, View.OnClickListener, SidebarFragment.OnRedditIdLoaded {
			
	public static final String EXTRA_REDDITID = "redditid";
	private final String ARG_CONTENT_TYPE = "ARG_CONTENT_TYPE";

	private EditText searchView;

	private RedditId redditId;
	private SidebarFragment sidebarFragment;
	/**
	 * The fragment last opened or returned to by back; openFragment(), onBackPressed,
	 * onSaveInstanceState and onActivityResult all read it.
	 */
	private Fragment current;
	private ViewFlipper toolbarViewFlipper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sidebar);
		createToolbar();

		// After recreation earlier fragments come back on the back stack, so one pop is requested
		// per entry before a fresh sidebar fragment is added.
		if (savedInstanceState != null) {
			if (getSupportFragmentManager().getFragments() != null) {
				FragmentManager fm = getSupportFragmentManager();
				for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
					fm.popBackStack();
				}	
			}		
			// The saved name wins over the intent extra, so a subreddit reported later through
			// onLoadRedditId is kept across recreation.
			redditId = RedditId.valueOf(savedInstanceState.getString(EXTRA_REDDITID));
		}
		setToolbarTitle(getString(R.string.select_user_flair));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		
		searchView = (EditText)findViewById(R.id.searchView);
		toolbarViewFlipper = (ViewFlipper) findViewById(R.id.toolbarViewFlipper);
		findViewById(R.id.searchButton).setOnClickListener(this);
		
		if (redditId == null) {
			redditId = RedditId.valueOf(getIntent().getStringExtra(EXTRA_REDDITID));
		}
		
		// only allow pure subreddits, not r/all, r/frontpage etc.
		if (!redditId.isPureSubreddit()) {
			// Launching this screen for anything other than a pure subreddit fails here with an
			// exception.
			throw new IllegalArgumentException(redditId.toString() + " should not ask for sidebarFragment");
		}
		
		searchView.setText(redditId.getTitle());
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action loads; the text is trimmed first, and returning false
                // leaves the event to the default handling as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                	Utils.hideSoftKeyboard(SidebarActivity.this, searchView);
                	String title = v.getText().toString().trim();
                	loadSubreddit(title);
                }  
                return false;
            }
		});
		// Keeps the keyboard closed on entry even though the search field is prefilled with the
		// subreddit title.
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		sidebarFragment = SidebarFragment.instance(redditId);
		openFragment(sidebarFragment);

		FlurryHelper.logEvent("View_Sidebar");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the name rather than the object; onCreate turns it back with RedditId.valueOf.
		outState.putString(ARG_CONTENT_TYPE, current.getTag());		
		outState.putString(EXTRA_REDDITID, redditId.getName());
	}
	
	private void loadSubreddit(String title) {
		if (current instanceof SidebarFragment) {
	    	((SidebarFragment)current).loadSubreddit(title);
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The timed page-view event started here is ended in onStop.
		FlurryHelper.logTimedEvent("Page_view_sidebar");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlurryHelper.endTimedEvent("Page_view_sidebar");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.searchButton) { 
	    	String title = searchView.getText().toString();
	    	// Unlike the Done action, the search button validates the name and, on success, leaves
	    	// this screen for MainActivity opened on that subreddit.
	    	if (!Utils.isValidSubredditName(title)) {
	    		new AlertDialog.Builder(SidebarActivity.this)
	    		.setTitle("invalid subreddit name")
	    		.setPositiveButton(android.R.string.ok, null)
	    		.create().show();
	    		return;
	    	}
	    	RedditId search = RedditId.fromTitle(title);
	    	Intent intent = new Intent(this, MainActivity.class);
	    	intent.putExtra("redditId", search.toString());
			startActivity(intent);
			finish();
	    }
	}
	
	private void openFragment(Fragment fragment) {
		current = fragment;
		
		openFragment();
	}
	
	private void openFragment() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
				.setCustomAnimations(R.anim.post_fade_in, R.anim.post_fade_out, R.anim.post_fade_in, R.anim.post_fade_out);
		
		// The simple class name serves both as fragment tag and as back-stack entry name, which
		// lets onBackPressed find a fragment from an entry's name.
		FragmentTransaction add = transaction.add(R.id.container, current, current.getClass().getSimpleName()).addToBackStack(current.getClass().getSimpleName());
		// A flair fragment is stacked on top of the still-added sidebar, which is hidden rather
		// than removed.
		if (current instanceof FlairFragment) {
			add.hide(sidebarFragment);
		}
		add.commit();
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// With only the first entry left, back closes the activity instead of popping it.
		if (fm.getBackStackEntryCount() > 1) {
			// Example: entries [SidebarFragment, FlairFragment] give count 2, position 0 and tag
			// SidebarFragment, so current returns to the sidebar and the flipper shows child 0.
			int position = fm.getBackStackEntryCount() - 2;
			String tag = fm.getBackStackEntryAt(position).getName();
			fm.popBackStack();
			Fragment f = fm.findFragmentByTag(tag);
			if (f != null) {
				current = f;
			}
			
			if (current instanceof SidebarFragment) {
				toolbarViewFlipper.setDisplayedChild(position);
			}		
		} else {
			finish();
		}		
	}
	
	@Override
	public void onCloseFlairConfig(Link link) {
	}

	@Override
	public void onCloseFlairConfig() {
		onBackPressed();
	}

	/**
	 * Hands the chosen flair to the sidebar, switches the toolbar back to child 0 and pops the
	 * flair fragment through onBackPressed.
	 */
	@Override
	public void onCloseFlairConfig(String type, String text) {
		toolbarViewFlipper.setDisplayedChild(0);
		sidebarFragment.setUserFlair(type, text);
		sidebarFragment.updateFlairInfo();
		onBackPressed();
	}

	@Override
	public void onOpenFlairConfig(FlairSelector flairSelector, String flair) {
		// Toolbar child 1 goes with the flair screen, child 0 with the sidebar.
		toolbarViewFlipper.setDisplayedChild(1);
		current = FlairFragment.instance(flairSelector.getChoices(), flair);
		openFragment();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the sidebar fragment only while it is current; otherwise the default
		// handling runs.
		if (current instanceof SidebarFragment) {
			current.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onLoadRedditId(RedditId redditId) {
		this.redditId = redditId;
	}
}
