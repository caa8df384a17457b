/*
 * Callback that receives an ad's parameters and id when the ad is clicked, and returns a boolean.
 */
package psm.advertising.androidsdk;

public interface PsmAdClickHandler {
    
    public boolean onPsmAdClick(PsmAdParameters parameters, String adId);

}
