package com.cysario.baconreader;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the system web view's favicon store, which Robolectric does not provide (getInstance fails
 * there, and the browser screen then closes as it would on a device without a web view). On current Android the
 * store is a no-op, as here.
 */
@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
	private static final WebIconDatabase NONE = new WebIconDatabase() {
		@Override public void open(String path) { }
		@Override public void close() { }
		@Override public void removeAllIcons() { }
		@Override public void requestIconForPageUrl(String url, IconListener listener) { }
		@Override public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) { }
		@Override public void retainIconForPageUrl(String url) { }
		@Override public void releaseIconForPageUrl(String url) { }
	};

	@Implementation
	protected static WebIconDatabase getInstance() {
		return NONE;
	}
}
