/*
 * Holds one success flag from an HTTP reply, printed as status.
 */
package p.haeg.ads;

public class HttpDefaultSuccess {
    public boolean success;

    @Override
    public String toString() {
        return "AHHttpDefaultSuccess" +
                "{status=" + success +
                '}';
    }
}
