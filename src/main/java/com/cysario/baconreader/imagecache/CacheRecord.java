/*
 * One image cache table row, plus an optional decoded bitmap held in memory.
 */
package com.cysario.baconreader.imagecache;

import android.graphics.Bitmap;

public class CacheRecord {
	public final long id;
	public String url;
	public long size;
	public long access;
	public String contentType;
	public Bitmap bitmap;

	public CacheRecord(long id)
	{
		this.id = id;
	}
}
