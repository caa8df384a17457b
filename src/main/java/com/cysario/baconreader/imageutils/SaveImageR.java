/*
 * Shared keys between SaveImage and the save service: a notification ID, an action string and
 * intent extra names, of which SaveImage sends EXTRA_LINK and EXTRA_FILE_NAME.
 */
package com.cysario.baconreader.imageutils;

public class SaveImageR {
	public static final int NOTIFICATION_ID = 22;
	public static final String ACTION_NAME = "SaveImageService_ACTION_NAME";
	public static final String EXTRA_LINK = "EXTRA_LINK";
	public static final String EXTRA_DOWNLOADED = "EXTRA_DOWNLOADED";
	public static final String EXTRA_RETRY = "EXTRA_RETRY";
	public static final String EXTRA_FILE_NAME = "EXTRA_FILE_NAME";
	public static final String EXTRA_IS_FINISHED = "EXTRA_IS_FINISHED";
}
