/*
 * Shows one Link's content, taken from the intent extra or built from the intent's data URI, by
 * handing it to a PostMediaHandler that may also show plain web pages. The activity passes its
 * pause, resume, configuration and destroy events on to that handler. The handler calls back
 * through postMediaListener to create the single BrowserBase and to rebuild the options menu once
 * the content type is known. Menu items appear according to the session, the link id and whether
 * the URL can be saved. The activity registers with VideoCacheHandler on create and removes itself
 * on destroy.
 */
package com.cysario.baconreader;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebIconDatabase;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cysario.baconreader.data.LinksetManager;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.imagecache.VideoCacheHandler;
import com.cysario.baconreader.imageutils.ImageHelper;
import com.cysario.baconreader.imageutils.SaveImage;
import com.cysario.baconreader.parser.TitleSpanner;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit_gallery.RedditImage;
import com.cysario.baconreader.utils.StringUtils;
import com.cysario.baconreader.utils.Utils;

public class BrowserActivity extends ToolbarActivity implements VideoCacheHandler.IExoPlayerContainer
{
	/**
	 * Written into link.id and link.name before saving an image when both are null.
	 */
	public static final String DEFAULT_LINK = "baconreader";
	public static final String EXTRA_LINK = "link";

	private Menu menu;
	private Link link;
	/**
	 * Null until PostMediaHandler asks the listener for a browser; onKeyDown checks it before use.
	 */
	private BrowserBase browser;
	private PostMediaHandler mediaHandler;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTheme(Preferences.getTheme());
		setContentView(R.layout.browser);
		createToolbar();
		
		VideoCacheHandler.getInstance().add(this);
		link = getIntent().getParcelableExtra(EXTRA_LINK);

		// Without the extra, a bare Link is built whose url is the intent's data URI, or stays
		// null if there is none; such a link has no id.
		if (link == null)
		{
			link = new Link();

			Uri data = getIntent().getData();
			if (data != null)
				link.url = data.toString();
		}

		try
		{
			// If this throws, the activity shows a toast and finishes before mediaHandler exists;
			// onDestroy's null check covers that path.
			WebIconDatabase.getInstance().open(getDir("icons", MODE_PRIVATE).getPath());
		}
		catch (Exception e)
		{
			Toast.makeText(BrowserActivity.this, "BaconReader can't open this link now", Toast.LENGTH_LONG).show();
			e.printStackTrace();
			finish();
			return;
		}

		keepScreenOn(link.isVideo());
		setToolbarTitle(link.domain);
		
		View v = findViewById(android.R.id.content);
		// Attached to the whole content view; the settings below must be applied before start()
		// begins loading.
		mediaHandler = new PostMediaHandler(this, link, 0, v, postMediaListener);
		mediaHandler.setShowWebPages(true);
		mediaHandler.setShowWebContentInsteadOfError(true);
		mediaHandler.setAllowAnimation(true);
		mediaHandler.start();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mediaHandler.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mediaHandler.onResume();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		mediaHandler.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Sets one vote button's checked state and icon: it is checked only when link.likes is
	 * non-null and equals this button's direction, so true checks upvote, false checks downvote,
	 * and null checks neither.
	 */
	private void checkMenuItem(boolean isUpvote) {
		final int itemId = isUpvote ? R.id.action_upvote : R.id.action_downvote;
		final int plainIcon = isUpvote ? R.drawable.ic_ab_upvote_white_36dp : R.drawable.ic_ab_downvote_white_36dp;
		final int checkedIcon = isUpvote ? R.drawable.ic_ab_upvote_36dp : R.drawable.ic_ab_downvote_36dp;

		final MenuItem menuItem = menu.findItem(itemId);
		menuItem.setChecked(link.likes != null && link.likes == isUpvote);
		final int iconToSet = menuItem.isChecked() ? checkedIcon : plainIcon;
		menuItem.setIcon(iconToSet);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.browser, menu);
		this.menu = menu;
		
		String url = link.url;
		// Voting needs a current session and a link id, so links built only from a URI never show
		// vote buttons.
		boolean showVotes = SessionManager.hasCurrent() && link != null && link.id != null;

		if (showVotes) {
			checkMenuItem(true);
			checkMenuItem(false);
		}

		// Saving is offered for URLs ImageHelper can save, for reddit videos and for reddit
		// galleries.
		boolean showSaveImage = link != null && ((url != null && ImageHelper.canSaveToDevice(link.url)) || link.isRedditVideo() || RedditImage.Companion.isGallery(link.url));

		menu.findItem(R.id.action_save).setVisible(showSaveImage);
		menu.findItem(R.id.action_upvote).setVisible(showVotes);
		menu.findItem(R.id.action_downvote).setVisible(showVotes);
		menu.findItem(R.id.action_comments).setVisible(link != null && link.id != null);
		
		// A link whose id is "_comment" hides every action.
		if (link != null && link.id != null && link.id.equals("_comment"))
			disableMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Unescaped once here and used as the shared text.
		String url = StringUtils.unescapeHtml3(link.url);

		switch (item.getItemId())
		{

			case R.id.action_browser:
				Utils.openLinkInBrowser(this, link);
				return true;
			case R.id.action_share:
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				if (link.title != null)
					intent.putExtra(Intent.EXTRA_SUBJECT, TitleSpanner.getSpannable(this, link.title, link.link_flair_text,true).toString());
				intent.putExtra(Intent.EXTRA_TEXT, url);
				startActivity(Intent.createChooser(intent, "Share this story"));
				return true;
			case R.id.action_refresh:
				mediaHandler.reload();
				return true;
			case R.id.action_comments:
				Intent commentIntent = new Intent(this, DetailActivity.class);
				commentIntent.putExtra(EXTRA_LINK, link);
				startActivity(commentIntent);
				return true;
			case R.id.action_upvote:
				// Both buttons are refreshed because a vote in one direction can clear a check on
				// the other.
				LinksetManager.upvote(this, link);
				checkMenuItem(true);
				checkMenuItem(false);
				return true;

			case R.id.action_downvote:
				LinksetManager.downvote(this, link);
				checkMenuItem(true);
				checkMenuItem(false);
				return true;

			case R.id.action_save:
				if (link.id == null && link.name == null)
				{
					link.name = DEFAULT_LINK;
					link.id = DEFAULT_LINK;
				}

				// The result callback ignores the outcome.
				SaveImage saveImage = new SaveImage(this, link, result -> {});
				saveImage.save();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the add in onCreate so the handler no longer holds this activity.
		VideoCacheHandler.getInstance().remove(this);
		if (mediaHandler != null)
			mediaHandler.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) && browser != null && browser.canGoBack())
		{
			browser.goBack();
			// Back moves through the browser's history first; only when it cannot go back does the
			// key reach the default handling.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void disableMenu(Menu menu)
	{
		menu.findItem(R.id.action_save).setVisible(false);
		menu.findItem(R.id.action_upvote).setVisible(false);
		menu.findItem(R.id.action_downvote).setVisible(false);
		menu.findItem(R.id.action_share).setVisible(false);
		menu.findItem(R.id.action_comments).setVisible(false);
		menu.findItem(R.id.action_refresh).setVisible(false);
		menu.findItem(R.id.action_browser).setVisible(false);
		menu.findItem(R.id.action_save).setVisible(false);
	}
		
	/**
	 * Called by PostMediaHandler: the menu is rebuilt when the content type is resolved, and a
	 * browser is created on demand.
	 */
	PostMediaHandler.PostMediaListener postMediaListener = new PostMediaHandler.PostMediaListener() {
		
		@Override
		public void onResolvedContentType(boolean isWebContent)
		{
			invalidateOptionsMenu();
		}
		
		@Override
		public BrowserBase createBrowser(RelativeLayout container, ProgressBar progressBar)
		{
			// Returns the existing browser so at most one is ever created.
			if (browser != null)
				return browser;
			
			browser = new BrowserBase(BrowserActivity.this, container, progressBar, true);
			browser.setUseReadability(Preferences.getUseReadability());
			// The icon and readability callbacks do nothing here.
			browser.listener = new BrowserBase.BrowserListener() {

				@Override
				public void onReceivedIcon(Bitmap favicon)
				{
				}

				@Override
				public void onReadabilityChanged(boolean available)
				{
				}
			};
			
			return browser;
		}
	};
}
