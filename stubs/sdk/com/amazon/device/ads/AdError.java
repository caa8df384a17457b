// Stand-in for Amazon APS (not served by any registry): only the members this project calls.
package com.amazon.device.ads;

public final class AdError {
    private final ErrorCode code;
    private final String message;

    AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() { return code; }

    public String getMessage() { return message; }

    public enum ErrorCode { NO_FILL, INTERNAL_ERROR }
}
