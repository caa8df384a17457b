/*
 * Builds a three-tab post composer (text, image, link), pre-filled from share-intent extras, and
 * sends the chosen post to reddit through RedditApi. parseInputData creates the pages in
 * PAGE_TEXT, PAGE_IMAGE, PAGE_LINK order and picks the starting tab; the pager listener keeps
 * currentPage pointing at the visible one. send reads the current page, validates title and
 * subreddit, then either submits directly or uploads images to an imgur album first via
 * UploadImageTask and submits the album link. onPostSubmit routes the result to a captcha prompt,
 * an error dialog with optional login, or the detail screen. The format menu item's icon and the
 * text page's format helper are kept in step through formatHasFocus and formatContainerVisibility.
 */
package com.cysario.baconreader;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cysario.baconreader.adapters.TabPageAdapter;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.imagecache.ImageLoader;
import com.cysario.baconreader.imageutils.ImageHelper;
import com.cysario.baconreader.imageutils.ImgurAlbumCreator;
import com.cysario.baconreader.imageutils.ImgurHandler;
import com.cysario.baconreader.imageutils.ImgurUpload;
import com.cysario.baconreader.reddit.FailsafeResponse;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.reddit.SubmitResponse;
import com.cysario.baconreader.tabpageindicator.TabPageIndicator;
import com.cysario.baconreader.utils.ExtensionHelperKt;
import com.cysario.baconreader.utils.StringUtils;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubmitActivity extends ToolbarActivity implements SubmitTextPage.OnFormatListener
{
	public static final String EXTRA_SUBREDDIT = "subreddit";
	private Menu menu;
	/**
	 * Created fresh in each send and dismissed by the submit and upload callbacks; it is
	 * non-cancelable, so those callbacks are the only way it closes.
	 */
	private ProgressDialog loadingDialog;	
	private ViewPager pager;
	/**
	 * Always one of the fragments in pages; every read of page data (send, back-press check,
	 * format toggle, post rules) goes through this reference.
	 */
	private Fragment currentPage;
	private ScrollView scrollContainer;
	private View formatContainer;
	/**
	 * Both captcha fields stay null until reddit asks for a captcha; showCaptcha fills them and
	 * every later submit passes them along.
	 */
	private String captchaIden;
	private String captchaText;
	/**
	 * Set from the last error in onPostSubmit and read by showErrorDialog to decide whether a
	 * Login button is offered.
	 */
	private boolean shouldReAuth = false;
	
	private ArrayList<Fragment> pages = new ArrayList<>();
	private List<String> titles = new ArrayList<>();
	/**
	 * Set by the text page through onCanFormat; formatChange only runs while this is true.
	 */
	private boolean formatHasFocus = false;
	private boolean formatContainerVisibility = false;
	/**
	 * Index of the starting tab, later overwritten in send with the tab actually submitted so the
	 * analytics events can name the source page.
	 */
	private int currentPagePosition = 0;
	
	/**
	 * These indices must match the order in which parseInputData adds pages and onCreate adds
	 * titles.
	 */
	public static final int PAGE_TEXT = 0;
	public static final int PAGE_IMAGE = 1;
	public static final int PAGE_LINK = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_submit);
		
		createToolbar();
		setToolbarTitle("Submit a Post");		
		
		titles.add("TEXT");
		titles.add("IMAGE");
		titles.add("LINK");
		
		// Must run before currentPage is read, because it fills pages and may move
		// currentPagePosition off the text tab.
		parseInputData();				
		
		currentPage = pages.get(currentPagePosition);

		TabPageAdapter adapter = new TabPageAdapter(getSupportFragmentManager(), pages, titles);			
		
		formatContainer = findViewById(R.id.formatContainer);
		scrollContainer = findViewById(R.id.scrollContainer);
		pager = findViewById(R.id.pager);
		pager.setAdapter(adapter);
		// With the limit equal to the page count, all three fragments stay alive, so initChanges
		// can push edits into pages that are not on screen.
		pager.setOffscreenPageLimit(pages.size());
		
		TabPageIndicator indicator = findViewById(R.id.tabs);
		indicator.setViewPager(pager);						
		indicator.setOnPageChangeListener(changeListener);
		
		// select the initial page once the pager is ready
		pager.post(() ->
		{
			pager.setCurrentItem(currentPagePosition);
		});
	}
	
	@Override
	public void onBackPressed() 
	{
		// The confirmation only appears when the current page holds some input and the preference
		// allows it; otherwise back behaves normally.
		if (userInputAvailable() && Preferences.getShowConfirmDialogOnSubmit())
		{
			final LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			layout.setPadding(Utils.dpToPx(16), Utils.dpToPx(16), Utils.dpToPx(16), 0);
			final CheckBox checkbox = new CheckBox(this);
			checkbox.setText(R.string.notify_msg_block_confirmation_checkbox);
			layout.addView(checkbox);
			
			new AlertDialog.Builder(this)
				.setMessage(R.string.exit_submit_post_activity)
				.setView(layout)
				.setPositiveButton(R.string.yes, (d, p) -> 
				{
					// Ticking the checkbox turns off this prompt for all later visits, not just
					// this one.
					if (checkbox.isChecked())
						Preferences.setShowConfirmDialogOnSubmit(false);
					
					d.dismiss();
					// Qualified super call so the lambda reaches the base back handling instead of
					// re-entering this override and showing the dialog again.
					SubmitActivity.super.onBackPressed();
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	protected boolean onReturnButton() 
	{
		onBackPressed();
		return true;
	}
	
	private void parseInputData()
	{
		String title = getExtraString(Intent.EXTRA_SUBJECT);
		String text = getExtraString(Intent.EXTRA_TEXT);
		String subreddit = getExtraString(EXTRA_SUBREDDIT);
		
		pages.add(getTextPage(subreddit, title, text));
		pages.add(getImagePage(subreddit));
		pages.add(getLinkPage(subreddit, title, text));
	}
	
	/**
	 * Returns null when the intent lacks the key, so callers treat a missing extra like an empty
	 * one.
	 */
	private String getExtraString(String key)
	{
		String result = null;
		if (getIntent().hasExtra(key))
		{
			result = getIntent().getStringExtra(key);
		}
		
		return result;
	}
	
	private SubmitPage getLinkPage(String subreddit, String title, String text)
	{
		SubmitPage result = null;
		
		if (!TextUtils.isEmpty(text))
		{
			Pattern p = Pattern.compile("(?:(?:(?:ftp|http)[s]*:\\/\\/|www\\.)[^\\.]+\\.[^ \\n]+)");
			Matcher m = p.matcher(text);
			
			if (m.find())
			{
				String linkTitle = m.replaceFirst("").trim();
				String link = m.group();
				// Removing the link and the title from the original text checks that nothing else
				// remains; any leftover text means the share is not treated as a plain link.
				String phrase = text.replace(link, "").replace(linkTitle, "").trim();
				if (TextUtils.isEmpty(phrase))
				{
					currentPagePosition = PAGE_LINK;
					result = SubmitLinkPage.instance(subreddit, linkTitle, link);
				}				
			}
		}
		
		// Fallback keeps the subject as title and leaves the link empty, so the link tab always
		// exists.
		if (result == null)
		{
			result = SubmitLinkPage.instance(subreddit, title, null);
		}
		
		return result;
	}
	
	private SubmitPage getTextPage(String subreddit, String title, String text)
	{
		return SubmitTextPage.instance(subreddit, title, text);
	}
	
	/**
	 * Chooses the image tab when the intent carries a stream Uri. Since parseInputData builds the
	 * link page afterwards, a detected link overrides this choice.
	 */
	private SubmitPage getImagePage(String subreddit)
	{
		SubmitPage result = null;

		if (getIntent().hasExtra(Intent.EXTRA_STREAM))
		{
			Bundle b = getIntent().getExtras();
			Uri uri = b.getParcelable(Intent.EXTRA_STREAM);
			if (uri != null)
			{
				currentPagePosition = PAGE_IMAGE;
				result = SubmitImagePage.instance(subreddit, uri);
			}
		}
		
		if (result == null) result = SubmitImagePage.instance(subreddit, null);

		return result;
	}
	
	public View getFormatContainer()
	{
		return formatContainer;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		this.menu = menu;
		getMenuInflater().inflate(R.menu.submit, menu);
		MenuItem item = menu.findItem(R.id.action_format);
		item.setShowAsAction(Utils.SHOW_AS_ACTION_ALWAYS);
				
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.action_format:
				if (formatHasFocus) formatChange();
				break;
			case R.id.action_send:
				send();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void formatChange()
	{
		// The icon is chosen from the state before the toggle: hidden now means it is about to
		// show, so the active icon is used.
		int iconResId = !formatContainerVisibility ? R.drawable.ic_action_format_text_active : R.drawable.ic_action_format_text;
		menu.findItem(R.id.action_format).setIcon(iconResId);
		
		formatContainerVisibility = !formatContainerVisibility;
		
		// A 35dp bottom margin makes room for the format bar; the margin drops back to 0 when it
		// is hidden.
		int marginDp = formatContainerVisibility ? Utils.dpToPx(35) : 0;
		((RelativeLayout.LayoutParams) scrollContainer.getLayoutParams()).bottomMargin = marginDp;
				
		// Casts without checking, relying on the format item being visible only on the text tab
		// and formatHasFocus being set by the text page.
		SubmitTextPage p = (SubmitTextPage) currentPage;
		p.toggleFormatHelper();
	}
	
	private boolean userInputAvailable()
	{
		SubmitPage p = (SubmitPage) currentPage;
		String title = p.getTitle();
		String subreddit = p.getSubreddit();
		boolean imageSelected = false;
		String link = "";
		
		// On a link page the link only matters when the title is empty, because a non-empty title
		// already makes the result true.
		if (p instanceof SubmitLinkPage && TextUtils.isEmpty(title))
		{
			link = ((SubmitLinkPage) p).getLink();	
		}
		else if (p instanceof SubmitImagePage)
		{
			List<Uri> uri = ((SubmitImagePage) p).getUri();
			imageSelected = uri.size() > 0;			
		}
		
		return !TextUtils.isEmpty(title) || !TextUtils.isEmpty(subreddit) || !TextUtils.isEmpty(link) || imageSelected;
	}
	
	/**
	 * Checks that a title and then a subreddit are present, and stops with a toast at the first
	 * one that is missing. It then sets up a progress dialog, works out the post kind from the
	 * page type, and either starts UploadImageTask or calls submit. The captcha dialog calls this
	 * again with the same page to retry.
	 */
	private void send()
	{
		SubmitPage p = (SubmitPage) currentPage;
		String title = p.getTitle();
		String subreddit = p.getSubreddit();
		boolean replies = p.isSendRepliesToInbox();
		boolean nsfw = p.isNSFW();
        String flair = p.getFlair();
        String flairId = p.getFlairId();

		List<Uri> uri = new ArrayList<>();
		
		if (TextUtils.isEmpty(title))
		{
			Toast.makeText(this, "Please add a title", Toast.LENGTH_SHORT).show();
			return;
		}
		else if (TextUtils.isEmpty(subreddit))
		{
			Toast.makeText(this, "Please choose a subreddit", Toast.LENGTH_SHORT).show();
			return;
		}
		
		loadingDialog = Utils.getProgressDialog(this);		
		loadingDialog.setMessage("Submitting link");		
		loadingDialog.setCancelable(false);
		
		String kind = null;
		String text = null;
		String url = null;
		
		if (p instanceof SubmitTextPage)
		{
			currentPagePosition = PAGE_TEXT;
			kind = "self";
			text = ((SubmitTextPage) p).getMessage();
			FlurryHelper.logEvent("Click_on_Post_Self");
		}
		else if (p instanceof SubmitLinkPage)
		{
			currentPagePosition = PAGE_LINK;
			kind = "link";
			url = ((SubmitLinkPage) p).getLink();
			FlurryHelper.logEvent("Click_on_Post_Link");
		}
		else if (p instanceof SubmitImagePage)
		{
			currentPagePosition = PAGE_IMAGE;
			uri = ((SubmitImagePage) p).getUri();
			kind = "image";
			
			FlurryHelper.logEvent("Click_on_Post_Picture");
			
			// The image check runs after the dialog is built but before it is shown, so returning
			// here leaves nothing on screen.
			if (uri == null || uri.isEmpty())
			{
				Toast.makeText(this, "Please select an image", Toast.LENGTH_SHORT).show();
				return;				
			}
			
			// Horizontal style with max 100 lets onProgressUpdate show the percentage reported by
			// each upload.
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			loadingDialog.setMax(100);
		}
		
		loadingDialog.show();
		
		if (p instanceof SubmitImagePage)
		{
			UploadImageTask task = new UploadImageTask();
			task.replies = replies;
			task.subreddit = subreddit;
			task.title = title;
			task.nsfw = nsfw;
            task.flair = flair;
            task.flairId = flairId;
			task.execute(uri);
		}
		else
		{
			submit(kind, subreddit, title, replies, text, url, nsfw, flair, flairId);
		}	
	}
	
	@Override
	public void onChangeFormatterVisibility(boolean state)
	{		
		// Does nothing until the options menu has been inflated.
		if (menu != null)
		{
			int iconResId = formatHasFocus ? R.drawable.ic_action_format_text : R.drawable.ic_action_format_text_disabled;;
			
			// we can only change the state if we can format
			if (formatHasFocus)
			{
				formatContainerVisibility = state;
				iconResId = state  ? R.drawable.ic_action_format_text_active : R.drawable.ic_action_format_text;				
			}
			
			menu.findItem(R.id.action_format).setIcon(iconResId);
		}
	}
	
	@Override
	public void onCanFormat(boolean state)
	{
		formatHasFocus = state;
		
		if (menu != null)
		{		
			int iconResId = formatHasFocus ? R.drawable.ic_action_format_text : R.drawable.ic_action_format_text_disabled;
			menu.findItem(R.id.action_format).setIcon(iconResId);
		}		
	}
	
	/**
	 * Passes the stored captcha fields with the post. On success the response goes through
	 * onPostSubmit before the dialog is dismissed and the flair-aware event is logged. On cancel
	 * the reason is shown in an error dialog.
	 */
	private void submit(String kind, final String subreddit, 
			final String title, boolean replies, String text, final String url, final boolean nsfw,
            final String flair, final String flairId)
	{
		RedditApi.submit(this, captchaText, captchaIden, kind, replies, subreddit, text, title, url, flair, flairId, nsfw, 
				new Tasks.OnCompleteListener<SubmitResponse>(true)
		{
			@Override
			public void onComplete(SubmitResponse result) 
			{				
				onPostSubmit(result, subreddit, nsfw, flair, flairId);
				loadingDialog.dismiss();
				sendFlurryEvent(flair);
			}
			@Override
			public void onCancel(String reason)
			{
				loadingDialog.dismiss();
				showErrorDialog(reason);
			}
		});
	}
	
	/**
	 * Joins the second entry of every error list, each after a dash and followed by a blank line;
	 * two errors a and b give "-a\n\n-b\n\n".
	 */
	private String getAllErrors(SubmitResponse response) {
		StringBuilder stringBuilder = new StringBuilder();
		for (List<String> error: response.getErrors()) {
			stringBuilder.append("-").append(error.get(1)).append("\n\n");
		}
		return stringBuilder.toString();
	}
	
	protected void onPostSubmit(SubmitResponse response, final String subreddit, final boolean nsfw, final String flair, final String flairId)
	{
		FailsafeResponse.Error error = response.getError();
		
		if (error != null)
		{
			// A bad-captcha error with a response body opens the captcha prompt instead of an
			// error dialog; retrying happens from that prompt.
			if (error.isBadCaptcha() && response.json != null) 
			{
				showCaptcha(response.json.captcha);
			}
			else
			{
				shouldReAuth = error.isUserRequired();
				String errorString = null;
				// Validation errors are shown as the full list; an empty list falls back to the
				// error's own message.
				if (error.reason.contains("SUBMIT_VALIDATION")) {
					errorString = getAllErrors(response);
				}
				showErrorDialog(TextUtils.isEmpty(errorString) ? error.getMessage(): errorString);
			}

			return;
		}
		
		// Reached only when there is no error, so the json body is read here without a null check.
		SubmitResponse.SubmitResponseData data = response.json.data;
		
		if (data == null)
		{
			showErrorDialog("the post couldn't be saved on reddit");
			return;
		}
		
		Intent i = new Intent(getApplicationContext(), DetailActivity.class);
		i.putExtra("link_id", data.id);		
		
		startActivity(i);
		// Finishing after starting the detail screen keeps the composer out of the back stack.
		finish();		
	}
	
	/**
	 * Marks the named post NSFW and finishes the activity whether the call succeeds or fails; on
	 * failure a toast with the reason is shown first.
	 */
	private void submitNsfw(String name)
	{
		Tasks.OnCompleteListener<Void> listener = new Tasks.OnCompleteListener<Void>()
		{
			@Override
			public void onComplete(Void result) 
			{
				finish();
			}
			@Override
			public void onCancel(String reason)
			{
				Toast.makeText(SubmitActivity.this, "Failed to mark NSFW: " + reason, Toast.LENGTH_LONG).show();
				finish();
			}			
		};
		
		RedditApi.markNSFW(this, name, true, listener);
	}

	/**
	 * Applies the chosen flair through RedditApi using the application context; both callbacks are
	 * empty, so the outcome is not reported.
	 */
	private void submitFlair(String subreddit,
							 String userFlairName,
							 String flairTemplateId,
							 String templateText) {
		Tasks.OnCompleteListener<Void> listener = new Tasks.OnCompleteListener<Void>() {
			@Override
			public void onComplete(Void result) {
			}

			@Override
			public void onCancel(String reason) {
			}
		};

		RedditApi.selectFlair(BaconReader.getApplication(), subreddit, userFlairName, flairTemplateId, templateText, listener);
	}
	
	private void showErrorDialog(String message)
	{
		// Capitalises the message first, so lowercase reasons from the API read as sentences.
		message = StringUtils.capitalize(message);
		AlertDialog.Builder builder = Utils.getAlertBuilder(this)
				.setTitle(getResources().getString(R.string.error_noauth_subject))
				.setMessage(message)
				.setNeutralButton("OK", null);
		
		if (shouldReAuth)
		{
			builder.setPositiveButton("Login", new DialogInterface.OnClickListener() 
			{				
				@Override
				public void onClick(DialogInterface d, int w)
				{
					Intent intent = new Intent(SubmitActivity.this, OAuthActivity.class);
					SubmitActivity.this.startActivityForResult(intent, 0);
				}				
			});
		}
		
		AlertDialog dialog = builder.create();
		dialog.show();		
	}
	
	private void showCaptcha(final String iden)
	{
		// A null id cannot form an image URL, so the prompt refuses to open and throws.
		if (iden == null) throw new IllegalStateException("No captcha");
		
		ScrollView root = (ScrollView) LayoutInflater.from(this).inflate(R.layout.captcha, null);		
		captchaIden = iden;
				
		final EditText text = root.findViewById(R.id.input_captcha);
		ImageView image = root.findViewById(R.id.captcha);			
		// The captcha image URL is built from the id reddit returned, and the image loader shows
		// it inside the dialog.
		String url = "http://www.reddit.com/captcha/" + captchaIden + ".png";
		
		ImageLoader.displayImage(url, image, 0);
		
		AlertDialog.Builder builder = Utils.getAlertBuilder(this)
			.setInverseBackgroundForced(false)
			.setMessage("reddit wants a CAPTCHA.")
			.setPositiveButton(R.string.send_captcha, (d, w) ->
			{
	        	d.dismiss();
	        	captchaText = text.getText().toString();
	        	send();
	        })
            .setNegativeButton("Cancel", null)
            .setTitle("Are You Human?")
            .setView(root);
		
        builder.create().show();
	}
	
	/**
	 * Copies a field edit from one page into every page of a different class, keyed by the view
	 * id, so switching tabs keeps shared fields like title and subreddit in step. Edits flagged as
	 * self are not propagated.
	 */
	public void initChanges(View v, boolean isSelf, SubmitPage me) 
	{
		if (isSelf) return;
		
		for (Fragment f : pages)
		{
			SubmitPage p = (SubmitPage) f;			
			if (p.getClass().isInstance(me)) continue;
			p.receiveChanges(v.getId(), ((TextView) v).getText());
		}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// The listed request codes go to the current page, which launched those pickers; one code
		// is dropped; everything else goes to the base class.
		switch (requestCode)
		{
			case 10214:
				// result of this request is ignored
				break;
			case 10207:
			case 10208:
			case 10209:
			case 10230:
				currentPage.onActivityResult(requestCode, resultCode, data);
				break;			
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}
	
	// failure to upload to imgur
	private void sendFailureToUploadFlurryEvent()
	{
		final String from;
		
		switch (currentPagePosition)
		{
			case PAGE_TEXT:
				from = "submit_text";
				break;

			case PAGE_IMAGE:
				from = "submit_image";
				break;

			default:
				from = "submit_link";
				break;
		}
		
		HashMap<String, String> params = new HashMap<>();
		params.put("From", from);
		FlurryHelper.logEvent("Error_Upload_2_Imgur", params);
	}

	// open the post requirements screen
	private void showPostRules()
	{
		SubmitPage p = (SubmitPage) currentPage;
		String subreddit = p.getSubreddit();
		
		Intent i = new Intent(this, PostRequirementActivity.class);
		i.putExtra("subreddit", subreddit);
		
		startActivity(i);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs after the base teardown to clear any image captured for this composer.
		ExtensionHelperKt.clearCapturedImageOnDestroy(this);
	}

	/**
	 * 
	 * Uploads the selected pictures to imgur as an album and submits its link.
	 *
	 */
	private class UploadImageTask extends AsyncTask<List<Uri>, Integer, String>
	{
		/**
		 * These fields are copied from the page in send before execute, because the background
		 * work cannot safely read the fragments.
		 */
		public boolean replies;
		public String subreddit;
		public String title;
		public boolean nsfw;
		public String flair;
		public String flairId;

		@SafeVarargs
        @Override
		protected final String doInBackground(List<Uri>... params) 
		{
			ImgurUpload upload;
			ImgurAlbumCreator albumCreator = new ImgurAlbumCreator();
			List<Uri> uriList = params[0];
			
			for (Uri uri : uriList)
			{
				upload = new ImgurUpload(uri, SubmitActivity.this).setProgressListener(new ImgurUpload.UploadProgressListener()
				{
					@Override
					public void onProgress(int progress)
					{
						publishProgress(progress);
					}

					@Override
					public void onFailure(String error)
					{
						// Called directly from the upload's failure listener, so the error is
						// reported as soon as any single upload fails.
						onCancelled(error);
					}									
				});
				
				upload.run();
				if (upload.imgur != null && upload.imgur.data != null) {
					albumCreator.addImageId(upload.imgur.data);
				}
			}
			return albumCreator.execute();
		}
		
		@Override 
		protected void onCancelled(final String result)
		{		
			final SubmitActivity self = SubmitActivity.this;
			
			// May be reached on the worker thread through the upload failure listener, so the
			// dialog and error UI are posted to the UI thread.
			self.runOnUiThread(() ->
			{
				self.loadingDialog.dismiss();
				showErrorDialog(result);
				sendFailureToUploadFlurryEvent();
			});
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// failures are reported through onCancelled
			if (result != null)
			{
				// imgur link that is no album and has no image extension: force jpeg
				if (ImgurHandler.isImgur(result) && !ImgurHandler.isCollection(result) && !ImageHelper.isImageExtension(Utils.getUrlExtension(result)))
				{
					result += ".jpg";
				}

				// The album or image link is submitted as a normal link post; kind becomes link
				// here even though send labelled it image.
				submit("link", subreddit, title, replies, null, result, nsfw, flair, flairId);
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values)
		{
			int progress = values[0];			
			// Progress can arrive after the dialog was dismissed by a failure, so updates are
			// dropped unless it is still showing.
			if (loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.setProgress(progress);
		}
	}
	
	private ViewPager.OnPageChangeListener changeListener = new ViewPager.OnPageChangeListener() 
	{		
		@Override
		public void onPageSelected(int position) 
		{			
			currentPage = pages.get(position);
			
			if (menu != null)
			{
				// The format action belongs to the text tab at index 0 and is hidden on the other
				// tabs.
				menu.findItem(R.id.action_format).setVisible(position == 0);
			}
		}

		
		@Override
		public void onPageScrollStateChanged(int state) {}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}		
	};
	
	/**
	 * Logs the submission under an event named after the source tab, with a yes/no flag for
	 * whether a flair was set; any position other than text or image counts as link.
	 */
	private void sendFlurryEvent(String flair) {
		String withFlair = TextUtils.isEmpty(flair) ? "no" : "yes";
		String from;
		switch (currentPagePosition)
		{
			case PAGE_TEXT:
				from = "submit_text";
				break;
			case PAGE_IMAGE:
				from = "submit_image";
				break;
			default:
				from = "submit_link";
				break;
		}
		HashMap<String, String> params = new HashMap<>();
		params.put("with_flair", withFlair);
		FlurryHelper.logEvent(from, params);
    }
}
