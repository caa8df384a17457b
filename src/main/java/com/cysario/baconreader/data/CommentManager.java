package com.cysario.baconreader.data;

import android.app.Activity;

import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.RedditApi;

public class CommentManager {
    /** 
     * Toggles the upvote on a comment, updates its counts and makes the api call.  Note 
     * that all operations are done on the passed in comment object via a reference, so all passed in copies 
     * of the comment objects are also affected.
     */
    public static void upvote(Activity activity, Comment comment) {
        // Change in score from the current vote. No vote gives +1. A downvote gives +2, which
        // undoes it and adds the upvote. An existing upvote gives -1, which clears it. For
        // example, ups 10 with a downvote becomes 12.
        int score = (comment.likes == null)? 1: (comment.likes == false)? 2: (comment.likes == true)? -1: 0;
                
        // A positive change means the comment is now upvoted; otherwise the vote has been cleared.
        comment.likes = (score > 0)? true: null;
        comment.ups += score;
        comment.score += score;
        
        RedditApi.vote(activity, (score > 0)? 1: 0, comment.name);
    }
    
    /** 
     * Toggles the downvote on a comment, updates its counts and makes the api call.  Note 
     * that all operations are done on the passed in comment object via a reference, so all passed in copies 
     * of the comment objects are also affected.
     */
    public static void downvote(Activity activity, Comment comment) {
        // Mirror of upvote. No vote gives -1, an upvote gives -2, and an existing downvote gives
        // +1, which clears it.
        int score = (comment.likes == null)? -1: (comment.likes == true)? -2: (comment.likes == false)? 1: 0;
                
        comment.likes = (score < 0)? false: null;
        comment.ups += score;
        comment.score += score;
        
        // Sends -1 for a new downvote and 0 when the downvote was cleared.
        RedditApi.vote(activity, (score < 0)? -1: 0, comment.name);
    }
    
    /** 
     * Approves a comment via the api and marks it as approved by the current user.  Note 
     * that all operations are done on the passed in comment object via a reference, so all passed in copies 
     * of the comment objects are also affected.
     */
    public static void approve(Activity activity, Comment comment) {        
        RedditApi.approve(activity, comment.name);
        // Set right after the call is issued; nothing here checks the api result.
        comment.approved_by = SessionManager.getUsername();
    }
}
