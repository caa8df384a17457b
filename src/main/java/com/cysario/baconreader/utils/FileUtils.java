package com.cysario.baconreader.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * File helpers for the storage picker and the cache cleanup.
 */
public class FileUtils {

	private static final FileFilter VISIBLE_DIRS = new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isDirectory() && !file.isHidden();
		}
	};

	/**
	 * Deletes a file or a directory with everything below it. Returns false if anything stayed.
	 */
	public static boolean deleteDir(File dir) {
		if (dir == null || !dir.exists()) return false;
		if (dir.isDirectory()) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					deleteDir(child);
				}
			}
		}
		return dir.delete();
	}

	public static boolean isWritableDir(String path) {
		if (path == null) return false;
		File dir = new File(path);
		return dir.isDirectory() && dir.canWrite();
	}

	/**
	 * The visible sub-folders of path, sorted by name; null if path can't be listed.
	 */
	public static File[] getFolders(String path) {
		if (path == null) return null;
		File[] folders = new File(path).listFiles(VISIBLE_DIRS);
		if (folders != null) {
			Arrays.sort(folders);
		}
		return folders;
	}

	/**
	 * The folders shown at the top level of the picker: those of the external storage.
	 */
	public static File[] getRootFolders() {
		return getFolders(Environment.getExternalStorageDirectory().getAbsolutePath());
	}
}
