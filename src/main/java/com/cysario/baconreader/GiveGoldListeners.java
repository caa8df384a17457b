/*
 * Static slots holding listeners for initGoldAfterPayment, which reads and then clears both.
 */
package com.cysario.baconreader;

import com.cysario.baconreader.reddit.Comment;
import com.cysario.baconreader.reddit.Link;

public class GiveGoldListeners
{
    public static GiveGoldHelper.OnGiveGoldListener<Link> onGiveGoldLinkListener;
    public static GiveGoldHelper.OnGiveGoldListener<Comment> onGiveGoldCommentListener;
}
