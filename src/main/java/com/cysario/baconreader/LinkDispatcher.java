/*
 * Receives a link intent, both at creation and when the activity is reused through onNewIntent. It
 * turns the internal browser-activity schemes back into http or https, asks LinkProcessor for the
 * activity that should open the link, starts it and then finishes itself. An intent with no data
 * goes to MainActivity, and an ftp link shows a toast. internalLink is the reverse rewrite, used
 * to build URLs that route back here.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;
import com.cysario.baconreader.ui.main.MainActivity;

public class LinkDispatcher extends Activity {
    public static final String EXTRA_FORCE_BROWSER = "EXTRA_FORCE_BROWSER";
    public static final String EXTRA_CALLER = "EXTRA_CALLER";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate");
        processing(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        log("onNewIntent");
        processing(intent);
    }

    /** Handle all url dispatch here.
     */
    protected boolean processing(Intent intent) {
        Uri data = intent.getData();
        boolean forceBrowser = intent.getBooleanExtra(EXTRA_FORCE_BROWSER, false);
        // caller is read only for the log line below and has no effect on dispatch.
        String caller = intent.hasExtra(EXTRA_CALLER) ? intent.getStringExtra(EXTRA_CALLER) : null;

        log("processing START");
        log("w/caller = " + caller + ", w/data = " + (data != null ? data.toString() : null) + ", w/forceBrowser = " + forceBrowser);

        if (data == null) {
            // nothing to dispatch, fall back to the front page
            log("no data found in intent");
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return true;
        }

        if (data.getScheme().equals("ftp")) {
            // ftp links are not supported
            Toast.makeText(this, R.string.ftp_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return true;
        }

        // should be a valid link
        try {
            String target = data.toString().replace("browser-activity://", "http://").replace("browser-activity-https://", "https://");

            LinkProcessor linkProcessor = new LinkProcessor(this, target);
            linkProcessor.setForceBrowser(forceBrowser);
            intent = linkProcessor.getIntent();

            if (intent != null) {
                startActivity(intent);
            } else {
                log("empty intent");
            }
        } catch (Exception e) {
            // If building or starting the target intent fails for any reason, MainActivity opens
            // instead, and finish below still runs.
            e.printStackTrace();
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
        log("processing FINISH");
        return true;
    }

    /** Intercepts 'http://' and 'https://' in links and replaces them to indicate internal urls.
     * @param url to be processed
     * @return a url that points here
     */
    public static String internalLink(String url) {
        return url.replace("http://", "browser-activity://").replace("https://", "browser-activity-https://");
    }

    public void log(String message) {
        Diagnostics.i(this, "LinkDispatcher", message);
    }

}
