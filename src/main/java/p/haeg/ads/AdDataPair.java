/*
 * Holds a JSON builder together with the adapter it belongs to; both are fixed at construction and
 * can be read directly or through the getters.
 */
package p.haeg.ads;

public class AdDataPair {
    public final AdJsonBuilder data;
    public final ExtendedAdAdapter wrapper;

    public AdDataPair(AdJsonBuilder data, ExtendedAdAdapter wrapper) {
        this.data = data;
        this.wrapper = wrapper;
    }

    public AdJsonBuilder getData() {
        return data;
    }

    public ExtendedAdAdapter getWrapper() {
        return wrapper;
    }
}
