package com.cysario.baconreader.reddit;

/**
 * An account (t2): the signed-in user from api/v1/me, or any user's about data.
 */
public class User extends ThingData {
	public long created_utc;
	public int link_karma, comment_karma, gold_creddits;
	public boolean is_mod, is_gold, over_18, is_friend, is_blocked;
}
