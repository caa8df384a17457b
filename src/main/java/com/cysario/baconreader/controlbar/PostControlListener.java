/*
 * Callbacks that PostControlBar calls when its buttons are clicked, each receiving the post it was
 * built for. onMarkNSFW and onLockComments take the Link and the requested new state, and
 * onDisableInboxReplies takes the new enable value.
 */
package com.cysario.baconreader.controlbar;

import com.cysario.baconreader.reddit.Link;
import com.cysario.baconreader.reddit.ThingData;

public interface PostControlListener<T extends ThingData> {
	void onReply(T t);

	void onUp(T t);

	void onDown(T t);

	void onEdit(T t);

	void onDelete(T t);

	void onLink(T t);

	void onHide(T t);

	void onSave(T t);

	void onShare(T t);

	void onReport(T t);

	void onSpam(T t);

	void onRemove(T t);

	void onApprove(T t);

	void onPostStickied(T t, Boolean stickied);

	void onPostDistinguish(T t, Boolean p);

	void onMarkNSFW(Link redditPost, Boolean isNSFW);

	void onDisableInboxReplies(T post, boolean enable);

	void onProfile(T t);

	void onFlairLink(T t);

	void onCopy(T t);

	void onOpen(T t);

	void onLockComments(Link d, boolean v);

	void onShowContext(T t);

	void onGiveGold(T t);

	void onViewAwards(T t);

	void onExcludeFromAllandPopular(T t);
}
