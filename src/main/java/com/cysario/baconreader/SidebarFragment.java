/*
 * Shows the sidebar for one subreddit: its subscriber counts, descriptions, rules, user flair,
 * moderators and multireddits, plus subscribe, favorite and include-in-all controls for a
 * signed-in session. onCreateView fills the controls from the local database and starts a chain of
 * network calls: subreddit info, then spoiler resolution, then the flair selector (with an
 * optional permission prompt), then rules. Only after that chain does initSubreddit fill the view.
 * The isLoading flag blocks a second load until the chain clears it, and the subreddit, id and
 * flairSelector fields are shared by the click handlers and dialogs.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;

import com.cysario.baconreader.adapters.ModeratorsAdapter;
import com.cysario.baconreader.adapters.MultiAdapter;
import com.cysario.baconreader.adapters.SidebarRuleHolder;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.DBManager;
import com.cysario.baconreader.data.DbReddit;
import com.cysario.baconreader.data.RedditId;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.data.SpoilerManager;
import com.cysario.baconreader.data.SubredditManager;
import com.cysario.baconreader.parser.RedditSpanner;
import com.cysario.baconreader.reddit.FlairSelector;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.RefreshOAuthHelper;
import com.cysario.baconreader.reddit.Rule;
import com.cysario.baconreader.reddit.RulesResponse;
import com.cysario.baconreader.reddit.Subreddit;
import com.cysario.baconreader.reddit.SubredditThing;
import com.cysario.baconreader.reddit.UserList;
import com.cysario.baconreader.reddit.UserListRecord;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class SidebarFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String ARG_REDDIT_ID = "ARG_REDDIT_ID";
	
	/**
	 * Child indices of viewFlipper, so they must match the order of the flipper's children in the
	 * sidebar layout.
	 */
	private final int VIEW_LOADING = 0;
	private final int VIEW_NO_SIDEBAR = 1;
	private final int VIEW_ERROR = 2;
	private final int VIEW_SIDEBAR = 3;
	
	private FlairSelector flairSelector;
	private CreateMultiDialog create;
	private TextView subscribersView, publicDesc, desc;
	private Button subscribeOperationView;
	private CheckBox includeAll, favorite;
	private View multireddits, rulesContainer, userFlairButton;
	private LinearLayout rulesItemsContainer;
	private ViewFlipper viewFlipper;
	private TextView errorTextView, userFlairText, sibebarInfoTitleView, rulesTitleView, rulesSubTitleView;
	private RedditId id;
	private ProgressDialog progressBar;
	private Subreddit subreddit;
	/**
	 * Holds moderator names, not subscribers. It is null until the moderator list is first fetched
	 * and is reset to null on each subreddit load so the list is fetched again.
	 */
	private ArrayList<String> subscribers;
	private boolean isLoading = false;

	/**
	 * The id travels as its toString form and is parsed back with RedditId.valueOf in onCreate, so
	 * those two must round-trip.
	 */
	public static SidebarFragment instance(RedditId id) {
		Bundle bundle = new Bundle();
		bundle.putString(ARG_REDDIT_ID, id.toString());
		
		SidebarFragment f = new SidebarFragment();
		f.setArguments(bundle);
		return f;
	}
	
	public SidebarFragment() { }

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		this.id = RedditId.valueOf(getArguments().getString(ARG_REDDIT_ID));
	}
	
	/**
	 * Expects flairSelector to have been set by initFlairInfo. If several choices share the id the
	 * last one wins, and a found choice is changed in place, so the selector's own list sees the
	 * new text.
	 */
	public void setUserFlair(String id, String text) {
		FlairSelector.Choice choice = null; // attempt to find the choice
		for (FlairSelector.Choice c : flairSelector.getChoices())
			if (c.id.equals(id))
				choice = c;
		if (choice == null)
			choice = new FlairSelector.Choice();
		choice.id = id;
		choice.text = text;
		flairSelector.setCurrent(choice);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.sidebar, container,false);

		subscribersView = (TextView) root.findViewById(R.id.subscribersView);
		publicDesc = (TextView) root.findViewById(R.id.public_description);
		desc = (TextView) root.findViewById(R.id.description);
		subscribeOperationView = (Button) root.findViewById(R.id.subscribeOperationView);
		includeAll = (CheckBox) root.findViewById(R.id.includeAll);
		favorite = (CheckBox) root.findViewById(R.id.favorite);
		multireddits = root.findViewById(R.id.multireddits);
		viewFlipper = (ViewFlipper) root.findViewById(R.id.viewFlipper);
		errorTextView = (TextView)root.findViewById(R.id.errorTextView);
		userFlairButton = root.findViewById(R.id.user_flair);
		userFlairText = (TextView) root.findViewById(R.id.flair_text);
		sibebarInfoTitleView = (TextView) root.findViewById(R.id.sibebarInfoTitleView);
		rulesContainer = root.findViewById(R.id.rulesContainer);
		rulesTitleView = (TextView) root.findViewById(R.id.rulesTitleView);
		rulesSubTitleView = (TextView) root.findViewById(R.id.rulesSubTitleView);
		rulesItemsContainer = (LinearLayout) root.findViewById(R.id.rulesItemsContainer);
		
		subscribeOperationView.setOnClickListener(this);
		multireddits.setOnClickListener(this);
		root.findViewById(R.id.openInBrowser).setOnClickListener(this);
		root.findViewById(R.id.message_mods).setOnClickListener(this);
		root.findViewById(R.id.user_flair).setOnClickListener(this);
		root.findViewById(R.id.moderators).setOnClickListener(this);

		// Messaging mods, subscribing, favoriting, include-in-all and multireddits all need a
		// signed-in session, so they are hidden without one. multireddits stays INVISIBLE rather
		// than GONE, so it keeps its space.
		root.findViewById(R.id.message_mods).setVisibility(SessionManager.hasCurrent() ? View.VISIBLE : View.GONE);
		subscribeOperationView.setVisibility(SessionManager.hasCurrent() ? View.VISIBLE : View.GONE);
		favorite.setVisibility(SessionManager.hasCurrent() ? View.VISIBLE : View.GONE);
		includeAll.setVisibility(SessionManager.hasCurrent() ? View.VISIBLE : View.GONE);
		multireddits.setVisibility(SessionManager.hasCurrent() ? View.VISIBLE : View.INVISIBLE);
		// Listeners stay off while setDbProperties sets the initial checked states, so those calls
		// don't write back through onCheckedChanged, which needs the subreddit field that is still
		// null here.
		favorite.setOnCheckedChangeListener(null);
		includeAll.setOnCheckedChangeListener(null);
		
		publicDesc.setLinkTextColor(ThemeHelper.getData(R.attr.linkColor));
		publicDesc.setMovementMethod(new LinkMovementMethod());
		desc.setMovementMethod(new LinkMovementMethod());
		
		TextView boldFonts[] = {subscribersView,publicDesc,desc,includeAll,favorite,rulesTitleView,rulesSubTitleView,sibebarInfoTitleView};
		for (TextView view:boldFonts){
			ThemeHelper.applyRobotoMedium(view);
			ThemeHelper.applyFontSize(view);
		}
		ThemeHelper.applyRobotoRegular(rulesSubTitleView);
		
		multireddits.setEnabled(SessionManager.hasCurrent());  	
		subscribeOperationView.setEnabled(SessionManager.hasCurrent());		
		setDbProperties(id.getName());
		loadSubreddit(id.getName());
		
		return root;
	}
	
	/**
	 * Does nothing without a session. A subreddit with no database row shows as unsubscribed,
	 * included in all, and not starred.
	 */
	private void setDbProperties(String subreddit) {
		if (SessionManager.hasCurrent()) {
			DbReddit reddit = DBManager.fetchDbSubreddit(subreddit);
			boolean excluded = reddit != null && reddit.subreddit.excluded;
			setSubscribeButtonText(reddit != null && reddit.subreddit.subscribed);
			includeAll.setChecked(!excluded);
			favorite.setChecked(reddit != null && reddit.getStarred());
		}
	}
	
	/**
	 * Last step of the load chain, reached from the rules callbacks and from a declined permission
	 * prompt; a null subreddit or display name leaves the flipper on its current child.
	 */
	protected void initSubreddit(final Subreddit subreddit) {
		if (subreddit != null && subreddit.display_name != null) {
			includeAll.setOnCheckedChangeListener(this); // listeners are attached only once the subreddit is known
			favorite.setOnCheckedChangeListener(this);
			this.subreddit = subreddit;
			setDbProperties(subreddit.display_name); // reset db properties
			
			// Calculate accounts text
			String accounts_active = String.format(Locale.US,"%,d", subreddit.accounts_active);
			String is = subreddit.accounts_active == 1 ? " is" : "s are";
			accounts_active = accounts_active + " user"+is+" now here";
			String subscribers_and_active = String.format(Locale.US,"%,d", subreddit.subscribers) + " subscribers \n" + accounts_active;

			Spannable spannable=new Spannable.Factory().newSpannable(subscribers_and_active);

			int start = 0;
			// The bold span covers only the subscriber count, from 0 to the first " subscribers",
			// which is "12,345" in the example.
			int end = subscribers_and_active.indexOf(" subscribers");
			
			spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
			subscribersView.setText(spannable);
			
			this.publicDesc.setText(new RedditSpanner(subreddit.public_description_html, this.subreddit.display_name).omitQuotes(true).getSpannable());
			this.desc.setText(new RedditSpanner(subreddit.description_html, this.subreddit.display_name).omitQuotes(true).getSpannable());
			
			updateFlairInfo();
			this.viewFlipper.setDisplayedChild(VIEW_SIDEBAR);
		}
	}
	
	/**
	 * The flair button is hidden first and shown only when the selector has at least one choice.
	 * The "Appearing as" line shows only when the current choice has non-empty text, and with no
	 * selector both stay hidden.
	 */
	public void updateFlairInfo() {
		userFlairButton.setVisibility(View.GONE);
		if (flairSelector != null) {
			if (flairSelector.getCurrent() == null || !flairSelector.getCurrent().textNoEmpty()) {
				userFlairText.setVisibility(View.GONE);
			} else {
				String text = "Appearing as [username] " + flairSelector.getCurrent().text;
				userFlairText.setText(text);
				userFlairText.setVisibility(View.VISIBLE);
			}
			userFlairButton.setVisibility(flairSelector.getChoices().size() > 0 ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Returns at once while a load is running; a name that fails validation shows the no-sidebar
	 * child with a message and sends no request.
	 */
	public void loadSubreddit(final String subreddit) {
		if (isLoading) return;
		if (!Utils.isValidSubredditName(subreddit)) {
			viewFlipper.setDisplayedChild(VIEW_NO_SIDEBAR);
			errorTextView.setText("invalid subreddit name");
			return;
		}
		isLoading = true;
		viewFlipper.setDisplayedChild(VIEW_LOADING);
		
		Tasks.OnCompleteListener<SubredditThing> listener = new Tasks.OnCompleteListener<SubredditThing>() {
			@Override public void onComplete(SubredditThing result) {
				// Drops the cached moderator list and replaces id with one built from the server's
				// display_name, so later clicks and the host activity use the name as the server
				// gives it.
				subscribers = null;
				id = RedditId.fromTitle(result.data.display_name);
				Activity a = getActivity();
				if (a instanceof OnRedditIdLoaded) 
					((OnRedditIdLoaded) a).onLoadRedditId(id);
				SpoilerManager.resolve(getActivity(), subreddit, new SpoilerManager.SpoilerManagerListener() {
					@Override
					public void onResolved(String subreddit) {
						// The subreddit is stored only after spoiler resolution, and the flair
						// request starts from here, so the rest of the chain waits for
						// SpoilerManager.
						SidebarFragment.this.subreddit = result.data;
						initFlairInfo(result.data);
					}
				});
			}
			@Override public void onCancel(String error) {
				// Only an error containing "403" gets the private message; other errors keep
				// whatever text errorTextView already has.
				if (error.contains("403"))
					errorTextView.setText("This subreddit is private");
				viewFlipper.setDisplayedChild(VIEW_NO_SIDEBAR);
				isLoading = false;
			}
		};
		RedditApi.getSubredditAbout(getActivity(), subreddit, listener);		
	}

	/**
	 * Both outcomes end in initSubreddit, so a failed rules request still shows the sidebar, just
	 * without rules.
	 */
	private void initSubredditRules(final Subreddit subreddit) {
			RedditApi.getSubredditRule(getActivity(), subreddit.display_name, new Tasks.OnCompleteListener<RulesResponse>() {
				@Override public void onComplete(RulesResponse rules) {
					// setup! / Preparation
					SidebarRuleHolder ruleHolder = new SidebarRuleHolder(rulesItemsContainer, subreddit);
					boolean hasRules = rules.getRules().size() > 0 ? true : false;
					
					//Only display the rules' TITLE if it has set rules
					if (hasRules){
						rulesContainer.setVisibility(View.VISIBLE);
						// Appends to whatever text the title view already has.
						rulesTitleView.append(subreddit.display_name.toUpperCase());
					}
										
					for (Rule rule : rules.getRules()) {
						//Set rules data
						ruleHolder.updateView(rule);
					}
					// Re-instate changes
					initSubreddit(subreddit);
				}
				
			@Override public void onCancel(String error) {
				initSubreddit(subreddit);
			}
		});
	}	
	
	/**
	 * Flair failure does not stop the load. Any error other than 403 goes straight on to rules,
	 * and a 403 asks the user for wider permissions first.
	 */
	private void initFlairInfo(final Subreddit subreddit) {
		Tasks.OnCompleteListener<FlairSelector> listener = new Tasks.OnCompleteListener<FlairSelector>() {
			
			@Override
			public void onComplete(FlairSelector result) {
				flairSelector = result;
				initSubredditRules(subreddit);
				// isLoading is cleared right after the rules request starts, not when it ends.
				isLoading = false;
			}
			
			@Override
			public void onCancel(String error) {
				if (error.contains("403")) {
					// Skips the prompt when the fragment is detached or its activity is closing;
					// isLoading then stays set.
					if (getActivity() == null || getActivity().isFinishing())
						return;
					
					// Declining the prompt continues without flair. Accepting presumably comes
					// back through onActivityResult with request code 10203, which retries the
					// flair request.
					RefreshOAuthHelper.OAuthRefreshListener listener = new RefreshOAuthHelper.OAuthRefreshListener() {
						@Override
						public void onCancel() {
							initSubredditRules(subreddit);
							isLoading = false;
						}
					};
					RefreshOAuthHelper.openOAuthDialog(getActivity(), R.string.extend_permissions, R.string.not_have_permissions_to_flair, listener);
				} else {
					initSubredditRules(subreddit);
					isLoading = false;
				}
			}
		};
		
		// The third argument is passed as null.
		RedditApi.getFlairselector(getActivity(), subreddit.display_name, null, listener);
	}
	
	/**
	 * A non-cancelable progress dialog covers the fetch and is dismissed in both callbacks. A
	 * failed fetch leaves the cache null, so the next click tries again.
	 */
	private void initModerators() {
		if (subscribers == null) {
			progressBar = Utils.getProgressDialog(getActivity());
			progressBar.setCancelable(false);
			progressBar.setMessage(getString(R.string.retrieve_moderators));
			progressBar.show();
			
			if (subreddit != null) {
				RedditApi.getSubredditAboutModerators(getActivity(), subreddit.display_name, 
						new Tasks.OnCompleteListener<UserList>() {
							@Override
							public void onComplete(UserList result) {
								progressBar.dismiss();
								subscribers = new ArrayList<>();
								for (UserListRecord record : result.getChildren())
									subscribers.add(record.name);
								showModerators();
							}
							@Override
							public void onCancel(String error) {
								progressBar.dismiss();
								Toast.makeText(getActivity(), R.string.no_network_connection_toast, Toast.LENGTH_LONG).show();
							}
						});
			}
		} else
			showModerators();
	}
	
	/**
	 * Lists the cached names with the first one pre-checked, and clicking an item does nothing.
	 * The analytics timed event starts on show and ends when DONE is pressed.
	 */
	private void showModerators() {
		AlertDialog dialog = Utils.getAlertBuilder(getActivity())
				.setTitle(R.string.moderators_list_title)
				.setNegativeButton("DONE", (di, i) -> FlurryHelper.endTimedEvent("Page_view_sidebar_mod"))
				.setSingleChoiceItems(new ModeratorsAdapter(getActivity(), subscribers), 0, null)
				.create();
		dialog.show();
		FlurryHelper.logTimedEvent("Page_view_sidebar_mod");
	}
	
	/**
	 * Opens the compose screen with the recipient prefilled as "/r/" plus the subreddit name,
	 * taken from id, which loadSubreddit refreshes.
	 */
	private void messageTheModerators() {
		Intent intent = new Intent (getActivity(), ComposeMessageActivity.class);
		if(id != null)
			intent.putExtra("user", "/r/" + id.getName());
		startActivity(intent);
	}

	/**
	 * Lists multireddits for this subreddit. The positive button closes this dialog and opens the
	 * create dialog, whose success reopens this list.
	 */
	private void showMultiReddits() {
		AlertDialog dialog = Utils.getAlertBuilder(getActivity())
				.setTitle(R.string.multi_reddits)
				.setSingleChoiceItems(new MultiAdapter(getActivity(), subreddit.display_name), 0, null)
				.setNegativeButton(R.string.close, null)
				.setPositiveButton(R.string.create_new_multi_reddit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						createMulti();
					}
				})
				.create();
		dialog.show();
	}
	
	/**
	 * The create dialog is built once and reused, so its listener stays the one made on the first
	 * call.
	 */
	public void createMulti() {
		if (create == null) {
			create = new CreateMultiDialog(getActivity(), new CreateMultiDialog.OnCreatedListener() {
				@Override public void onCreated(String name) {
					showMultiReddits();
				}
			});
		}
		create.show(subreddit.display_name, null);
	}
	
	/**
	 * The button is disabled until the request reports back, which prevents a second toggle in
	 * flight. The new state is the opposite of the database row, or of a row built from the
	 * subreddit when none exists.
	 */
	private void changeSubscription() {
		subscribeOperationView.setEnabled(false);
		DbReddit reddit = DBManager.fetchDbSubreddit(subreddit.display_name);
		if (reddit == null) reddit = DbReddit.fromSubreddit(subreddit);
		
		final boolean subscribed = reddit.getSubscribed();
		SubredditManager.changeSubscribed(getActivity(), reddit, !subscribed, new Tasks.OnCompleteListener<Void>() {
			@Override public void onComplete(Void result) {
				subscribeOperationView.setEnabled(true);
				// The label flips only on success; on failure it keeps the old state and the error
				// text is shown in a toast.
				setSubscribeButtonText(!subscribed);
			}
			@Override public void onCancel(String error) {
				subscribeOperationView.setEnabled(true);
				Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private void setSubscribeButtonText(boolean subscribed) {
		subscribeOperationView.setText(subscribed ? "Unsubscribe" : "Subscribe");
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.message_mods:
			messageTheModerators();
			break;
		case R.id.moderators: 
			initModerators();
			break;
		case R.id.multireddits:
			showMultiReddits();
			break;
		case R.id.openInBrowser:
			// Opens the mobile site's about page, built from id.getTitle.
			String url = "https://m.reddit.com/r/" + id.getTitle() + "/about";
			Utils.openLinkInBrowser(getActivity(), url);
			break;
		case R.id.subscribeOperationView:
			changeSubscription();
			break;
		case R.id.user_flair:
			Activity a = getActivity();
			// Flair editing is left to the host activity and happens only if it implements
			// FlairListener.
			if (a instanceof FlairListener) 
				((FlairListener) a).onOpenFlairConfig(flairSelector, subreddit.display_name);
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean checked) {
		// Builds a fresh DbReddit from the loaded subreddit on every change rather than reading
		// the stored row.
		DbReddit reddit = DbReddit.fromSubreddit(subreddit);
		switch (button.getId()) {
		case R.id.favorite:
			DBManager.updateDbSubredditFlag(reddit, 2, checked); // starred flag
			break;
		case R.id.includeAll:
			// The checkbox means included, so the stored excluded flag is its inverse.
			SubredditManager.setSubredditExcluded(reddit, !checked);
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 10203: // OAuth permission refresh
			// The outcome is stored as the "flair" permission status. Acceptance retries the flair
			// request, which continues the chain; refusal skips rules and shows the sidebar
			// directly.
			boolean accepted = resultCode == Activity.RESULT_OK;
			PermissionsHelper.setPermStatus("flair", accepted);
			if (accepted)
				initFlairInfo(subreddit);
			else {
				initSubreddit(subreddit);
				isLoading = false;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Implemented by a host activity that wants the id as returned by the server once subreddit
	 * info arrives.
	 */
	public interface OnRedditIdLoaded {
		public void onLoadRedditId(RedditId id);
	}
}
