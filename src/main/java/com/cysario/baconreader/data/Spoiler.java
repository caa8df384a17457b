/*
 * Describes one spoiler style as a type plus an href, and converts it to and from a string whose
 * first character is the type.
 */
package com.cysario.baconreader.data;

public class Spoiler {
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_TITLE = 2;
    public static final int TYPE_CLASS = 3;
    
    public final int type;
    public final String href;
    
    public Spoiler(int type, String href) {
        this.type = type;
        this.href = href;
    }
    
    @Override
    public String toString() {
        return type + href;
    }
    
    /**
     * Strings shorter than two characters give null, and any first character other than '2' gives
     * TYPE_TEXT. For example, "2#s" becomes TYPE_TITLE with href "#s", and toString turns it back
     * into "2#s".
     */
    public static Spoiler valueOf(String value) {
        if (value == null || value.length() < 2) {
            return null;
        }
        if (value.charAt(0) == '2') {
            return new Spoiler(TYPE_TITLE, value.substring(1));
        }
        return new Spoiler(TYPE_TEXT, value.substring(1));
    }
}
