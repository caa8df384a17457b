// Stand-in for the Vungle SDK 6 (not served by any registry): only the members this project calls.
package com.vungle.warren.error;

public class VungleException extends Exception {
    public VungleException(String message) {
        super(message);
    }
}
