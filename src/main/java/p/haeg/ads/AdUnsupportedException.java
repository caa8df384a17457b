package p.haeg.ads;

/**
 * Thrown when an ad handed to the SDK does not fit the integration its network and format need.
 */
public class AdUnsupportedException extends Exception {
    public AdUnsupportedException(String message) {
        super(message);
    }
}
