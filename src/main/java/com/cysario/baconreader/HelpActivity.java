/*
 * Shows the help screen: a list whose items, by type, open web pages, a share chooser or a
 * log-sending dialog, plus a version line and a header with a clickable subreddit link.
 * Long-pressing the version line toggles diagnostics on every third press and makes the adapter
 * show or hide the send-logs item. Sending logs runs CollectLogTask off the main thread. The task
 * dumps recent logcat output, writes it to a cache file and opens an email chooser with the file
 * attached and device details in the body.
 */
package com.cysario.baconreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.cysario.baconreader.adapters.HelpSupportAdapter;
import com.cysario.baconreader.ads.billing.PurchaseHandler;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.utils.ThemeHelper;
import com.cysario.baconreader.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import com.cysario.baconreader.ui.main.MainActivity;

public class HelpActivity extends ToolbarActivity {
    public static final String TAG = "About";
    private static final String URL_ABOUT = "https://company.example/solutions/about";
    private static final String URL_HELP = "https://support.example/forums/faq";
    private static final String URL_AD_CHOICE = "https://app.example/privacy/#opt-out";
    private static final String URL_TERMS = "https://company.example/solutions/terms";
    public static final String URL_PRIVACY = "https://app.example/privacy";
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private HelpSupportAdapter adapter;
    /**
     * Counts long presses on the version line for the life of the activity; only multiples of
     * three toggle diagnostics.
     */
    private int debugCount = 0;
    private TextView textViewHeader;

    private String feedbackEmail = "feedback@app.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        createToolbar();

        adapter = new HelpSupportAdapter(this);
        final ListView listView = ((ListView) findViewById(R.id.listView));
        listView.setAdapter(adapter);

        //region Menu Actions

        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            HelpSupportAdapter.HelpSupport helpSupport = (HelpSupportAdapter.HelpSupport) adapterView.getItemAtPosition(position);

            // item types as defined by HelpSupportAdapter
            switch (helpSupport.type) {
                // Item types not listed in this switch do nothing when tapped.
                case 0:
                    share();
                    break;
                case 1:
                    help();
                    break;
                case 6:
                    termsOfService();
                    break;
                case 5:
                    privacyPolicy();
                    break;
                case 4:
                    aboutCysaRio();
                    break;
                case 7:
                    sendLogs();
                    break;
                case 8:
                    adChoices();
                    break;
            }
        });

        //endregion

        textViewHeader = ((TextView) findViewById(R.id.textViewHeader));

        final TextView version = ((TextView) findViewById(R.id.version));
        version.setText(Utils.getVersionInfo(this));
        addDebugEnabler(version);

        ThemeHelper.applyRobotoLight(version);
        ThemeHelper.applyRobotoMedium(textViewHeader);
        ThemeHelper.applyFontSize(textViewHeader);
        ThemeHelper.applyFontSize(version);

        setHeaderText();
    }



    //region Action handling

    private Intent getWebIntent(String url) {
        // Any app that handles ACTION_VIEW for the URL can receive it; the system picks the
        // target.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private void handleIntent(Intent intent) {
        startActivity(intent);
    }

    private void share() {
        // Picks the share text by build distribution: a distribution name containing
        // "GoogleMarket" gets one text, and every other distribution gets the alternative.
        int textId = Utils.getDistribution().contains("GoogleMarket") ? R.string.share_baconreader_text : R.string.share_baconreader_text_amazon;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_baconreader_subject));
        intent.putExtra(Intent.EXTRA_TEXT, getString(textId));
        // Wrapped in a chooser so the user picks the sharing app each time.
        handleIntent(Intent.createChooser(intent, getString(R.string.share_baconreader)));
    }

    private void termsOfService() {
        handleIntent(getWebIntent(URL_TERMS));
    }

    private void privacyPolicy() {
        handleIntent(getWebIntent(URL_PRIVACY));
    }

    private void adChoices() {
        FlurryHelper.logEvent("Ad_Choices");
        handleIntent(getWebIntent(URL_AD_CHOICE));
    }

    private void aboutCysaRio() {
        handleIntent(getWebIntent(URL_ABOUT));
    }

    private void help() {
        handleIntent(getWebIntent(URL_HELP));
    }

    //endregion

    private void setHeaderText() {
        final String version = textViewHeader.getText().toString();
        // The header text must contain "/r/BaconReader". Everything before it is bolded, and that
        // text becomes a link that opens MainActivity on the subreddit through the redditId extra.
        final int startPos = version.indexOf("/r/BaconReader");
        final ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(HelpActivity.this, MainActivity.class);
                intent.putExtra("redditId", "baconreader");
                startActivity(intent);
            }
        };

        final SpannableString s = new SpannableString(version);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, startPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // 14 is the length of "/r/BaconReader", so the clickable span covers exactly that text.
        s.setSpan(clickableSpan, startPos, startPos + 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textViewHeader.setText(s);
        // Without LinkMovementMethod the ClickableSpan would be drawn but would not react to taps.
        textViewHeader.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    private void addDebugEnabler(View v) {
        v.setOnLongClickListener(v1 -> {
            // Example: presses 1 and 2 do nothing, press 3 turns diagnostics on and shows the
            // send-logs item, and press 6 turns it off and hides the item.
            debugCount++;
            if (debugCount % 3 == 0) {
                BaconReader.diagnostics = !BaconReader.diagnostics;
                if (BaconReader.diagnostics) {
                    adapter.setSendLogs(true);
                    adapter.refresh();
                } else {
                    adapter.setSendLogs(false);
                    adapter.refresh();
                }
                Toast.makeText(HelpActivity.this, "Diagnostics are "
                        + (BaconReader.diagnostics ? "enabled." : "disabled."), Toast.LENGTH_SHORT).show();
            }
            // Returning false leaves the long press unconsumed.
            return false;
        });
    }

    private void sendLogs() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflated with a null parent because the dialog supplies its own container through
        // setView.
        View promptView = layoutInflater.inflate(R.layout.dialog_logs_prompt, null);
        final EditText comments = (EditText) promptView.findViewById(R.id.edit);
        
        builder.setTitle("Send BaconReader Logs");
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton("Send", (dialog, which) -> {
            // The comments text is read when Send is pressed, not when the dialog is built.
            new CollectLogTask(this, feedbackEmail, comments.getText().toString()).execute();
        });

        builder.setView(promptView);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A static nested class, so it holds no implicit reference to HelpActivity. The activity is
     * passed in and used in onPostExecute to write the file and start the chooser.
     */
    public static class CollectLogTask extends AsyncTask<Void, Void, StringBuilder> {
        final Activity activity;
        private final String feedbackEmail;
        private final String comments;


        CollectLogTask(final Activity activity, String feedbackEmail, String comments) {
            this.comments = comments;
            this.feedbackEmail = feedbackEmail;
            this.activity = activity;
        }

        @Override
        protected StringBuilder doInBackground(Void... params) {
            StringBuilder sb = new StringBuilder();
            Process process = null;
            try {
                // Dumps the log buffer with timestamps and exits (-d) instead of streaming,
                // keeping only the most recent 7500 lines (-t).
                process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "-d", "-t", "7500"});
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;

                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                        sb.append(LINE_SEPARATOR);
                    }
                }
            } catch (final Throwable t) {
                t.printStackTrace();
                // On any failure, partial output is dropped and replaced by an error line, so the
                // attached file states why the logs are missing.
                sb.setLength(0);
                sb.append("Unable to gather logs: ");
                sb.append(t.getMessage());
            } finally {
                if (process != null) {
                    // Destroys the logcat process whether or not reading succeeded.
                    process.destroy();
                }
            }
            return sb;
        }

        @Override
        protected void onPostExecute(StringBuilder sb) {
            if (sb != null) {
                // Any failure while writing the file or starting the chooser is only printed, and
                // no email screen appears.
                try {
                    sendFeedback(activity, feedbackEmail, "BaconReader Log Report", writeText(activity, sb.toString()), comments);
                } catch (final Throwable t) {
                    t.printStackTrace();
                }
                return;
            }

            sendFeedback(activity, feedbackEmail, "BaconReader Log Report", null, comments + "\n\nUnable to send logs: ");
        }

        void sendFeedback(Activity activity, String feedbackEmail, String subject, String filePath, String comments) {
            final Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{feedbackEmail});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            StringBuilder body = new StringBuilder();
            // The body holds an optional PRO USER line, then device model, Android release, app
            // name with version, and distribution, each on its own line. The user's comments
            // follow under a prompt whenever comments is not null.
            if (PurchaseHandler.getInstance(activity).isPro()) {
                body.append("PRO USER");
                body.append('\n');
            }
            body.append("Device: ").append(Build.MODEL)
                    .append("\nAndroid Version: ").append(Build.VERSION.RELEASE)
                    .append('\n').append(activity.getString(R.string.app_name))
                    .append(' ')
                    .append(Utils.getVersionInfo(activity))
                    .append('\n')
                    .append("Distribution: ")
                    .append(Utils.getDistribution())
                    .append('\n');

            if (filePath != null) {
                // The cache file is shared through the app's FileProvider authority, so the mail
                // app receives a content URI rather than a file path. No attachment is added when
                // writing failed and filePath is null.
                emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.cysario.baconreader.fileprovider", new File(filePath)));
            }
            if (comments != null) {
                body.append('\n');
                body.append("Please describe the problem you are seeing: ");
                body.append('\n');
                body.append(comments);
            }

            emailIntent.putExtra(Intent.EXTRA_TEXT, body.toString());
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(Intent.createChooser(emailIntent, "Send Feedback"));
        }

        String writeText(final Context context, final String text) {
            // Always the same file name in the cache directory, so each report replaces the
            // previous one.
            File body = new File(context.getCacheDir(), "log.txt");
            if (body.exists()) {
                body.delete();
            }

            try (BufferedWriter out = new BufferedWriter(new FileWriter(body))) {
                out.write(text);
                out.flush();
                out.close();
                // Returns the path for sendFeedback to attach, or null after a write error, which
                // sends the email without an attachment.
                return body.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
