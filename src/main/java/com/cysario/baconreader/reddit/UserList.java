package com.cysario.baconreader.reddit;

import java.util.ArrayList;
import java.util.List;

/**
 * {"kind": "UserList", "data": {"children": [...]}}, read by both Jackson and Gson.
 */
public class UserList {
	public String kind;
	public UserListData data;

	public static class UserListData {
		public List<UserListRecord> children;
	}

	/**
	 * Empty rather than null.
	 */
	public List<UserListRecord> getChildren() {
		return data != null && data.children != null ? data.children : new ArrayList<UserListRecord>();
	}
}
