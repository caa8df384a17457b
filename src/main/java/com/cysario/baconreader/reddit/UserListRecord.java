package com.cysario.baconreader.reddit;

/**
 * One entry of a user list (friends, blocked users, moderators).
 */
public class UserListRecord {
	public String name;
}
