/*
 * Declares an empty public class with no fields or methods.
 */
package com.cysario.baconreader;

public class PostHeaderPreview {
}
