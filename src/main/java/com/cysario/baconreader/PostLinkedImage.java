/*
 * Pairs an optional Uri with an optional tag.
 */
package com.cysario.baconreader;

import android.net.Uri;

public class PostLinkedImage {
	public Uri uri;
	public String tag;

	public PostLinkedImage(Uri uri, String tag) {
		this.uri = uri;
		this.tag = tag;
	}

	public PostLinkedImage(String tag) {
		this.tag = tag;
	}

	public PostLinkedImage(Uri uri) {
		this.uri = uri;
	}

	/**
	 * Equality and hash use only the tag: two instances with the same tag are equal whatever their
	 * uris, and two with null tags are equal too.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		PostLinkedImage that = (PostLinkedImage) o;

		return !(tag != null ? !tag.equals(that.tag) : that.tag != null);

	}

	@Override
	public int hashCode() {
		return tag != null ? tag.hashCode() : 0;
	}
}
