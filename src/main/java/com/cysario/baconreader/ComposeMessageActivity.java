/*
 * Screen for writing a private message to a user, or replying to a received one, and sending it
 * through RedditApi. onCreate reads an optional Message to reply to and an optional recipient name
 * from the intent, and uses them to prefill the fields. sendMessage either posts a comment on the
 * replied message or composes a new message. onPostSendMessage then closes the screen, asks for a
 * CAPTCHA and resends, offers login, or marks the field the server rejected. A PostFormatHelper
 * drives a formatting bar, and the menu's format item mirrors its state through formatHasFocus,
 * formatContainerVisibility and the saved menu reference.
 */
package com.cysario.baconreader;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.imagecache.ImageLoader;
import com.cysario.baconreader.reddit.CommentResponse;
import com.cysario.baconreader.reddit.FailsafeResponse;
import com.cysario.baconreader.reddit.Message;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.utils.StringUtils;
import com.cysario.baconreader.utils.Utils;

public class ComposeMessageActivity extends ToolbarActivity implements SubmitTextPage.OnFormatListener {
	/**
	 * Intent extra keys: EXTRA_MESSAGE carries the Message being replied to, and EXTRA_USER
	 * carries a recipient name that is used only when not replying.
	 */
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_USER = "user";
	/**
	 * Null when composing a new message; when set, sending goes through RedditApi.comment instead
	 * of compose.
	 */
	private Message replying = null;
	private EditText messageTo;
	private EditText messageSubject;
	private EditText messageText;
	/**
	 * Identifier taken from the last send response; it is used both to build the CAPTCHA image URL
	 * and to resend. captcha_text holds what the user typed for it, and both stay null until a
	 * response asks for a CAPTCHA.
	 */
	private String captcha_iden;
	private String captcha_text;
	private ProgressDialog progressDialog;
	/**
	 * Saved in onCreateOptionsMenu so formatter callbacks can update the format item; it is null
	 * before the menu exists, and the callbacks check for that.
	 */
	private Menu menu;
	private View composeFieldScroll;
	private String user = null;
	private PostFormatHelper postFormat;
	/**
	 * Last value from onCanFormat, kept so onCreateOptionsMenu can reapply it if it arrived before
	 * the menu existed.
	 */
	private boolean formatHasFocus = false;
	/**
	 * Whether the format container is open, as toggled from the menu;
	 * onChangeFormatterVisibility(false) resets it.
	 */
	private boolean formatContainerVisibility = false;
	private boolean showFormat = true;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compose_message);
		createToolbar();
		setToolbarTitle("Send message");

		if (getIntent() != null) {
			replying = getIntent().getParcelableExtra(EXTRA_MESSAGE);
			user = getIntent().getStringExtra(EXTRA_USER);
		}

		messageTo = (EditText) findViewById(R.id.messageTo);
		messageSubject = (EditText) findViewById(R.id.messageSubject);
		messageText = (EditText) findViewById(R.id.messageText);
		composeFieldScroll = findViewById(R.id.composeFieldScroll);

		// For replies, the helper's first visibility change is swallowed and only flips this flag
		// to true; later changes reach the activity. New messages pass every change through.
		showFormat = replying == null;
		postFormat = new PostFormatHelper.Builder()
				.setView(findViewById(R.id.formatContainer))
				.setOnPostFormatListener(new PostFormatHelper.OnPostFormatListener(this) {
					@Override public void addText(String text) {
						if (text == null) { return; }

						// Appends the snippet at the end of the current text, not at the cursor,
						// then moves the cursor past it.
						String existing = messageText.getText().toString() + text;
						messageText.setText(existing);
						messageText.requestFocus();
						messageText.setSelection(existing.length());
					}
					@Override public void onChangeFormatterVisibility(boolean visible) {
						if (!showFormat) { showFormat = true; }
						else { ComposeMessageActivity.this.onChangeFormatterVisibility(visible); }
					}
					@Override public void onCanFormat(boolean canFormat) { ComposeMessageActivity.this.onCanFormat(canFormat); }
				})
				.setSingleLine(true)
				.setShowOnFirstFocus(false)
				.setHandleFocusView(messageText)
				.setHideOnInit(true)
				.create();

		if (replying != null) {
			messageTo.setText(replying.author);
			String subject = StringUtils.unescapeHtml3(replying.subject);
			// The check ignores case so the prefix is not doubled: "Hello" becomes "re: Hello",
			// while "RE: Hello" is kept as is.
			if (!subject.toLowerCase().startsWith("re:")) { subject = "re: " + subject; }
			messageSubject.setText(subject);
		}
		else if (user != null) { messageTo.setText(user); }
		// Replies already have recipient and subject filled, so focus goes straight to the body.
		if (replying != null) { messageText.requestFocus(); }
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.compose_message, menu);
		// onCanFormat may have fired before the menu existed; this reapplies the visible state to
		// the new item.
		if (formatHasFocus) { onChangeFormatterVisibility(true); }
		return true;
	}
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_format:
			// The format item does nothing unless the formatter currently accepts input.
			if (formatHasFocus) { formatChange(); }
			break;
		case R.id.action_send:
			sendMessage();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	private void formatChange() {
		// The icon is picked from the state before the flip below: a closed container gets the
		// active icon because it is about to open.
		int formatDrawable = formatContainerVisibility ? R.drawable.ic_action_format_text : R.drawable.ic_action_format_text_active;
		MenuItem formatMenu = menu.findItem(R.id.action_format);
		formatMenu.setIcon(formatDrawable);

		formatContainerVisibility = !formatContainerVisibility;
		// A 35 dp bottom margin while the container is open and 0 while closed, so the scroll view
		// leaves room for the bar.
		int composeBottomMargin = formatContainerVisibility ? Utils.dpToPx(35) : 0;
		RelativeLayout.LayoutParams layoutParameters = (RelativeLayout.LayoutParams) composeFieldScroll.getLayoutParams();
		layoutParameters.bottomMargin = composeBottomMargin;
		
		postFormat.toggle(false);
	}
	public void sendMessage() {
		Tasks.OnCompleteListener<CommentResponse> listener = new Tasks.OnCompleteListener<CommentResponse>() {
			@Override public void onComplete(CommentResponse result) { onPostSendMessage(result); }
			@Override public void onCancel(String error) {
				if (progressDialog != null && progressDialog.isShowing()) { progressDialog.dismiss(); }
				Toast.makeText(ComposeMessageActivity.this, "Error: " + error, Toast.LENGTH_SHORT).show();
			}
		};

		// Clears errors from an earlier failed attempt; onPostSendMessage sets them again from the
		// new response.
		messageSubject.setError(null);
		messageText.setError(null);
		messageTo.setError(null);
		progressDialog = Utils.getProgressDialog(this);
		progressDialog.show();

		Utils.hideSoftKeyboard(this, messageSubject);
		Utils.hideSoftKeyboard(this, messageText);
		Utils.hideSoftKeyboard(this, messageTo);
		// Replies post only the body, against the replied message's name; subject, recipient and
		// CAPTCHA values are not sent. New messages send the trimmed recipient and the CAPTCHA
		// values, which are null until a CAPTCHA has been requested.
		if (replying != null) { RedditApi.comment(this, replying.name, messageText.getText().toString(), listener); }
		else {
			RedditApi.compose(this, captcha_text, captcha_iden, messageSubject.getText().toString(),
					messageText.getText().toString(), messageTo.getText().toString().trim(), listener);
		}
	}
	protected void onPostSendMessage(CommentResponse result) {
		if (progressDialog != null) { progressDialog.dismiss(); }
		// Reset on every response, so the next send uses the identifier from the most recent one,
		// or null if none came back.
		captcha_iden = (result.json != null) ? result.json.captcha: null;

		FailsafeResponse.Error error = result.getError();
		if (error == null) {
			Toast.makeText(ComposeMessageActivity.this, "Message delivered", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		if (error.isBadCaptcha()) {
			LayoutInflater inflater = LayoutInflater.from(this);
			final ScrollView captchaView = (ScrollView) inflater.inflate(R.layout.captcha, null);
			final EditText input = (EditText) captchaView.findViewById(R.id.input_captcha);
			ImageView captchaImage = (ImageView) captchaView.findViewById(R.id.captcha);
			// -1 is opaque white as a packed color, applied on old API levels.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) { input.setTextColor(-1); }

			// The image URL is built from the identifier just saved. The positive button stores
			// the answer and calls sendMessage again, which sends it with that identifier.
			ImageLoader.displayImage("http://www.reddit.com/captcha/" + captcha_iden + ".png", captchaImage, 0);
			Utils.getAlertBuilder(this)
				.setTitle("Are You Human?")
				.setMessage("reddit wants a CAPTCHA.")
				.setView(captchaView)
				.setPositiveButton(R.string.send_captcha, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int id) {
						captcha_text = input.getText().toString();
						sendMessage();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int id) {}
				})
				.show();
		}
		else if (error.isUserRequired()) {
			// Login opens OAuthActivity; the message is not resent automatically afterwards.
			Utils.getAlertBuilder(this)
					.setTitle(getResources().getString(R.string.error_noauth_subject))
					.setMessage(getResources().getString(R.string.error_noauth))
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int id) { dialog.dismiss(); }
					})
					.setPositiveButton("Login", new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(ComposeMessageActivity.this, OAuthActivity.class);
							startActivityForResult(intent, 0);
						}
					})
					.create().show();
		}
		else {
			// Server errors are shown on the input that matches the field name. An error naming
			// any other field only dismisses the progress dialog and shows nothing.
			if ("to".equals(error.field)) { messageTo.setError(error.explanation); }
			else if ("subject".equals(error.field)) { messageSubject.setError(error.explanation); }
			else if ("text".equals(error.field)) { messageText.setError(error.explanation); }
		}
	}

	@Override public void onChangeFormatterVisibility(boolean visible) {
		if (menu != null) {
			// The icon is active only when visible and the helper's container is not hidden. This
			// method can show the item but never hides it; hiding is left to onCanFormat.
			int formatDrawable = visible && !postFormat.isHidden() ? R.drawable.ic_action_format_text_active : R.drawable.ic_action_format_text;
			menu.findItem(R.id.action_format).setIcon(formatDrawable);
			if (visible) { menu.findItem(R.id.action_format).setVisible(true); }
		}
		// Keeps formatChange in step when the helper hides the container itself, so the next tap
		// reopens it.
		if (!visible) { formatContainerVisibility = false; }
	}
	@Override public void onCanFormat(boolean formatHasFocus) {
		// Every call resets the icon to inactive and shows the format item only while the
		// formatter can be used.
		this.formatHasFocus = formatHasFocus;
		if (menu != null) {
			MenuItem formatItem = menu.findItem(R.id.action_format);
			formatItem.setIcon(R.drawable.ic_action_format_text);
			formatItem.setVisible(this.formatHasFocus);
		}
	}
}
