/*
 * Carries out a comment's control-bar actions. Each callback calls RedditApi or CommentManager,
 * opens another activity, or shows a dialog, and many then report through `commentHelperListener`
 * so the owner can redraw or drop the comment. `parentLink`, when set, supplies the URL and title
 * used for sharing. The hosting activity may implement OnReplyListener to take over replies, and
 * reporting needs it to be a FragmentActivity. Several callbacks have empty bodies and do nothing.
 */
package com.cysario.baconreader.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.cysario.baconreader.AwardsActivity;
import com.cysario.baconreader.DetailActivity;
import com.cysario.baconreader.GiveGoldHelper;
import com.cysario.baconreader.OnActionListener;
import com.cysario.baconreader.PostCommentActivity;
import com.cysario.baconreader.PostEditActivity;
import com.cysario.baconreader.ProfileActivity;
import com.cysario.baconreader.R;
import com.cysario.baconreader.controlbar.PostControlListener;
import com.cysario.baconreader.controlbar.ReportDialog;
import com.cysario.baconreader.data.CommentManager;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.data.ThreadManager;
import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.RedditApi;
import com.cysario.baconreader.utils.StringUtils;
import com.cysario.baconreader.utils.Utils;

public class CommentHelper implements PostControlListener<Comment> {
        /**
         * Optional; when null, sharing falls back to the comment's own `link_url` and
         * `link_title`.
         */
        public Link parentLink;
        private final Activity activity;
        /**
         * The default instance ignores every event; owners assign their own (sub)class to react to
         * changes and removals.
         */
        public CommentHelperListener commentHelperListener= new CommentHelperListener();

        public CommentHelper(Activity activity)
        {
            this.activity = activity;
        }

        public void onComment(Comment comment)
        {

        }

        /**
         * Nothing is sent until the user confirms. The item is reported removed straight after
         * RedditApi.delete returns, and no result is checked here.
         */
        public void onDelete(final Comment comment)
        {
            Utils.getAlertBuilder(activity)
                    .setTitle("Are you sure you want to delete this comment?")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton("Delete", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            RedditApi.delete(activity, comment.name);
                            commentHelperListener.onItemRemoved(comment);
                        }
                    })
                    .show();
        }

        /**
         * CommentManager applies the vote first, so the listener sees the updated comment when it
         * redraws.
         */
        public void onUp(Comment comment)
        {
            CommentManager.upvote(activity, comment);
            commentHelperListener.onItemChanged(comment);

        }

        public void onDown(Comment comment)
        {
            CommentManager.downvote(activity, comment);
            commentHelperListener.onItemChanged(comment);
        }

        public void onExcludeFromAllandPopular(Comment comment)
        {


        }


        public void onHide(Comment comment)
        {

        }

        public void onRemove(Comment comment)
        {
            // The final flag is false for a plain removal and true in onSpam; otherwise the two
            // methods match.
            RedditApi.remove(activity, comment.name, false);
            Toast.makeText(activity, "Removed", Toast.LENGTH_SHORT)
                    .show();
            commentHelperListener.onItemRemoved(comment);

        }

        public void onSpam(Comment comment)
        {
            RedditApi.remove(activity, comment.name, true);
            Toast.makeText(activity, "Removed as Spam", Toast.LENGTH_SHORT)
                    .show();
            commentHelperListener.onItemRemoved(comment);
        }

        public void onEdit(Comment comment)
        {
            Intent intent = new Intent(activity, PostEditActivity.class);
            intent.putExtra("EXTRA_COMMENT", comment);
            activity.startActivity(intent);
        }

        /**
         * If the host returns true it has handled the reply. Returning false, or not implementing
         * the interface, opens PostCommentActivity with the comment under the same "EXTRA_COMMENT"
         * key that onEdit uses.
         */
        public void onReply(Comment comment)
        {
            // let the hosting activity handle the reply itself if it wants to
            if (activity instanceof OnReplyListener)
            {
                if (((OnReplyListener) activity).onReply(comment))
                {
                    return;
                }
            }

            Intent intent = new Intent(activity, PostCommentActivity.class);
            intent.putExtra("EXTRA_COMMENT", comment);
            activity.startActivity(intent);
        }


        public void onOpen(Comment comment)
        {
        }

        public void onProfile(Comment comment)
        {
            Intent intent = new Intent(activity, ProfileActivity.class);
            intent.putExtra("user", comment.author);
            activity.startActivity(intent);
        }

        public void onCopy(Comment comment)
        {
            String body = comment.body;
            Utils.clipBoard(activity, body);
        }

        public void onSave(Comment comment)
        {
            // Toggles the saved state: null or false becomes true, and true becomes false.
            // Example: `saved == null` gives saveState true, which leads to RedditApi.save.
            boolean saveState = comment.saved != null && comment.saved ? false : true;
            // Without a current session the comment's `saved` field is left unchanged and no
            // request is made.
            if (SessionManager.hasCurrent())
            {
                if ((comment.saved = saveState) == true) RedditApi.save(activity, comment.name);
                else RedditApi.unsave(activity, comment.name);
            }
        }

        public void onReport(final Comment comment)
        {
            // The listener ignores its Boolean argument and reports removal whenever the dialog
            // calls it back.
            ReportDialog report = ReportDialog.instance(comment);
            report.setOnActionListener(new OnActionListener<Boolean>()
            {
                @Override
                public void onAction(Boolean param)
                {
                    commentHelperListener.onItemRemoved(comment);
                }
            });
            // The cast throws ClassCastException if the host is not a FragmentActivity.
            report.show(((FragmentActivity) activity).getSupportFragmentManager(), "ReportDialog");
        }

        public void onApprove(Comment comment)
        {
            CommentManager.approve(activity, comment);
            Toast.makeText(activity, "Approved", Toast.LENGTH_SHORT).show();
            commentHelperListener.onItemChanged(comment);
        }

        public void onLink(Comment comment)
        {
        }

        @Override
        public void onFlairLink(Comment comment)
        {

        }

        public void onShare(final Comment comment)
        {
            // The index order matters: `which == 1` copies to the clipboard, and any other choice
            // opens the share chooser.
            final String[] shareChoices = {"Share comment", "Save comment to clipboard"};
            Utils.getAlertBuilder(activity)
                    .setTitle("Share Options")
                    .setItems(shareChoices, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // With a parent link, the URL is the site root plus the parent's
                            // permalink. Otherwise `link_url` is used, and if that is null the
                            // action stops with a toast.
                            String link = "";
                            if (parentLink != null)
                                link = "https://reddit.com" + parentLink.permalink;
                            else {
                                if (comment.link_url == null)
                                {
                                    Toast.makeText(activity, "Failed to format link", Toast.LENGTH_LONG).show();
                                    return;
                                }

                                link = comment.link_url;
                            }

                            // The comment id is appended with no separator added here, so the base
                            // URL must already end with one.
                            link += comment.id;
                            if (which == 1)
                                Utils.clipBoard(activity, link);
                            else
                            {
                                // The subject prefers the parent link's title, then the comment's
                                // `link_title` (both HTML-unescaped), then a fixed fallback.
                                String subject = null;
                                if (parentLink != null)
                                {
                                    subject = StringUtils.unescapeHtml3(parentLink.title);
                                }
                                else if (comment.link_title != null)
                                    subject = StringUtils.unescapeHtml3(comment.link_title);
                                else subject = "Reddit comment";
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, link);
                                activity.startActivity(Intent.createChooser(sendIntent, "Share this story"));
                            }
                        }
                    }).create().show();
        }

        @Override
        public void onGiveGold(Comment comment)
        {
            GiveGoldHelper helper= new GiveGoldHelper<Comment>(activity, comment);
            helper.setOnGiveGoldListener((GiveGoldHelper.OnGiveGoldListener<Comment>) (goldComment, goldIssued) -> {
                // Checked because `commentHelperListener` is a public, reassignable field and may
                // be null by the time the gold result arrives.
                if (commentHelperListener != null)
                {
                    commentHelperListener.onItemChanged(goldComment);
                }
            });
            helper.show();
        }

        @Override
        public void onViewAwards(Comment comment)
        {
            AwardsActivity.Companion.launchAwardsActivity(activity, comment.awardList);
        }


        @Override
        public void onDisableInboxReplies(Comment comment, boolean enable)
        {
            // The local copy and ThreadManager are updated before the request, so the UI reflects
            // the new setting straight away.
            comment.sendReplies=enable;
            ThreadManager.updateComment(comment);
            RedditApi.changeInboxReplies(activity,comment.name, enable);
            Toast.makeText(activity,"Inbox replies "+ ( !enable ? "disabled" : "enabled"),Toast.LENGTH_SHORT).show();
            commentHelperListener.onItemChanged(comment);
        }


        @Override
        public void onShowContext(Comment comment)
        {
            Intent intent = new Intent(activity, DetailActivity.class);
            // The result comes back to the host's onActivityResult under request code 10200.
            intent.putExtra("link_id", comment.shortLinkId());
            intent.putExtra("parents", 3);
            intent.putExtra("comment_id", comment.id);
            activity.startActivityForResult(intent, 10200);
        }

        @Override
        public void onPostStickied(Comment comment, Boolean isSticky)
        {
            // Stickying goes through the distinguish call with distinguish forced to true.
            // ThreadManager is updated, but no listener callback is fired.
            RedditApi.distinguishPost(activity,comment.name,true,isSticky);
            ThreadManager.updateComment(comment);
        }

        @Override
        public void onPostDistinguish(final Comment comment,final Boolean isDistinguish)
        {
            // Any value other than false picks the distinguish title; a null Boolean throws when
            // unboxed.
            int message = (isDistinguish != false
                    ? R.string.label_distinguish_title
                    : R.string.label_undistinguish_title);

            DialogInterface.OnClickListener listener= new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // One listener serves both buttons. The negative button ("yes, sticky") is
                    // only added when distinguishing, so a sticky request is only possible then.
                    // The local `distinguished` value is set before the request is sent.
                    comment.distinguished= isDistinguish ? "moderator" : null;
                    if (which == DialogInterface.BUTTON_NEGATIVE)
                    {
                        RedditApi.distinguishPost(activity,comment.name,isDistinguish,true);
                    }
                    else RedditApi.distinguishPost(activity,comment.name,isDistinguish,false);

                    ThreadManager.updateComment(comment);
                    commentHelperListener.onItemChanged(comment);
                    Toast.makeText(activity, isDistinguish ? R.string.distinguish_on : R.string.distinguish_off, Toast.LENGTH_SHORT).show();
                }
            };

            AlertDialog.Builder alert= Utils.getAlertBuilder(activity)
                    .setTitle(message)
                    .setNeutralButton(R.string.label_no, null)
                    .setPositiveButton(R.string.label_yes, listener);
            if (isDistinguish)
            {
                alert.setNegativeButton(R.string.label_yes_sticky, listener);
            }
            alert.show();
        }

        @Override
        public void onLockComments(Link link, boolean isLocked)
        {

        }

        @Override
        public void onMarkNSFW(Link item, Boolean isNSFW)
        {

        }


        /**
         * Implemented by a hosting activity; return true when the reply is handled so onReply
         * skips opening PostCommentActivity.
         */
        public static interface OnReplyListener
        {
            public boolean onReply(Comment comment);
        }

        /**
         * No-op base; subclass and override either method to refresh or remove a comment in the
         * list.
         */
        public static class CommentHelperListener
        {
            public void onItemChanged(Comment t)
            {

            }

            public void onItemRemoved(Comment t)
            {
            }

        }
    }
