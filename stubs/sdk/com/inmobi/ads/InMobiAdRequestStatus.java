// Stand-in for the InMobi SDK (not served by any registry): only the members this project calls.
package com.inmobi.ads;

public final class InMobiAdRequestStatus {
    private final StatusCode statusCode;
    private final String message;

    InMobiAdRequestStatus(StatusCode statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    public StatusCode getStatusCode() { return statusCode; }

    public String getMessage() { return message; }

    public enum StatusCode { NO_ERROR, NO_FILL }
}
