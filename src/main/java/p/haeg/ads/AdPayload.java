/*
 * Gives access to an ad's extracted payload object; the method does not use the type parameter.
 */
package p.haeg.ads;

public interface AdPayload<T> {

    Object getPayload();
}
