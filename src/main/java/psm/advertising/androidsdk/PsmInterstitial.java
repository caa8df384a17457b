/*
 * Fetches an interstitial ad's content in the background and later shows it in a full-screen
 * translucent dialog. load hands a download task to PsmAdDownloader, and the task's callback
 * stores the returned string in content, which is what isReady checks, then notifies the listener.
 * show inflates the interstitial layout, gives the stored content and handlers to the
 * PsmSimpleAdView inside it, and wires up the close button and the dismiss listener.
 */
package psm.advertising.androidsdk;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class PsmInterstitial {

    private final PsmAdParameters parameters;
    /**
     * Set while a download is pending and cleared by the callback or by cancelLoad. A second load
     * before the first finishes overwrites it, so cancelLoad then reaches only the newer task.
     */
    private PsmAdDownloader.DownloadTask downloadTask = null;
    private String content = null;

    public PsmInterstitial(PsmAdParameters parameters) {
        this.parameters = parameters;
    }

    public void load(Context context, final PsmAdEventsListener eventsListener) {
        downloadTask = new PsmAdDownloader.DownloadTask(PsmProperties.getServerUrl(context), parameters) {
            @Override
            public void onResult(String result, Exception error) {
                PsmInterstitial.this.downloadTask = null;
                // If both result and error are null, no event fires and content keeps its previous
                // value.
                if (result != null) {
                    PsmInterstitial.this.content = result;
                    eventsListener.onPsmAdEvent(200, PsmInterstitial.this.parameters);
                }
                if (error != null) {
                    eventsListener.onPsmAdEvent(300, PsmInterstitial.this.parameters);
                }
            }

        };
        PsmAdDownloader.addTask(context, downloadTask);
    }

    public void cancelLoad() {
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
    }

    public boolean isReady() {
        return content != null;
    }

    public void show(Context context, PsmAdEventsListener eventsListener, PsmAdClickHandler clickHandler) {
        // The fullscreen flag is added just before showing and cleared on dismiss, so the status
        // bar is hidden only while the ad is up.
        Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            public void show() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                super.show();
            }

            @Override
            public void dismiss() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                super.dismiss();
            }
        };
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.interstitial, null);
        PsmSimpleAdView adView = (PsmSimpleAdView) view.findViewById(R.id.ad_view);
        adView.setParams(parameters);
        adView.setIsInterstitial(true);
        adView.setPsmAdEventsListener(eventsListener);
        adView.setPsmAdClickHandler(clickHandler);
        // Passes whatever load stored, which is still null if no result has arrived.
        adView.setAdContent(content);
        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(view);
        dialog.setOnDismissListener(adView.dismissHandler);
        dialog.show();
    }
}
