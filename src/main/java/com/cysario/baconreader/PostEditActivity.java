/*
 * Edits the text of an existing post or comment, whichever extra was given. The field is prefilled
 * with the current text, unescaped, with the cursor at the end. post sends the edit, and the
 * listener's background step updates the local link or thread cache, also broadcasting
 * LINK_CHANGED for a link. onComplete then returns the edited text, the thing's name and the
 * returned objects to the caller and finishes.
 */
package com.cysario.baconreader;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.LinksetManager;
import com.cysario.baconreader.data.ThreadManager;
import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.CommentResponse;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.utils.EventCenter;
import com.cysario.baconreader.utils.StringUtils;

/**
 * Used for editing an existing post's text. Will be a link's selftext or a comment's body.
 */
public class PostEditActivity extends PostActivity {
	public static final String RESULT_LINK = "link"; 
	public static final String RESULT_COMMENT = "comment"; 
	private String thingName;
	/**
	 * Nesting level of the edited comment, 0 for a link. It is copied onto the returned comment
	 * before that comment is stored in the thread cache.
	 */
	private int depth;
	/**
	 * Kept in a field because onComplete puts it in the result intent after the request returns.
	 */
	private String edited;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		thingName = link != null ? link.name : comment.name;
		depth = comment != null ? comment.depth : 0;
		
		String text = link != null ? link.selftext : comment.body;
		editText.setText(StringUtils.unescapeHtml3(text));
		editText.setSelection(editText.getText().length());		
	}

	@Override
	protected String getToolbarTitle() {
		return "Edit " + (link != null ? "Post" : "Comment");
	}

	@Override
	protected void post(String postedPhotosUrls) {
		showProgress("Sending changes...", false);

		edited = editText.getText().toString();			
		if (postedPhotosUrls != null) edited += (edited != null && edited.length() > 0? " " : "") + postedPhotosUrls;
		
		RedditApi.editUserText(this, thingName, edited, new Tasks.OnCompleteListener<CommentResponse>() {
			@Override
			public void processInBackground(CommentResponse data) {
				// Only the type matching the original extra is read from the response and written
				// to its cache.
				if (link != null) {
					Link link = data.getThing(Link.class);
					if (link != null) {
						LinksetManager.update(link);
						EventCenter.send("LINK_CHANGED", link);
					}
				}
				if (comment != null) {
					Comment comment = data.getThing(Comment.class);
					if (comment != null) {
						comment.depth = depth;
						ThreadManager.updateComment(comment);
					}
				}
			}
			
			@Override
			public void onComplete(CommentResponse data) {
				loadingDialog.dismiss();
				if (data.getError() != null) {
					showErrorDialog(data.getError().getMessage());
					return;
				}
				
				Intent intent = new Intent();
				// Carries the submitted text as typed, including any appended image URLs.
				intent.putExtra("selfTextHtml", edited);
				intent.putExtra("thingName", thingName);
				// Either extra may be null, depending on which kind of thing the response holds.
				intent.putExtra(RESULT_COMMENT, (Parcelable) data.getThing(Comment.class));
				intent.putExtra(RESULT_LINK, (Parcelable) data.getThing(Link.class));
				setResult(RESULT_OK, intent);
				finish();
			}
			
			@Override
			public void onCancel(String message) {
				// On failure the screen stays open with the text intact, so the edit can be sent
				// again.
				loadingDialog.dismiss();
				Toast.makeText(PostEditActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}	
}
