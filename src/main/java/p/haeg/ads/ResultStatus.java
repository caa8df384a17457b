/*
 * Four outcome constants that carry no data beyond their names.
 */
package p.haeg.ads;

public enum ResultStatus {
    SUCCESS,
    FAILURE,
    FAILURE_AND_STOP,
    SUCCESS_PERIODIC
}
