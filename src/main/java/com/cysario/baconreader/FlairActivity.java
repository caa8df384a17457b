/*
 * Lets the user pick a flair for a link. onCreate reads the link and the new-link flag from the
 * intent, then loads choices one of two ways: the subreddit's link flairs for a new link, or the
 * link's flair selector for an existing one. init then shows the choices in a fragment, or shows a
 * not-supported page. A failure message containing "403" either opens the OAuth dialog, whose
 * result comes back through onActivityResult and retries the same load, or records the subreddit
 * as denied. The fragment calls back through the FlairListener methods, which return the chosen
 * flair or the updated link as the activity result and finish.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.reddit.FlairSelector;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.LinkFlair;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.RefreshOAuthHelper;

import java.util.ArrayList;
import java.util.List;

public class FlairActivity extends ToolbarActivity implements FlairListener {
	
	public static final String EXTRA_LINK = "EXTRA_LINK";
	public static final String EXTRA_LINK_NEW = "EXTRA_LINK_NEW";
	public static final String EXTRA_FLAIR = "EXTRA_FLAIR";
	public static final String EXTRA_FLAIR_ID = "EXTRA_FLAIR_ID";
	
	/**
	 * Child indexes in the ViewFlipper: init shows 1 when there are no choices and 2 when a
	 * FlairFragment can be shown.
	 */
	private final int ITEM_NOT_SUPPORT = 1;
	private final int ITEM_FLAIR = 2;
	
	List<FlairSelector.Choice> flairChoices;
	private ViewFlipper viewFlipper;
	private Link link;
	/**
	 * Static, so every instance shares the value last set in onCreate; onActivityResult rereads
	 * the intent extra rather than using this field.
	 */
	public static boolean isNewLink;

	@SuppressWarnings("RedundantCast")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_link_flair);
		
		createToolbar();
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		setToolbarTitle(getString(R.string.select_link_flair));
		viewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper);
		
		// The link must be present, because both load paths read link.subreddit and the
		// existing-link path also sends link.name.
		link = (Link)getIntent().getParcelableExtra(EXTRA_LINK);
		isNewLink = getIntent().getBooleanExtra(EXTRA_LINK_NEW, false);
		if (isNewLink) {
			getLinkFlairs();
		} else {
			getFlairSelector();
		}
	}

	private void getFlairSelector() {
		// On success the selector's choices become flairChoices and init builds the screen. A
		// cancel message containing "403" is treated as missing flair permission. If that
		// permission was never asked, the OAuth dialog is offered, and cancelling it counts as a
		// denial. Otherwise the subreddit is recorded as denied. Any other message is shown as a
		// toast and the activity closes.
		RedditApi.getFlairselector(this, link.subreddit, link.name,
				new Tasks.OnCompleteListener<FlairSelector>() {
					@Override
					public void onComplete(FlairSelector flairSelector) {
						flairChoices = flairSelector.getChoices();
						init();
					}

					@Override
					public void onCancel(String message) {
						if (message.contains("403")) {
							if(PermissionsHelper.PERM_STATUS_FLAIR == PermissionsHelper.PermStatus.NEVER_ASKED) {
								RefreshOAuthHelper.openOAuthDialog(FlairActivity.this, R.string.extend_permissions, R.string.not_have_permissions_to_flair, new RefreshOAuthHelper.OAuthRefreshListener() {
									@Override
									public void onCancel() {
										permissionDenied();
									}
								});

							} else {
								PermissionsHelper.addSubredditToFlairDenied(link.subreddit);
								handleDeniedSetFlairInSubreddit();
							}
						} else {
							Toast.makeText(FlairActivity.this, message, Toast.LENGTH_LONG).show();
							FlairActivity.this.finish();
						}
					}
				});
	}

	private void getLinkFlairs() {
		// Same flow as getFlairSelector, but for a new link the subreddit's link flairs are
		// fetched and turned into choices first.
		RedditApi.getLinkFlairs(this, link.subreddit, new Tasks.OnCompleteListener<List<LinkFlair>>() {
			@Override
			public void onComplete(List<LinkFlair> linkFlairs) {
				prepareFlairChoices(linkFlairs);
				init();
			}

			@Override
			public void onCancel(String message) {
				if (message.contains("403")) {
					if(PermissionsHelper.PERM_STATUS_FLAIR == PermissionsHelper.PermStatus.NEVER_ASKED) {
						RefreshOAuthHelper.openOAuthDialog(FlairActivity.this, R.string.extend_permissions, R.string.not_have_permissions_to_flair,
                                new RefreshOAuthHelper.OAuthRefreshListener() {
							@Override
							public void onCancel() {
								permissionDenied();
							}
						});

					} else {
						PermissionsHelper.addSubredditToFlairDenied(link.subreddit);
						handleDeniedSetFlairInSubreddit();
					}
				} else {
					Toast.makeText(FlairActivity.this, message, Toast.LENGTH_LONG).show();
					FlairActivity.this.finish();
				}
			}
		});
	}

	private void prepareFlairChoices(List<LinkFlair> list) {
		// Builds a fresh list on each call, with one choice per flair carrying its id, text and
		// editable flag, in the order received. An empty input gives an empty list, which init
		// shows as the not-supported page.
		flairChoices = new ArrayList<>();
		for (LinkFlair linkFlair : list) {
			FlairSelector.Choice choice = new FlairSelector.Choice(linkFlair.id,linkFlair.text, linkFlair.editable);
			flairChoices.add(choice);
		}
	}


	private void handleDeniedSetFlairInSubreddit() {
		// Closes only when the subreddit is recorded as denied; otherwise the activity stays open
		// on its current page. The toast says the user withheld permission when the flair status
		// is DENIED, and otherwise that flair cannot be set in this subreddit.
		if(PermissionsHelper.isSubredditFlairDenied(link.subreddit)) {
			boolean isPermissionDenied = PermissionsHelper.hasPermStatus("flair").equals(PermissionsHelper.PermStatus.DENIED);
			Toast.makeText(FlairActivity.this,
					isPermissionDenied ? R.string.user_not_grant_permissions : R.string.user_cant_set_flair_in_subreddit,
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	protected void init() {
		int page;
        // Null means no load has filled the list yet; null and empty both lead to the
        // not-supported page, and only the flair page gets a fragment.
        if (flairChoices == null || flairChoices.size() == 0) {
            page = ITEM_NOT_SUPPORT;
		} else {
            page = ITEM_FLAIR;
        }
 		viewFlipper.setDisplayedChild(page);

        if(page == ITEM_FLAIR){
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(
                            R.id.container,
                            FlairFragment.instance(
                                    flairChoices,
                                    link.subreddit,
                                    link
                            ))
                    .commit();
        }
 	}

	@Override
	public void onCloseFlairConfig() {
		finish();
		
	}

	@Override
	public void onCloseFlairConfig(String flairId, String flair) {
		// Reuses the launching intent as the result, so the caller gets back its original extras
		// along with the chosen flair and its id.
		Intent data = getIntent();
		data.putExtra(EXTRA_FLAIR, flair);
		data.putExtra(EXTRA_FLAIR_ID, flairId);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	public void onOpenFlairConfig(FlairSelector flairSelector, String id) {
		
	}

	@Override
	public void onCloseFlairConfig(Link link) {
		Intent data = getIntent();
		data.putExtra(EXTRA_LINK, link);
		data.putExtra(EXTRA_FLAIR, link.link_flair_text);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// result of the OAuth authorisation dialog
			case 10203:
				// Stores the outcome as the flair permission status. On success it repeats
				// whichever load onCreate chose, again reading the new-link flag from the intent.
				boolean isPermissionGiven = resultCode == Activity.RESULT_OK;

				PermissionsHelper.setPermStatus("flair", isPermissionGiven);

				if(isPermissionGiven) {
					if (getIntent().getBooleanExtra(EXTRA_LINK_NEW, false)) {
						getLinkFlairs();
					} else {
						getFlairSelector();
					}
				} else {
					permissionDenied();
				}

				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void permissionDenied() {
		// Marks the flair permission as refused, then tells the user and closes. Used both when
		// the OAuth dialog is cancelled and when its result is not OK.
		PermissionsHelper.setPermStatus("flair", false);
		Toast.makeText(FlairActivity.this, R.string.user_not_grant_permissions, Toast.LENGTH_LONG).show();
		finish();
	}
}
