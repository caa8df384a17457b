/*
 * Fixed set of error categories that carry no data beyond their names.
 */
package p.haeg.ads;

public enum ErrorType {
    SDK_CRASH,
    APP_CRASH,
    SDK_EXCEPTION,
    DEBUG,
    PIMP,
    UNSUPPORTED_SDK
}
