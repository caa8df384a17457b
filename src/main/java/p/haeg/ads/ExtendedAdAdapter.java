/*
 * Extends the AdAdapter contract with one accessor for the adapter's AdTemplateType.
 */
package p.haeg.ads;

public interface ExtendedAdAdapter extends AdAdapter {

    AdTemplateType getTemplateType();

}
