/*
 * Names how a config string is encoded. BASE64 decodes with Android's Base64 and reads the bytes
 * as UTF-8, and NONE returns the input as is.
 */
package p.haeg.ads;

import java.nio.charset.StandardCharsets;

public enum ContentEncoding {

    BASE64, NONE;

    public static ContentEncoding fromName(String name) {
        try {
            // Names match without regard to case, and any unknown name falls back to NONE:
            // "base64" gives BASE64, while "gzip" gives NONE.
            return ContentEncoding.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            return NONE;
        }
    }

    public String decode(String value) {
        switch (this) {
            case BASE64:
                byte[] decodedBytes = android.util.Base64.decode(value, android.util.Base64.DEFAULT);
                return new String(decodedBytes, StandardCharsets.UTF_8);
            default:
                return value;
        }
    }
}
