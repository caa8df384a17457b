/*
 * Plain data for one settings row: its id, title, optional description, whether it shows a
 * checkbox, and whether it sits under or above other rows.
 */
package com.cysario.baconreader.adapters;

public class Setting {
	public String title;
	public SettingIds id;
	public boolean checkbox;
	public boolean hasParent = false;
	public boolean hasChildren = false;
	public String description;
	
	public Setting(SettingIds id, String title) {
		this.id = id;
		this.title = title;
	}
	
	public Setting(SettingIds id, String title, String description) {
		this.id = id;
		this.title = title;
		this.description = description;
	}
	
	public Setting(SettingIds id, String title, boolean checkbox, String description) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.checkbox = checkbox;
	}
	
	public Setting(SettingIds id, String title, boolean checkbox) {
		this(id, title);
		this.checkbox = checkbox;
	}
	
	/**
	 * Leaves description null, like the two-argument form it delegates to.
	 */
	public Setting(SettingIds id, String title, boolean checkbox, boolean hasParent) {
		this(id, title);
		this.checkbox = checkbox;
		this.hasParent = hasParent;
	}
	
	/**
	 * Returns this so it can be chained onto a constructor call.
	 */
	public Setting setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
		return this;
	}
}
