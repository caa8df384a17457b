/*
 * Base screen for writing text to reddit, either a reply or an edit, with optional image
 * attachments. onCreate reads the link, comment and thread key extras, fills the header and the
 * quoted text, and wires two helpers: one attaches photos and the other shows a formatting bar.
 * Each attached photo is tracked as a URI paired with a "#IMG_nn" tag typed into the text. On
 * send, the images are first uploaded in an AsyncTask that swaps each tag for its URL. The
 * subclass's post then receives any URLs whose tags were no longer in the text.
 */
package com.cysario.baconreader;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.cysario.baconreader.adapters.UploadPhotoSelectorAdapter;
import com.cysario.baconreader.data.ThreadKey;
import com.cysario.baconreader.imageutils.ImgurUpload;
import com.cysario.baconreader.parser.RedditSpanner;
import com.cysario.baconreader.parser.TitleSpanner;
import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.ThingData;
import com.cysario.baconreader.utils.StringUtils;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class PostActivity extends ToolbarActivity {
	
	public static final String EXTRA_LINK = "EXTRA_LINK";
	public static final String EXTRA_COMMENT = "EXTRA_COMMENT";
	public static final String EXTRA_THREADKEY = "EXTRA_THREADKEY";
	private static final String STATE_LINKED_URIS = "STATE_LINKED_URIS";
	private static final String STATE_LINKED_TAGS = "STATE_LINKED_TAGS";
	protected Link link;
	protected Comment comment;
	protected ThreadKey threadKey;
	protected EditText editText;
	protected TextView textView;
	protected TextView subTextView;
	/**
	 * Plain-text copy of the quoted link or comment, set by updateReplyText; it stays empty when
	 * there is nothing to quote.
	 */
	protected String fullText = "";
	/**
	 * When true, showErrorDialog adds a Login button that opens OAuthActivity; subclasses set it
	 * from a failed response.
	 */
	protected boolean shouldReAuth = false;
	private View formatContainer;
	protected PostFormatHelper formatHelper;
	protected PostUploadImageHelper postUploadImageHelper;	
	protected ProgressDialog loadingDialog = null;
	protected Menu menu;
	/**
	 * Kept so that the progress dialog's cancel listener can stop a running upload.
	 */
	private AsyncTask<PostLinkedImage, Integer, String> uploadImageTask;
	
	/**
	 * Images attached this session, each paired with the tag placed in the text. They are saved
	 * and restored across re-creation as two parallel lists.
	 */
	private ArrayList<PostLinkedImage> linkedPictures = new ArrayList<PostLinkedImage>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is set before the layout is inflated, so the views pick it up.
		this.setTheme(Preferences.getTheme());
		this.setContentView(R.layout.make_comment);
		
		createToolbar();
		
		link = getIntent().getParcelableExtra(EXTRA_LINK);
		comment = getIntent().getParcelableExtra(EXTRA_COMMENT);
		if(getIntent().hasExtra(EXTRA_THREADKEY)) {
			String threadkeyString = getIntent().getStringExtra(EXTRA_THREADKEY);
			threadKey = ThreadKey.valueOf(threadkeyString);
		}
		
		setToolbarTitle(getToolbarTitle());
		
		subTextView = (TextView)findViewById(R.id.ReplyCommentSubText);
		textView = (TextView)findViewById(R.id.ReplyCommentText);
		editText = (EditText)findViewById(R.id.replyText);
		formatContainer = findViewById(R.id.formatContainer);
		
		if (savedInstanceState != null) {
			ArrayList<Uri> linkedUris = savedInstanceState.getParcelableArrayList(STATE_LINKED_URIS);
			ArrayList<String> linkedTags = savedInstanceState.getStringArrayList(STATE_LINKED_TAGS);
			if (linkedUris != null && linkedTags != null) {
				// Pairs URIs and tags by index and stops at the shorter list, so a size mismatch
				// cannot throw.
				for (int i = 0; i < linkedUris.size() && i < linkedTags.size(); i++) {
					linkedPictures.add(new PostLinkedImage(linkedUris.get(i), linkedTags.get(i)));
				}
			}
		}
		
		if (link != null) updateReplyText(link);
		// If both extras are present, the comment is applied second and its text replaces the
		// link's.
		if (comment != null) updateReplyText(comment);
		
		// The helper restores its own state from the same bundle. Its callbacks keep
		// linkedPictures and the typed tags in step with the photos.
		postUploadImageHelper = new PostUploadImageHelper(this)
		.setPicturesListView(findViewById(R.id.pictures))
		.setOnPostUploadImageListener(new PostUploadImageHelper.OnPostUploadImageListener() {
			@Override
			public void onPictureTaken(Uri uri, Bitmap bmp, String writingPromt) {
				// With no prompt, nothing is tracked or inserted.
				if (writingPromt != null){
					linkedPictures.add(new PostLinkedImage(uri, writingPromt));
					
					// The tag goes in at the cursor, with a space added on each side that lacks
					// one. For example, "hithere" with the cursor at 2 becomes "hi #IMG_01 there".
					int start = editText.getSelectionStart();
					String originalText = editText.getText().toString();
					String text = originalText.substring(0, start);
					String last = originalText.substring(start);
					StringBuilder sb = new StringBuilder(text);
					
					if (text.length()>0){
						char prev = text.charAt(text.length()-1);
						if (prev != ' '){
							sb.append(" ");
						}
					}
					sb.append(writingPromt);
					
					if (last.length()>0){
						char next = last.charAt(0);
						if (next != ' '){
							sb.append(" ");
						}
					}
					
					sb.append(last);
					String newText = sb.toString();
					
					editText.setText(newText);
					// The cursor is placed after the first occurrence of the tag; in the example
					// above that is 3 + 7 = 10.
					start = newText.indexOf(writingPromt) + writingPromt.length();
					editText.setSelection(start);
				}			
			}

			@Override
			public void onPhotoRemoved(String tag) {
				if (tag == null) {
					return;
				}
				else{
					// String.replace drops every occurrence of the tag; the tracked entry is then
					// removed by PostLinkedImage equality.
					String newText = editText.getText().toString().replace(tag, "");
					editText.setText(newText);
					linkedPictures.remove(new PostLinkedImage(tag));
				}
			}

			@Override
			public void onPhotoRotated(Uri uri, String tag) {
				// The new entry replaces the one that compares equal, so the rotated image's URI
				// is the one uploaded later. With no match, the list is left as is.
				PostLinkedImage postLinkedImage = new PostLinkedImage(uri, tag);
				int i = linkedPictures.indexOf(postLinkedImage);
				if (i >= 0) {
					linkedPictures.set(i, postLinkedImage);
				}
				for (PostLinkedImage post : linkedPictures) {
					Diagnostics.i(post.tag + " = " + post.uri.toString());
				}
			}

			@Override
			public void onCouldNotTakePhoto() {}
		})
		.onCreate(savedInstanceState);
		
		// The formatting bar starts hidden and is toggled from the action bar. Text it inserts is
		// appended at the end of the field, not at the cursor, and the cursor then moves to the
		// end.
		formatHelper = new PostFormatHelper.Builder()
		.setView(formatContainer)
		.setOnPostFormatListener(new PostFormatHelper.OnPostFormatListener(this) {
			@Override
			public void addText(String text){
				if (text == null) return;
				else{
					String editTxt = editText.getText().toString() + text;
					editText.setText(editTxt);
					editText.requestFocus();
					editText.setSelection(editTxt.length());
				}
			}
		})
		.setTotalHideWhenNotActive(true)
		.setHideOnInit(true)
		.setSingleLine(true)
		.create();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		ArrayList<Uri> linkedUris = new ArrayList<Uri>();
		ArrayList<String> linkedTags = new ArrayList<String>();
		for (PostLinkedImage post : linkedPictures) {
			linkedUris.add(post.uri);
			linkedTags.add(post.tag);
		}
		outState.putParcelableArrayList(STATE_LINKED_URIS, linkedUris);
		outState.putStringArrayList(STATE_LINKED_TAGS, linkedTags);
		super.onSaveInstanceState(postUploadImageHelper.onSaveInstanceState(outState));
	}
	
	/**
	 * Used when numbering new tags, so a tag still held by an earlier attachment is not reused.
	 */
	private boolean isPromptInUse(String prompt) {
		for (PostLinkedImage post : linkedPictures) {
			if (prompt.equals(post.tag)) return true;
		}
		return false;
	}
	
	/**
	 * Builds a "Reply to user in r/sub" header with the user and subreddit colored. It then shows
	 * the quoted body: rendered HTML when present, otherwise, for a link, its title with flair.
	 * For user "bob" in "r/pics", the spans cover 9 to 12 and 16 to 22.
	 */
	private void updateReplyText(ThingData reply) {		
		String subreddit, user, html, fullname = null, flair = null;
		boolean isLink = reply instanceof Link;
		
		if (isLink) {
			Link link = (Link) reply;
			subreddit = "r/" + link.subreddit;
			user = link.author;
			html = link.selftext_html;
			fullname = link.title;
			flair = link.link_flair_text;
		}
		else {
			Comment comment = (Comment) reply;
			subreddit = "r/" + comment.subreddit;
			user = comment.author;
			html = comment.body_html;
		}
		
		String replyTo = "Reply to " + user + " in " + subreddit;
		Spannable boldHeader = new Spannable.Factory().newSpannable(replyTo);
		boldHeader.setSpan(
			new ForegroundColorSpan(-12425560),
			"Reply to ".length(), ("Reply to ".length() + user.length()),
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		boldHeader.setSpan(
				new ForegroundColorSpan(-12425560),
				("Reply to " + user + " in ").length(),
				("Reply to " + user + " in ").length() + subreddit.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		subTextView.setText(boldHeader);
		
		// A comment with an empty body leaves textView and fullText unchanged.
		if (html != null && html.length() > 0) {
			Spannable spannable = new RedditSpanner(html, subreddit).getSpannable();
			this.fullText = spannable.toString();
			textView.setText(spannable);
		}
		else if (isLink && fullname != null && fullname.length() > 0) {
			boolean showTopLabel = false;
			// Only a link with no selftext reaches this branch; fullText and the view both get the
			// plain string form of the title spannable.
			this.fullText = TitleSpanner.getSpannable(getApplicationContext(), fullname, flair, showTopLabel).toString();
			textView.setText(this.fullText);
		}
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.post_comment, menu);
		// The format and attach buttons are forced onto the action bar rather than into the
		// overflow menu.
		menu.findItem(R.id.action_format).setShowAsAction(Utils.SHOW_AS_ACTION_ALWAYS);
		menu.findItem(R.id.action_attach_media).setShowAsAction(Utils.SHOW_AS_ACTION_ALWAYS);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// Every item, handled or not, is reported as consumed by returning true.
		switch (itemId) {
			case R.id.action_send:
				send();
				break;
			case R.id.action_format:
				// After toggling, the icon shows whether the bar is now open.
				formatHelper.toggle(false);
				int titleResId;
				
				if (formatHelper.isHidden()){
					titleResId = R.drawable.ic_action_format_text;
				}
				else{
					titleResId = R.drawable.ic_action_format_text_active;
				}
					
				menu.findItem(R.id.action_format).setIcon(titleResId);
				break;
			case R.id.action_attach_media:
				attachMedia();
				break;
			default:
				super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Subclasses send the text. The argument holds space-separated URLs of uploaded images whose
	 * tags were not found in the text, or null.
	 */
	protected abstract void post(String postedPhotosUrls);
	
	protected abstract String getToolbarTitle();

	private void send() {
		ArrayList<Uri>uris = postUploadImageHelper.getImageUris();
		
		// Without attached images, the text is posted at once. Otherwise posting waits for the
		// upload task, which calls post from onPostExecute.
		if (uris.size() == 0) {
			post(null);
		}
		else {
			PostLinkedImage[] postLinkedImages = new PostLinkedImage[linkedPictures.size()];
			postLinkedImages = linkedPictures.toArray(postLinkedImages);
			uploadImageTask = new UploadImageTask().execute(postLinkedImages);
		}
	}

	private void attachMedia() {
		AlertDialog.Builder builder = Utils.getAlertBuilder(this);
		// The chosen row position becomes the media type passed to attachMedia(int).
		builder.setAdapter(new UploadPhotoSelectorAdapter(this), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				attachMedia(which);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		
	}

	/**
	 * Needs WRITE_EXTERNAL_STORAGE. If it is denied, nothing happens; if granted, the helper is
	 * asked for media of the chosen type under a fresh tag.
	 */
	private void attachMedia(final int type) {
		// Type 0 needs the SD card
		if (type == 0){
			boolean result = Utils.checkSD();
			
			if (result == false){
				Toast.makeText(this, R.string.toast_insert_sd_card, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		
		Dexter.withActivity(this)
        .withPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
        .withListener(new CompositeMultiplePermissionsListener() {
			@Override
			public void onPermissionsChecked(MultiplePermissionsReport report) {
				if (report.areAllPermissionsGranted()) {
					// Prompts are numbered from the current count plus one, skipping numbers in use,
					// padded to two digits. The third image gets "#IMG_03".
					int number = linkedPictures.size() + 1;
					String writingPrompt = "#IMG_" + String.format("%02d", number);
					while (isPromptInUse(writingPrompt)) {
						number++;
						writingPrompt = "#IMG_" + String.format("%02d", number);
					}
	    			postUploadImageHelper.attachMedia(type, writingPrompt);
				}
			}
			
			@Override
			public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
					PermissionToken token) {
				// The request continues without showing any rationale first.
				token.continuePermissionRequest();				
			}

        }).check();
	}
	
	/**
	 * Only one progress dialog shows at a time; any visible one is dismissed first. A cancelable
	 * dialog uses the horizontal bar the upload task drives, and cancelling it stops a running
	 * upload. A non-cancelable one shows a spinner.
	 */
	protected final void showProgress(String message, boolean cancelable) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}

		loadingDialog = Utils.getProgressDialog(this);
		loadingDialog.setMessage(message);
		loadingDialog.setProgressStyle(cancelable ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
		loadingDialog.setCancelable(cancelable);
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling has an effect only while the upload is running. The task checks
				// isCancelled after each image, so the current upload still finishes.
				if (uploadImageTask != null && uploadImageTask.getStatus() == AsyncTask.Status.RUNNING) {
					uploadImageTask.cancel(true);
					uploadImageTask = null;
					loadingDialog.dismiss();
					Toast.makeText(PostActivity.this, 
							R.string.update_post_canceled, Toast.LENGTH_LONG).show();
				}
			}
		});
		loadingDialog.show();
	}
	
	protected void showErrorDialog(String message) {
		// A null message falls back to a generic text, and the title is always the no-auth subject
		// string.
		if (message == null) message = "An error occured while posting your comment.";
		message = StringUtils.capitalize(message);
		
		AlertDialog.Builder builder = Utils.getAlertBuilder(this).setMessage(message).setTitle(getResources().getString(R.string.error_noauth_subject)).setNeutralButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		if (shouldReAuth) {
			// When re-authentication is needed, the message is replaced and a Login button opens
			// OAuthActivity with request code 0.
			builder.setTitle(getResources().getString(R.string.error_noauth_subject)).setMessage(getResources().getString(R.string.error_noauth)).setPositiveButton("Login", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(PostActivity.this, OAuthActivity.class);
					startActivityForResult(intent, 0);
				}
			});
		}
		builder.create().show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The image helper sees each result before the superclass does.
		postUploadImageHelper.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Uploads each tracked image to imgur in turn, rewriting a snapshot of the text taken before
	 * the upload. The main progress counts finished images; the secondary progress is the current
	 * image's percentage.
	 */
	private class UploadImageTask extends AsyncTask<PostLinkedImage, Integer, String> {		
		private String originalText;
		private int progress = 0;
		private int secodaryProgress = 0;
		private int successUpload = 0;
		
		@Override
		protected void onPreExecute() {
			showProgress("Uploading images...", true);			
			// The text is read on the UI thread before the background work starts; doInBackground
			// edits only this copy.
			originalText = editText.getText().toString();
			
			// The bar's maximum is the helper's image count, one step per image.
			loadingDialog.setMax(postUploadImageHelper.getImageUris().size());
			loadingDialog.setSecondaryProgress(0);
		}
		
		@Override
		protected String doInBackground(PostLinkedImage... postImages){
			String url = null;
			
			for (PostLinkedImage postImage : postImages) {
				secodaryProgress = 0;
				// The Integer passed is not read; onProgressUpdate copies the progress fields
				// instead.
				publishProgress(0);
				Uri uri = postImage.uri;
				String tag = postImage.tag;
				
				String uploadedUrl = new ImgurUpload(uri, PostActivity.this).setProgressListener(new ImgurUpload.UploadProgressListener() {					
					@Override
					public void onProgress(int percentage) {
						secodaryProgress = percentage;
						publishProgress(0);
					}
				}).run();
				
				if (uploadedUrl != null){
					successUpload++;
				}
                    
                // A tag still in the text is replaced by its URL, or removed if that upload
                // failed. If the user deleted the tag, a successful URL is collected in the return
                // value instead, space-separated: two such images give "url1 url2".
                if (tag != null && originalText.contains(tag))	{
					originalText = originalText.replace(tag, uploadedUrl != null ? uploadedUrl: "");
				}
				else{
					if (uploadedUrl != null){
						url = url == null? uploadedUrl: url + " " + uploadedUrl;
					}				
				}
				progress++;
				publishProgress(1);
				
				// Cancellation is checked only between images; AsyncTask then skips onPostExecute.
				if (isCancelled()) {
					break;
				}
			}
			
			return url;
		}
		
		@Override
		protected void onPostExecute(String photoUrl){
			// With no successful upload, nothing is posted. Otherwise, the rewritten text is put
			// back in the field before post reads it, even if some images failed.
			if (successUpload == 0){
				loadingDialog.dismiss();
				showErrorDialog("Failed to upload image to imgur");
			}
			else{
				editText.setText(originalText);
				post(photoUrl);
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer...progresses){
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.setProgress(progress);
				loadingDialog.setSecondaryProgress(secodaryProgress);
			}
		}
	}
}
