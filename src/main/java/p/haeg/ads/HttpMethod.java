/*
 * Fixed set of request-method constants, compared by identity as enum values.
 */
package p.haeg.ads;

public enum HttpMethod {
    GET,
    POST,
    UPDATE,
    DELETE
}
