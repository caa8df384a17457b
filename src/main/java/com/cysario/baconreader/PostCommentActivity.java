/*
 * Posts a new comment through RedditApi and handles the response. The parent is the comment extra
 * when present, otherwise the link, and leftover image URLs are appended after a space. The
 * outcome lands in onPostComment, which closes the dialog and shows any error. On success it
 * stores the new comment in the cached thread when a thread key was given, then closes the screen.
 */
package com.cysario.baconreader;

import com.cysario.baconreader.connectivity.Tasks;
import com.cysario.baconreader.data.ThreadManager;
import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.CommentResponse;
import com.cysario.baconreader.reddit.FailsafeResponse;
import com.cysario.baconreader.reddit.RedditApi;

public class PostCommentActivity extends PostActivity {	

	protected String getToolbarTitle() {
		return "Post Comment";
	}
	
	/**
	 * Initiates the async post comment task
	 */
	protected void post(String postedPhotosUrls) {
		showProgress("Submitting comment...", false);
		
		String commentBody;
		String linkname = link != null? link.name : null;
		String parentName = comment != null ? comment.name : linkname;
		
		String edited = editText.getText().toString();			
		// Text "nice" with URL "u" becomes "nice u"; an empty field becomes just "u".
		if (postedPhotosUrls != null) edited += (edited.length() > 0? " " : "") + postedPhotosUrls;
		commentBody = edited;
		
		RedditApi.comment(this, parentName, commentBody, new Tasks.OnCompleteListener<CommentResponse>(true){
			@Override
			public void onComplete(CommentResponse result) {
				onPostComment(result, null);								
			}
			
			@Override
			public void onCancel(String message) {
				onPostComment(null, message);
			}
		});
	}
	
	/**
	 * Called by task when posting comment is done.
	 * @param errorMessage null unless error
	 */
	protected void onPostComment(CommentResponse result, String errorMessage) {
		// A result that arrives after the screen has started closing is ignored.
		if (isFinishing()) return;
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		
		if (result == null) {
			showErrorDialog(errorMessage);
			return;
		}
		
		FailsafeResponse.Error error = result.getError();
		if (error != null) {
			// An error that requires a logged-in user makes the error dialog offer a login.
			shouldReAuth = error.isUserRequired();
			showErrorDialog(error.getMessage());
			return;
		}
		
		if(threadKey != null) {
			Comment newComment = result.getThing(Comment.class);
			ThreadManager.insertReply(threadKey, newComment);
		}
		// Success.
		finish();
	}
	
}
